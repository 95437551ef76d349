/*
 * Single-line text prompt driven through the InputTypes.TextInputCallback setters. setText,
 * setInputType and setMaxLength only store values; onStart applies them to the field. Continue,
 * Cancel and the keyboard's Done action all end in onButtonPressed. It keeps the typed text on a
 * positive press, reports the result natively through the hosting FeralGameActivity, clears that
 * activity's textInputDialog and dismisses.
 */
package app.overlay.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.Utilities;
import com.belrebex.xcom2_android.R;

public class TextInputDialog extends BaseDialogFragment
    implements InputTypes.TextInputCallback,
               TextView.OnEditorActionListener
{
    public EditText textField;
    public String text;
    public int maxLength;
    public int inputType;
    public TextInputHost host;

    public interface TextInputHost
    {
    }

    @Override
    public void onButtonPressed(int id, int which)
    {
        // We need to propagate the information
        boolean success = false;
        // Only a positive press copies the field into text; cancel keeps the earlier value and
        // reports failure.
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            text = textField.getText().toString();
            success = true;
        }

        if (null != host)
        {
            FeralGameActivity activity = (FeralGameActivity)host;
            // Reporting happens at most once, since textInputDialog is cleared right after it. The
            // text sent is read through activity.textInputDialog.callback.
            if (null != activity.textInputDialog)
            {
                // Tell the activity we're done
                FeralGameActivity.nativeTextInputComplete(success, activity.textInputDialog.callback.getText());
                activity.textInputDialog = null;
                FeralGameActivity.nativeOverlayUpdated(false);
            }
        }      

        dismiss();
    }


    @Override
    public void refreshContent()
    {
        super.refreshContent();
        // The hint shows only when the base class's showHint is set.
        textField.setHint(showHint ? hintText : null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.alert_textbox, container, false);

        setCustomView(view);

        addButton(1, R.string.GenericUI_Continue, null,
                DialogInterface.BUTTON_POSITIVE, true);

        addButton(2, R.string.GenericUI_Cancel, null,
                DialogInterface.BUTTON_NEGATIVE, true);

        View textFieldLabel = view.findViewById(R.id.editTextLabel);
        textFieldLabel.setVisibility(View.GONE);
        textField = view.findViewById(R.id.editText);
        // Adding IME_ACTION_DONE makes the keyboard's action key fire onEditorAction.
        textField.setImeOptions(textField.getImeOptions() | EditorInfo.IME_ACTION_DONE);
        textField.setShowSoftInputOnFocus(true);
        textField.setOnEditorActionListener(this);

        return super.onCreateView(inflater, container, savedInstanceState);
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
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if ( dialog.getWindow() != null )
            dialog.getWindow().setSoftInputMode( 53 );

        return dialog;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            // The id is not used by onButtonPressed, so 0 is passed.
            onButtonPressed(0, DialogInterface.BUTTON_POSITIVE);
            // Returning true consumes Done, so the editor does not handle it further.
            return true;
        }

        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // 0 keeps the layout's input type; the same value goes to KeyboardInputFilter either way.
        if (inputType != 0)
            textField.setInputType(inputType);

        // setFilters replaces any earlier filters. A positive maxLength puts a length cap ahead of
        // the KeyboardInputFilter, while 0 or less leaves the length unlimited.
        if (maxLength > 0)
        {
            InputFilter[] filterArray = new InputFilter[2];
            filterArray[0] = new InputFilter.LengthFilter(maxLength);
            filterArray[1] = new Utilities.KeyboardInputFilter(inputType);
            textField.setFilters(filterArray);
        }
        else
        {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new Utilities.KeyboardInputFilter(inputType);
            textField.setFilters(filterArray);
        }

        // The prefill goes in after the filters are set, and selectAll makes the first keystroke
        // replace it.
        textField.setText(text);
        textField.requestFocus();
        textField.selectAll();
    }

    @Override
    public String getText()
    {
        return text;
    }
    
}
