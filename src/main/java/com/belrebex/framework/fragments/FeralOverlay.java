/*
 * Slides a full-screen dialog panel in from the left edge over the game and fades a background
 * colour in step with the panel's position, showing one child tab fragment at a time. The @Keep
 * entry points (showTab, animateOpen, animatePosition, animatePositionEnd, sendCommand) drive it,
 * and the animation ones post their work to the activity's UI thread. Before onStart, requests
 * only record state in opened, currentTab and pendingPosition, and ask for the dialog to be shown
 * once the activity is resumed. onStart then replays the recorded tab. showOverlay and hideOverlay
 * toggle the visible flag, pass visibility to the current tab, and notify native code when a host
 * is set.
 */
package com.belrebex.framework.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.overlay.ui.BaseDialogFragment;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.xcom2_android.R;
import com.google.android.gms.common.annotation.KeepName;

import java.util.Map;

@KeepName
public class FeralOverlay extends BaseDialogFragment implements View.OnClickListener, DialogInterface.OnKeyListener
{
    /**
     * This is an index into the key order of tabs, not a tab key. ArrayMap keeps Integer keys
     * sorted by hash, which is the value, so index 0 is the smallest key. With keys {3, 1}, it
     * picks tab 1.
     */
    public final static int DEFAULT_TAB = 0;
    public FeralGameActivity activity = null;
    public Dialog dialog = null;
    public View overlayView = null;
    public TextView titleView = null;
    /**
     * This is the dialog window's drawable. Its alpha runs from 0 (closed) to maxAlpha (fully
     * open) and is driven by setTranslation and the animators.
     */
    public ColorDrawable background = null;
    public int maxAlpha = 0;
    /**
     * The display width in pixels. A translationX of -screenWidth puts the panel fully off-screen
     * to the left, and 0 puts it fully open.
     */
    public int screenWidth = 0;
    /**
     * Set once show() has been called through showWhenReady. No code here clears it again, so
     * later pre-start requests only record state.
     */
    public boolean dialogShown = false;
    public boolean visible = false;
    public boolean started = false;
    public boolean opened = false;
    /**
     * A drag position from the left edge that was requested before onStart. The value -1 means
     * none, and onStart hides the dialog only in that case.
     */
    public int pendingPosition = -1;
    public Map<Integer, TabFragment> tabs = new ArrayMap<>();
    /**
     * The key of the tab in the container, or -1 for none. It is cleared before showTab is
     * replayed so that the fragment swap is not skipped.
     */
    public int currentTab = -1;
    /**
     * Only tested for null, to decide whether visibility changes are reported through
     * nativeOverlayUpdated.
     */
    public OverlayCallback host = null;

    public interface OverlayCallback
    {
    }

