/*
 * Full-screen pre-game screen with a status line and progress bar, a Play button, a launch-options
 * toggle and a login panel. onCreateDialog inflates the views into fields. onStart resets the
 * login flags, shows the completed state and tries a stored-credential login. updateState and
 * updateLoginPanel post their view changes with runOnUiThread, so they can be called off the UI
 * thread once the views exist. The login button opens NetLoginDialog with this as its listener,
 * and that dialog reads loginBusy and loggedIn and sets loggedIn and username. host must be a
 * FeralGameActivity, since dismiss and the log-out branch cast it.
 */
package app.overlay.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.FragmentManager;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.xcom2_android.R;

public class PregameDialog extends BaseDialogFragment
                           implements View.OnClickListener,
                                      NetLoginDialog.LoginListener
{
    public GameHost host;
    public Button playButton;
    public View dialogView;
    public ProgressBar progressBar;
    public TextView statusLabel;
    public boolean autoPlayEnabled;
    public boolean launchOptions;
    /**
     * Set when a stored-credential login or a dialog login starts. Together with loginBusy it
     * stops tryAutoLogin and NetLoginDialog from starting a second login.
     */
    public boolean loggedIn;
    public boolean loginBusy;
    /**
     * True only while the last updateState call passed 5.
     */
    public boolean loginCompleted;
    public String username;
    public String title;
    /**
     * Display width in pixels, read in onCreateDialog; dismiss slides the view left by this
     * distance.
     */
    public int screenWidth;

    public interface GameHost
    {
    }
    
    /**
     * Closes the dialog through the base dismiss when the slide-out ends. A cancelled animation
     * closes it too, so the dialog is never left open off-screen.
     */
    public class DismissAnimatorListener extends AnimatorListenerAdapter
    {
        @Override
        public void onAnimationEnd(Animator animation)
        {
            PregameDialog.super.dismiss();
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
            PregameDialog.super.dismiss();
        }
    }

    @Override
    public void dismiss()
    {
        Dialog dialog = getDialog();
        // Makes the window non-focusable before the slide-out, so key input goes to the focusable
        // window behind it while it animates away.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        ToggleButton button = dialogView.findViewById(R.id.btnAutoPlay);
        FeralGameActivity activity = (FeralGameActivity) host;

        // Hands the toggle state over, clears the activity's reference and starts its next startup
        // task before the 500 ms slide begins, so that task does not wait for the animation.
        activity.onlineOption = button.isChecked();
        activity.pregameDialog = null;
        activity.runNextStartupTask();

        dialogView.animate().setListener(new DismissAnimatorListener()).setDuration(500).translationX(-screenWidth);
    }

    public final void tryAutoLogin()
    {
        // Skipped while a login is busy or already started, so Retry does nothing after a
        // successful login.
        if (!loginBusy && !loggedIn)
        {
            // Do we have stored credentials?
            String storedUsername = FeralGameActivity.nativeFeralNetAutoLogin() ? FeralGameActivity.nativeFeralNetLoginGetUsername() : null;
            // nativeFeralNetLoginGetUsername is called only when nativeFeralNetAutoLogin returns
            // true. A null or empty name goes to the else branch, which shows the login buttons
            // (panel state 1) and hides Retry.
            if (null != storedUsername && !storedUsername.isEmpty())
            {
                // Log in!
                loggedIn = true;
                username = storedUsername;
                // Panel state 3 shows the login-in-progress view.
                updateLoginPanel(3);
            }
            else
            {
                updateLoginPanel(1);
                // Hide the retry button too.
                getActivity().runOnUiThread(new RetryRunnable(this, false));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnPlay)
        {
            dismiss();
        }
        else if (v.getId() == R.id.btnFeralNetLogin)
        {
            // Ask for credentials
            FragmentManager fm = getFragmentManager();
            NetLoginDialog dialog = new NetLoginDialog();
            // Prefills the email with the last known username, which may be null; NetLoginDialog
            // ignores a null or empty value.
            dialog.prefillEmail = username;
            // On dismiss, NetLoginDialog casts this listener back to PregameDialog to read and
            // update the login flags.
            dialog.listener = this;
            dialog.show(fm, "feralnet_login");
        }
        else if (v.getId() == R.id.btnFeralNetRetry)
        {
            tryAutoLogin();
        }
        else if (v.getId() == R.id.btnFeralNetLogOut)
        {
            // As the web tab's Log out button.
            FeralGameActivity activity = (FeralGameActivity) host;
            FeralGameActivity.nativeFeralNetLogout();
            activity.showAlertDialog(null,
                    "You will be logged out on the NEXT launch of the game.\n" +
                            "Current game session will remains unchanged.",
                    null, new String[]{activity.getResources().getString(R.string.GenericUI_Continue)},
                    new int[]{0}, null, -1f);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_feral_pregame_ui, null);
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it
        // instead of being taken by the dialog.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialog.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        dialog.setContentView(dialogView);

        Point size = new Point();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;

        // Must be stored before the updateLoginPanel(0) call below, whose runnable reads this
        // field; until this line the local of the same name shadows it.
        this.dialogView = dialogView;

        if (null != title && !title.isEmpty())
        {
            TextView view = dialogView.findViewById(R.id.labelTitle);
            view.setText(title);
        }

        progressBar = dialogView.findViewById(R.id.progressBarDownload);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        statusLabel = (TextView) this.dialogView.findViewById(R.id.labelProgressBarDownload);

        playButton = (Button) this.dialogView.findViewById(R.id.btnPlay);
        // Stays hidden until updateState(5) shows it.
        playButton.setVisibility(View.INVISIBLE);

        // Set up the launcher options toggle button
        ToggleButton toggleButton = dialogView.findViewById(R.id.btnAutoPlay);
        String baseLabel = getResources().getString(R.string.Startup_DisplayLaunchOptions);
        toggleButton.setTextOff(baseLabel + " : " + getResources().getString(R.string.GenericUI_Yes));
        toggleButton.setTextOn(baseLabel + " : " +  getResources().getString(R.string.GenericUI_No));

        // Default to this page
        updateLoginPanel(0);

        // Checked when either autoPlayEnabled or launchOptions is set; dismiss copies the final
        // state into activity.onlineOption.
        toggleButton.setChecked(autoPlayEnabled || launchOptions);

        playButton.setOnClickListener(this);
        // Toggle clicks reach onClick but match no branch there, so the button only flips its own
        // state.
        toggleButton.setOnClickListener(this);
        dialogView.findViewById(R.id.btnFeralNetLogin).setOnClickListener(this);
        dialogView.findViewById(R.id.btnFeralNetLogOut).setOnClickListener(this);
        dialogView.findViewById(R.id.btnFeralNetRetry).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Default is to not be busy
        loginBusy = false;
        // Reset on every start so a restarted dialog can log in again; updateState(5) then sets
        // loginCompleted to true and shows Play.
        loggedIn = false;
        loginCompleted = false;

        updateState(5);
        tryAutoLogin();
    }

    public final boolean shouldAutoDismiss()
    {
        // Example: autoPlayEnabled false, launchOptions true, loginBusy true and a last state
        // other than 5 gives true. Any completed state gives false.
        return !autoPlayEnabled && launchOptions && !loginCompleted && loginBusy;
    }

    public final void updateState(int state)
    {
        // Update the UI on the UI thread.
        if (dialogView != null)
        {
            // The view update is skipped before onCreateDialog sets dialogView, but the
            // loginCompleted update below still runs.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Values 1 to 7 each pick a label and a progress-bar mode: only 2 makes the
                    // bar indeterminate and only 3 shows a determinate bar. Any other value keeps
                    // state_unknown and hides the bar.
                    int labelRes = R.string.state_unknown;
                    if (state == 1)
                    {
                        labelRes = R.string.state_idle;
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    else if (state == 2)
                    {
                        labelRes = R.string.state_connecting;
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setIndeterminate(true);
                    }
                    else if (state == 3)
                    {
                        labelRes = R.string.state_downloading;
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setIndeterminate(false);
                    }
                    else if (state == 4)
                    {
                        labelRes = R.string.state_paused_by_request;
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    else if (state == 5)
                    {
                        labelRes = R.string.state_completed;
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    else if (state == 6)
                    {
                        labelRes = R.string.state_paused_network_setup_failure;
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    else if (state == 7)
                    {
                        labelRes = R.string.state_failed_unlicensed;
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    statusLabel.setText("[LOCALISE] " + getResources().getString(labelRes));

                    // Show play button if we have completed
                    playButton.setVisibility(state == 5 ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }

        // Special state! Completion
        loginCompleted = (state == 5);
        // Our job is done!
        if (!loginCompleted && shouldAutoDismiss())
        {
            // loginCompleted has just been set to false for any state but 5, so only
            // shouldAutoDismiss's other three tests decide. For example, state 3 with
            // launchOptions on, autoPlayEnabled off and loginBusy set dismisses the dialog.
            dismiss();
        }
    }

    public final void updateLoginPanel(final int state)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // States:
                // 1 - show log in buttons
                // 2 - logged on
                // 3 - log in in progress
                // anything else - hide all
                View loginButtons = dialogView.findViewById(R.id.layoutFeralNetButtons);
                View progress = dialogView.findViewById(R.id.layoutFeralNetProgress);
                View loggedOn = dialogView.findViewById(R.id.layoutFeralNetLoggedOn);
                // Resulting visibility: 1 shows only the buttons, 3 only the progress view, 2 only
                // the logged-on view, and any other value hides all three.
                if (state == 1)
                {
                    loginButtons.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                }
                else
                {
                    loginButtons.setVisibility(View.GONE);
                    if (state == 3)
                    {
                        progress.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        progress.setVisibility(View.GONE);
                    }
                }

                // The state 2 branch repeats the hides done in the else branch above and is the
                // only place that shows loggedOn.
                if (state == 2)
                {
                    loginButtons.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    loggedOn.setVisibility(View.VISIBLE);
                }
                else
                {
                    loggedOn.setVisibility(View.GONE);
                }

            }
        });
    }

}
