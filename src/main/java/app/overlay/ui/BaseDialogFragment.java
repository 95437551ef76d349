/*
 * Dialog fragments for an Android game overlay. Every dialog registers itself under a numeric id
 * when it is constructed. show() holds dialogs in QueuedDialogFragment until ready is set, then
 * hands them to the platform. onCreateView builds the shared layout only when there is something
 * to show. Texts and buttons can be set before or after the view exists, because each setter
 * stores the value and refreshContent applies every stored value to whichever views have been
 * built. The other dialogs in this package subclass this one and replace its view or its window.
 */
package app.overlay.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.Utilities;
import com.belrebex.xcom2_android.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of every dialog. Each dialog gets an id, under which dialogsById finds it until it is
 * dismissed. The default view stacks title, body, custom view, footer and up to three buttons;
 * it is built only when the dialog has one of them. While attached, a dialog other than the
 * overlay counts as open for the activity's addDialogFocus.
 */
public class BaseDialogFragment extends DialogFragment
{
    /**
     * Entries are added in the constructor. They leave only when a queued dialog is dismissed or
     * when onDetach runs, so a dialog that is constructed but never shown or queued stays here.
     */
    public static final Map<Integer, BaseDialogFragment> dialogsById = new ConcurrentHashMap<>();

    /**
     * The full-screen, immersive system UI that the dialogs' windows show with.
     */
    public static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE;

    /**
     * value is the id a press of the button reports; a disabled button shows at half opacity.
     * The title is titleRes when that is not 0, else title.
     */
    public static class ButtonInfo
    {
        public int id;
        public boolean enabled;
        public int titleRes;
        public String title;
    }

    public int dialogId;
    public boolean cancelable;
    public boolean dismissOnTouch;
    public int themeResId;
    public boolean isOverlay;

    public String titleText;
    public String bodyText;
    public String footerText;
    public TextView titleView;
    public TextView bodyView;
    public TextView footerView;

    public boolean showHint;
    public String hintText;

    /**
     * Index is the button number - 1. buttons holds the views once the default view is built.
     */
    public ButtonInfo[] buttonInfos = new ButtonInfo[3];
    public Button[] buttons;

    public View customView;
    public ViewGroup contentView;
    /**
     * The tag a queued dialog was shown with, used when the queue is shown without one.
     */
    public String queuedTag;

    public BaseDialogFragment()
    {
        // Registering at construction lets findDialog resolve the id before the dialog has been
        // shown, including while it waits in the queue.
        dialogId = Utilities.generateId();
        dialogsById.put(dialogId, this);
    }

    public static BaseDialogFragment findDialog(int id)
    {
        return dialogsById.get(id);
    }

    /**
     * Before the window is attached the dialog only waits in QueuedDialogFragment.pending.
     */
    @Override
    public void show(FragmentManager manager, String tag)
    {
        // Returns without calling super, so the fragment is not added anywhere yet. Whatever later
        // shows the queue calls show again, and that call gets past this check once ready is set.
        if (!QueuedDialogFragment.ready)
        {
            queuedTag = tag;
            QueuedDialogFragment.pending.add(this);
            return;
        }

        // Set before super.show so the fragment's own cancelable state matches the field.
        // onCreateDialog applies the same value to the Dialog itself.
        setCancelable(cancelable);
        super.show(manager, tag != null ? tag : queuedTag);
    }