    public FeralOverlay()
    {
        isOverlay = true;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The animate methods use this reference to reach the UI thread. It is null after
        // onDetach, which turns those calls into no-ops.
        activity = (FeralGameActivity)getActivity();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        activity = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        started = true;
        // Clearing visible first makes hideOverlay hide the dialog and make it non-focusable
        // without sending a hidden notification for a panel that was never reported visible.
        visible = false;
        if (pendingPosition == -1)
        {
            hideOverlay();
        }
        // An open request made before start left opened true and currentTab set. For example,
        // showTab(2) early is replayed here as currentTab = -1 followed by showTab(2), which swaps
        // in tab 2, sets its title and slides the panel in.
        if (opened)
        {
            int tabIndex = currentTab;
            if (tabIndex != -1)
            {
                currentTab = -1;
                showTab(tabIndex);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnClose:
                animateOpen(false);
                break;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // Consuming the back key closes the panel with a slide instead of letting the dialog
        // cancel itself, so the same dialog stays around to reopen.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            animateOpen(false);
            return true;
        }
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The dialog is built once and returned on every later call. The background starts fully
        // transparent and is only raised by dragging or by ShowAnimator.
        if (dialog == null)
        {
            dialog = new Dialog(activity, R.style.feralAppTheme);

            int bgColor = getResources().getColor(R.color.feralOverlayBg, null);
            background = new ColorDrawable(bgColor);
            background.setAlpha(0);
            // The colour resource's own alpha caps the fade. A colour with alpha 0xCC gives
            // maxAlpha 204.
            maxAlpha = Color.alpha(bgColor);

            Window window = dialog.getWindow();
            if (window != null)
            {
                window.setBackgroundDrawable(background);
            }

            dialog.setOnKeyListener(this);

            Point size = new Point();
            dialog.getWindow().getWindowManager().getDefaultDisplay().getSize(size);
            screenWidth = size.x;
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        overlayView = inflater.inflate(R.layout.fragment_feral_overlay, container, false);
        titleView = overlayView.findViewById(R.id.textTitle);
        overlayView.findViewById(R.id.btnClose).setOnClickListener(this);

        // Skipped when state is restored, where the child fragment manager brings back the
        // previous tab itself.
        if (savedInstanceState == null && tabs.size() > 0)
        {
            int firstTab = (Integer)tabs.keySet().toArray()[DEFAULT_TAB];
            TabFragment tab = tabs.get(firstTab);
            if (tab != null)
            {
                titleView.setText(getResources().getString(tab.titleResId));
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.viewContainer, tab)
                        .commit();
                // A tab requested before start stays current, for onStart to replay.
                if (currentTab == -1)
                {
                    currentTab = firstTab;
                }
            }
        }

        // With no pending drag the panel starts at -screenWidth, off-screen and transparent. With
        // pendingPosition 300 and width 1080, it starts at -780.
        int startingPos = (pendingPosition >= 0) ? pendingPosition : 0;
        setTranslation(startingPos - screenWidth);
        return overlayView;
    }

    /**
     * The argument is a translationX, where 0 is open and -screenWidth is closed. The background
     * alpha follows linearly and is capped at full once the panel reaches 0.
     */
    public final void setTranslation(float pos)
    {
        // Set position
        overlayView.setTranslationX(pos);

        // Set transparency
        float alpha = Math.min((screenWidth + pos) / screenWidth, 1.0f);
        // Width 1000 and pos -250 give a factor of 0.75, so maxAlpha 200 becomes alpha 150.
        background.setAlpha((int)(maxAlpha * alpha));
    }

    /**
     * Returns null for a tab type that was never put in tabs.
     */
    public TabFragment getTab(int tabType)
    {
        return tabs.get(tabType);
    }

    /**
     * A page shown inside the overlay. titleResId is the string placed in the title view when the
     * page is swapped in, and handleCommand receives what sendCommand routes to that tab type.
     */
    public abstract static class TabFragment extends Fragment
    {
        public int titleResId;
        public FeralOverlay overlay;

        public abstract Object handleCommand(int command, Object args);
    }

    @Keep
    public Object sendCommand(int tabType, int command, Object args)
    {
        TabFragment tab = tabs.get(tabType);
        // Runs on the caller's thread. An unknown tab type returns null without calling anything.
        return (tab != null) ? tab.handleCommand(command, args) : null;
    }

    @Keep
    public boolean isOverlayOpened()
    {
        return opened;
    }

    @Keep
    public void showTab(final int tabType)
    {
        // Once started, a different registered tab is faded in, and the panel then always slides
        // open, even when the tab was already current or unknown.
        if (started)
        {
            // Don't change if this is already the current one
            if (tabType != currentTab)
            {
                TabFragment tabFragment = tabs.get(tabType);
                if (tabFragment != null)
                {
                    titleView.setText(getResources().getString(tabFragment.titleResId));
                    getChildFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                            .replace(R.id.viewContainer, tabFragment)
                            .commit();
                    // Only a registered tab becomes current. An unknown type leaves the previous
                    // tab in place.
                    currentTab = tabType;
                }
            }
            animateOpen(true);
        }
        else
        {
            // Before start this only records the request, which onStart replays.
            opened = true;
            currentTab = tabType;
        }
    }

    @Keep
    public void animateOpen(final boolean open)
    {
        // The local copy keeps the reference non-null for the post, even if onDetach clears the
        // field meanwhile.
        NativeActivity a = activity;
        if (a != null)
        {
            a.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // When not started and the dialog was never shown, an open request asks for
                    // the dialog first. onStart then shows the content.
                    if (started)
                    {
                        if (open)
                        {
                            // The running slide is cancelled before showOverlay. Cancelling a hide
                            // runs hideOverlay, which would undo a showOverlay made earlier. After
                            // the cancel, visible is false, so showOverlay shows the dialog again.
                            overlayView.animate().cancel();
                            showOverlay(FeralOverlay.this);
                            // Constructing the animator starts the slide. The view's
                            // ViewPropertyAnimator begins on its own once a target is set.
                            new ShowAnimator();
                            opened = true;
                        }
                        else
                        {
                            new HideAnimator();
                            opened = false;
                        }
                    }
                    else if (!dialogShown)
                    {
                        // Before start, a close only clears opened, while an open also asks for
                        // the dialog, which is shown only if the activity is resumed.
                        opened = open;
                        if (open)
                        {
                            showWhenReady(FeralOverlay.this);
                        }
                    }
                }
            });
        }
    }

    @Keep
    public void animatePosition(final int posX)
    {
        NativeActivity a = activity;
        if (a != null)
        {
            a.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (started)
                    {
                        // A running slide would override the drag, so it is cancelled first, as
                        // in animateOpen.
                        overlayView.animate().cancel();
                        showOverlay(FeralOverlay.this);
                        // posX is measured from the left edge. With width 1000, posX 400 gives
                        // translation -600 and a background at 40% of maxAlpha.
                        setTranslation(posX - screenWidth);
                    }
                    else if (!dialogShown)
                    {
                        // Kept for onCreateView, which places the panel here, and for onStart,
                        // which then skips hiding the dialog.
                        pendingPosition = posX;
                        showWhenReady(FeralOverlay.this);
                    }
                }
            });
        }
    }

    /**
     * Ends a drag by snapping open or closed. With a width of 1080, the threshold is 540 (integer
     * division), so a target of 600 opens and 500 closes.
     */
    @Keep
    public void animatePositionEnd(int targetPos)
    {
        if (overlayView != null)
        {
            boolean opening = (targetPos >= (screenWidth / 2));
            animateOpen(opening);
        }
        else
        {
            // With no view yet, position 0 makes onCreateView place the panel fully off-screen.
            // Because 0 is not -1, onStart does not hide it.
            pendingPosition = 0;
        }
    }

    /**
     * Shows the dialog fragment under the tag "overlay" only while the activity is resumed.
     * Otherwise nothing is recorded, and a later animate call tries again.
     */
    public static void showWhenReady(FeralOverlay overlay)
    {
        if (!overlay.dialogShown)
        {
            FeralGameActivity a = overlay.activity;
            if (a != null && a.resumed)
            {
                overlay.show(a.getFragmentManager(), "overlay");
                overlay.dialogShown = true;
            }
        }
    }

    /**
     * Does nothing when already visible. Otherwise it marks the current tab visible, shows the
     * dialog, and makes its window focusable so it takes key and text input.
     */
    public static void showOverlay(FeralOverlay overlay)
    {
        if (!overlay.visible)
        {
            overlay.visible = true;

            TabFragment tab = overlay.tabs.get(overlay.currentTab);
            if (tab != null)
            {
                tab.setUserVisibleHint(true);
            }

            overlay.getDialog().show();

            Window w = overlay.getDialog().getWindow();
            if (w != null)
            {
                // setFlags with value 0 and this mask clears both flags.
                w.setFlags(0, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }

            if (overlay.host != null)
            {
                FeralGameActivity.nativeOverlayUpdated(true);
            }
        }
    }

    /**
     * Always hides the dialog and tells the current tab it is hidden, so it is safe to repeat. The
     * native hidden notification is sent only on a visible-to-hidden change.
     */
    public final void hideOverlay()
    {
        dialog.hide();
        // Value and mask are equal, so both flags are set and the hidden dialog stops taking key
        // input.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        TabFragment tab = tabs.get(currentTab);
        if (tab != null)
        {
            tab.setUserVisibleHint(false);
        }

        if (visible)
        {
            visible = false;

            if (host != null)
            {
                FeralGameActivity.nativeOverlayUpdated(false);
            }
        }
    }

    /**
     * Slides overlayView to targetX over duration milliseconds and moves the background alpha
     * linearly from its current value to targetAlpha by the animated fraction. Construction
     * registers this object as listener and starts the animation.
     */
    public class OverlayAnimator extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener
    {
        public int startAlpha = 0;
        public int alphaDelta = 0;

        public OverlayAnimator(int duration, float targetX, int targetAlpha)
        {
            startAlpha = background.getAlpha();
            alphaDelta = (targetAlpha - startAlpha);
            overlayView.animate()
                    .setListener(this)
                    .setUpdateListener(this)
                    .setDuration(duration)
                    .translationX(targetX);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animator)
        {
            // Start 0, target 204 and fraction 0.5 give alpha 0 + round(102.0) = 102.
            int alpha = startAlpha + Math.round(alphaDelta * animator.getAnimatedFraction());
            background.setAlpha(alpha);
        }
    }

    public class ShowAnimator extends OverlayAnimator
    {
        public ShowAnimator()
        {
            // Slides to translation 0 with full background alpha over 500 ms.
            super(500, 0, maxAlpha);
        }
    }

    public class HideAnimator extends OverlayAnimator
    {
        public HideAnimator()
        {
            // Slides fully off-screen while fading to transparent. Ending and cancelling both call
            // hideOverlay, so an interrupted hide still leaves the dialog hidden and
            // non-focusable.
            super(500, 0 - screenWidth, 0);
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            hideOverlay();
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
            hideOverlay();
        }
    }
}
