/*
 * A transparent dialog that exists only to own the soft keyboard for single-line input. onStart
 * loads the stored type, filters and text into the field. afterTextChanged sends each user edit to
 * native code and writes back any correction it returns. finished makes sure exactly one of the
 * completion and keyboard-closed reports is sent. release stops the activity from pointing at this
 * dialog.
 */
package app.overlay.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.Utilities;
import com.belrebex.framework.fragments.InvisibleEditText;
import com.belrebex.xcom2_android.R;

/**
 * Single-line input that shows only the keyboard: the field is an InvisibleEditText in a
 * transparent dialog, and the game draws the text. Every edit goes to nativeTextInputUpdate, whose
 * answer replaces the text when it differs. Done reports nativeTextInputComplete(true, text);
 * closing without Done (Back, a touch outside, or a dismiss) reports nativeEventKeyboardClosed.
 */
public class SimpleTextInputDialog extends BaseDialogFragment
    implements InputTypes.TextInputCallback,
               TextWatcher,
               TextView.OnEditorActionListener
{
    public interface Host
    {
    }

    public Host host;
    public InvisibleEditText textField;
    public String text;
    public int inputType;
    public int maxLength;
    /**
     * Set while the code itself changes the field, so that change is not reported as an edit.
     */
    public boolean updating;
    public boolean finished;

    public SimpleTextInputDialog()
    {
        // Both settings route closing through onDismiss. That means Back or a touch outside
        // reports nativeEventKeyboardClosed.
        cancelable = true;
        dismissOnTouch = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null)
        {
            // A transparent, undimmed window keeps the game visible. ADJUST_NOTHING stops the
            // keyboard from resizing or panning it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout's root must be an InvisibleEditText; any other type throws ClassCastException
        // here.
        textField = (InvisibleEditText) inflater.inflate(R.layout.dialog_text_input_single, container, false);
        textField.setOnEditorActionListener(this);
        textField.addTextChangedListener(this);
        return textField;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // updating stays true across setText, so afterTextChanged does not send the initial fill
        // to native code.
        updating = true;
        // An inputType of 0 keeps whatever type the layout declares.
        if (inputType != 0)
        {
            textField.setInputType(inputType);
        }
        textField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        InputFilter keyboard = new Utilities.KeyboardInputFilter(inputType);
        // Filters run in array order, so the length cut comes before the keyboard filter. A
        // maxLength of 0 or less leaves only the keyboard filter.
        textField.setFilters(maxLength > 0
            ? new InputFilter[] { new InputFilter.LengthFilter(maxLength), keyboard }
            : new InputFilter[] { keyboard });
        textField.setText(text);
        textField.setSelection(textField.length());
        updating = false;

        // Focusing the field lets the always-visible keyboard attach to it.
        textField.requestFocus();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s)
    {
        if (updating)
        {
            return;
        }

        String value = s.toString();
        // A negative maxLength is sent as 0. The current selection is passed along with the text.
        String result = FeralGameActivity.nativeTextInputUpdate(value, titleText,
            textField.getSelectionStart(), textField.getSelectionEnd(), Math.max(maxLength, 0));
        // For example, the user types "ab" and native code returns "AB". The field becomes "AB"
        // with the caret at the end, and updating stops this change from being reported again.
        if (result != null && !result.equals(value))
        {
            updating = true;
            textField.setText(result);
            textField.setSelection(textField.length());
            updating = false;
            // Read back from the field because the filters may have cut the returned text.
            value = textField.getText().toString();
        }
        text = value;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        // Accepts either the Done action or a key-down Enter from a hardware keyboard. Any other
        // action returns false and is left to the platform.
        boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
            && event.getAction() == KeyEvent.ACTION_DOWN;
        if (actionId != EditorInfo.IME_ACTION_DONE && !enter)
        {
            return false;
        }

        // finished is set before dismiss, so the onDismiss that follows does not also report a
        // keyboard close.
        if (!finished)
        {
            finished = true;
            text = textField.getText().toString();
            // The activity reference is released before native code is told the input is complete.
            release();
            FeralGameActivity.nativeTextInputComplete(true, text);
        }
        dismiss();
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (!finished)
        {
            finished = true;
            release();
            FeralGameActivity.nativeEventKeyboardClosed();
        }

        super.onDismiss(dialog);
    }

    /**
     * Clears the activity's current text input when it is this dialog.
     */
    public void release()
    {
        // When host is null or not the activity, nothing is changed.
        if (host instanceof FeralGameActivity)
        {
            FeralGameActivity activity = (FeralGameActivity) host;
            // The activity's reference is cleared only if it points to this dialog, so a newer
            // input that replaced it is left alone.
            if (activity.textInputDialog != null && activity.textInputDialog.dialog == this)
            {
                activity.textInputDialog = null;
            }
        }
    }

    @Override
    public void setText(String text)
    {
        this.text = text;
    }

    @Override
    public void setInputType(int inputType)
    {
        this.inputType = inputType;
    }

    @Override
    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    @Override
    public String getText()
    {
        return text;
    }
}
