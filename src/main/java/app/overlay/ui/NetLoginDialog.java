package app.overlay.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.xcom2_android.R;

/**
 * Dialog asking for email and password. The login is started from onDismiss, not from the button
 * handler, so it runs however the dialog closes after an OK press.
 */
public class NetLoginDialog extends BaseDialogFragment
                            implements DialogInterface.OnClickListener,
                                       TextWatcher
{
    public interface LoginListener
    {
    }

    public LoginListener listener;
    public EditText emailField;
    public EditText passwordField;
    public String prefillEmail;
    public Button okButton;
    public boolean positiveClicked;

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s)
    {
        // OK is enabled only while both fields are non-empty. Whitespace counts as text.
        okButton.setEnabled(!emailField.getText().toString().isEmpty() && !passwordField.getText().toString().isEmpty());
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (listener != null)
        {
            // The listener is always cast to PregameDialog, so any other LoginListener
            // implementation throws ClassCastException here.
            PregameDialog pregame = (PregameDialog)listener;

            // Only log in if they clicked positive and no login is already under way
            if (positiveClicked && !pregame.loginBusy && !pregame.loggedIn)
            {
                String email = pregame.username = emailField.getText().toString();
                String password = passwordField.getText().toString();
                FeralGameActivity.nativeFeralNetLogin(email, password);
                // loggedIn is set as soon as the request is sent. A second OK-and-dismiss
                // therefore cannot start another login.
                pregame.loggedIn = true;
                pregame.updateLoginPanel(3);
            }
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (DialogInterface.BUTTON_POSITIVE == which)
        {
            // Only records the choice; the dismiss that follows performs the login.
            positiveClicked = true;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.fragment_feral_net_login, null);

        // Set up the email field
        emailField = layout.findViewById(R.id.editEmail);
        passwordField = layout.findViewById(R.id.editPassword);

        // Reset on each creation so a recreated dialog does not inherit an earlier OK press.
        positiveClicked = false;

        // Do we have an email we're expecting?
        if (null != prefillEmail && !prefillEmail.isEmpty())
        {
            emailField.setText(prefillEmail);
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setView(layout)
            .setPositiveButton(R.string.Startup_LoginSheetLoginButton, this)
            .setNegativeButton(R.string.GenericUI_Cancel, this)
            .create();

        dialog.setCanceledOnTouchOutside(false);

        dialog.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Add callbacks to touch the email / password fields
        emailField.addTextChangedListener(this);
        // Listeners are added after the prefill text is set, so afterTextChanged never runs before
        // onStart has assigned okButton.
        passwordField.addTextChangedListener(this);

        return dialog;
    }

    @Override
    public void onStart()
    {
        // Find the OK button and set its state
        super.onStart();
        // An AlertDialog's buttons exist only once it is shown, which is why this is done here
        // rather than in onCreateDialog. OK follows both fields, so a prefilled email alone leaves
        // it disabled.
        okButton = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        afterTextChanged(null);
    }
}
