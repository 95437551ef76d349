/*
 * A dialog whose whole view is a caller-supplied layout. Closing it reports the typed text to
 * native code once, as described on the class.
 */
package app.overlay.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrebex.framework.FeralGameActivity;

/**
 * Shows the layout layoutResId as the whole dialog. When it closes, however that happens, native
 * gets nativeDialogCompleteCustom(dialogId, contents) once; contents is the text of the first
 * EditText in the layout (depth first), or "" when it has none.
 */
public class CustomDialog extends BaseDialogFragment
{
    public interface Host
    {
    }

    public Host host;
    public int layoutResId;
    public View layoutView;
    public boolean completed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The default title, body and button layout is skipped, so the button and text setters of
        // the base class have nothing to update here.
        layoutView = inflater.inflate(layoutResId, container, false);
        return layoutView;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // completed stops a second onDismiss from reporting again. With no host, nothing is
        // reported at all.
        if (!completed && host != null)
        {
            completed = true;
            // The text is read before super.onDismiss runs. findText returns null when the layout
            // has no EditText.
            String contents = findText(layoutView);
            synchronized (FeralGameActivity.dialogLock)
            {
                // The native call is made while holding FeralGameActivity.dialogLock, so it is
                // serialised with any other code that takes the same lock.
                FeralGameActivity.nativeDialogCompleteCustom(dialogId, contents != null ? contents : "");
            }
        }

        super.onDismiss(dialog);
    }

    /**
     * The text of the first EditText in the tree, or null when there is none.
     */
    public static String findText(View view)
    {
        if (view instanceof EditText)
        {
            return ((EditText) view).getText().toString();
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                String text = findText(group.getChildAt(i));
                if (text != null)
                {
                    return text;
                }
            }
        }
        return null;
    }
}