    /**
     * A queued dialog is just taken out of the queue; one never shown, or already gone, is left
     * alone.
     */
    @Override
    public void dismiss()
    {
        // remove returns true only for a dialog still waiting in the queue. onDetach will never
        // run for such a dialog, so it has to be dropped from dialogsById here.
        if (QueuedDialogFragment.pending.remove(this))
        {
            dialogsById.values().remove(this);
        }
        else if (getFragmentManager() != null)
        {
            super.dismiss();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Each attach adds one focus and the matching onDetach removes it. The count stays
        // balanced only if isOverlay does not change while the dialog is attached.
        if (!isOverlay && getActivity() instanceof FeralGameActivity)
        {
            ((FeralGameActivity) getActivity()).addDialogFocus(true);
        }
    }

    @Override
    public void onDetach()
    {
        if (!isOverlay && getActivity() instanceof FeralGameActivity)
        {
            ((FeralGameActivity) getActivity()).addDialogFocus(false);
        }
        // The map is keyed by id, so the entry is removed by value. This removes the one entry
        // that holds this instance.
        dialogsById.values().remove(this);

        super.onDetach();
    }

    /**
     * Called with the button number (1 to 3) and its id. The default closes the dialog.
     */
    public void onButtonPressed(int button, int value)
    {
        // Subclasses override this to act on the id. The default only closes the dialog.
        dismiss();
    }

    /**
     * index is the button number, 1 to 3.
     */
    public void addButton(int index, int titleRes, String title, int id, boolean enabled)
    {
        ButtonInfo info = new ButtonInfo();
        info.titleRes = titleRes;
        info.title = title;
        info.id = id;
        info.enabled = enabled;
        // An index outside 1 to 3 throws ArrayIndexOutOfBoundsException. Adding to a slot that is
        // already used replaces that button.
        buttonInfos[index - 1] = info;
        refreshButtons();
    }

    public void setCustomView(View view)
    {
        customView = view;
        // Before onCreateView, contentView is null, so the view is only stored and gets added when
        // the layout is built. After that, it replaces whatever the content area holds.
        if (contentView != null)
        {
            contentView.removeAllViews();
            addCustomView();
        }
    }

    private void addCustomView()
    {
        if (customView != null)
        {
            // A view can have only one parent. It is detached first in case it sits in an earlier
            // dialog view.
            if (customView.getParent() != null)
            {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            contentView.addView(customView);
        }
        // The content area is hidden when there is no custom view, so setCustomView(null) after
        // the view is built both empties and hides it.
        contentView.setVisibility(customView != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the text, and hides the view when the text is null or empty.
     */
    public void setViewText(TextView view, String text)
    {
        if (view != null)
        {
            view.setText(text);
            // For example, null and "" both hide the view, while " " shows it.
            view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public void setTitle(String title)
    {
        titleText = title;
        setViewText(titleView, title);
    }

    public void setMessage(String message)
    {
        bodyText = message;
        setViewText(bodyView, message);
    }

    public void setSubtitle(String subtitle)
    {
        footerText = subtitle;
        refreshFooter();
    }

    public void refreshFooter()
    {
        setViewText(footerView, footerText);
    }

    /**
     * Brings the built views in line with the texts and buttons.
     */
    public void refreshContent()
    {
        setViewText(titleView, titleText);
        setViewText(bodyView, bodyText);
        refreshFooter();
        refreshButtons();
    }

    private void refreshButtons()
    {
        // buttons stays null until onCreateView builds the default view. Calls made before then
        // only record the ButtonInfo entries.
        if (buttons != null)
        {
            boolean any = false;
            for (int i = 0; i < buttons.length; i++)
            {
                ButtonInfo info = buttonInfos[i];
                Button button = buttons[i];
                button.setVisibility(info != null ? View.VISIBLE : View.GONE);
                if (info != null)
                {
                    any = true;
                    // A non-zero titleRes wins. For example, titleRes 0 with title "OK" shows
                    // "OK".
                    button.setText(info.titleRes != 0 ? getResources().getString(info.titleRes) : info.title);
                    button.setEnabled(info.enabled);
                    // The click listener also ignores disabled buttons, so the lower opacity
                    // matches the behaviour.
                    button.setAlpha(info.enabled ? 1.0f : 0.5f);
                }
            }
            ((View) buttons[0].getParent()).setVisibility(any ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(getActivity(), themeResId);
        // No platform title bar is shown; the layout supplies its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(dismissOnTouch);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        boolean hasButtons = false;
        for (ButtonInfo info : buttonInfos)
        {
            hasButtons |= info != null;
        }
        // When there is no title, body, custom view or button, null is returned and the dialog has
        // no content view. LoadingDialog depends on this and relies on its theme alone.
        if ((titleText == null || titleText.isEmpty()) && (bodyText == null || bodyText.isEmpty())
            && customView == null && !hasButtons)
        {
            return null;
        }

        View view = inflater.inflate(R.layout.dialog_base, container, false);
        titleView = view.findViewById(R.id.dialogTitle);
        bodyView = view.findViewById(R.id.dialogBody);
        footerView = view.findViewById(R.id.dialogFooter);
        contentView = view.findViewById(R.id.dialogContent);
        addCustomView();

        buttons = new Button[] {
            view.findViewById(R.id.dialogButton1),
            view.findViewById(R.id.dialogButton2),
            view.findViewById(R.id.dialogButton3) };
        for (int i = 0; i < buttons.length; i++)
        {
            // Each listener captures its own number. It reads buttonInfos when clicked, so buttons
            // changed after the view is built act without new listeners.
            final int number = i + 1;
            buttons[i].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ButtonInfo info = buttonInfos[number - 1];
                    // This covers slots cleared or disabled after the view was built.
                    if (info != null && info.enabled)
                    {
                        onButtonPressed(number, info.id);
                    }
                }
            });
        }

        // Applies the texts and buttons that were set before these views existed.
        refreshContent();
        return view;
    }
}
