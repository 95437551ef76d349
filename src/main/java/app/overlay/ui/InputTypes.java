/*
 * Turns a native request for text input into a dialog. The constructor picks the dialog class and
 * fills in the title and initial text, then the input type and length limit. getInputType maps a
 * keyboard mode plus flags onto Android InputType bits.
 */
package app.overlay.ui;

import android.app.FragmentManager;
import android.text.InputType;

/**
 * Builds the text input dialog native asks for: a keyboard-only SimpleTextInputDialog for
 * single-line input, a TextInputDialog for multi-line input. The dialog is also the callback
 * that holds the text, its input type and its length limit.
 *
 * Keyboard modes: 1 text, 2 number, 3 decimal number, 4 email address, 5 hidden text (a password:
 * FeralCommonDialog also hides the cursor for it); any other mode is plain text. Flags: 1 is not
 * an input type (FeralCommonDialog: no select-all on focus, full-screen editor allowed), 2 hides
 * the text as a password, 4 capitalises sentences (text modes only). The allowedInputsMask that
 * showTextInputDialog passes is read as a keyboard mode with no flags; multi-line text also gets
 * TYPE_TEXT_FLAG_MULTI_LINE.
 */
public class InputTypes
{
    /**
     * What the activity shows and dismisses.
     */
    public interface InputDialog
    {
        void show(FragmentManager manager, String tag);

        void dismiss();
    }

    /**
     * A text input dialog is its own callback, so it is an InputDialog as well.
     */
    public interface TextInputCallback extends InputDialog
    {
        void setText(String text);

        void setInputType(int inputType);

        void setMaxLength(int maxLength);

        String getText();
    }

    public InputDialog dialog;
    public TextInputCallback callback;

    /**
     * returnKeyType is not used: the keyboard's action is always Done.
     */
    public InputTypes(boolean singleLine, int allowedInputsMask, int maxLen, String title, String contents, int returnKeyType)
    {
        // fragment and callback refer to the same object. It is held as both types because
        // titleText belongs to BaseDialogFragment.
        BaseDialogFragment fragment;
        if (singleLine)
        {
            SimpleTextInputDialog simple = new SimpleTextInputDialog();
            fragment = simple;
            callback = simple;
        }
        else
        {
            TextInputDialog multi = new TextInputDialog();
            fragment = multi;
            callback = multi;
        }
        dialog = callback;

        fragment.titleText = title;
        // Only stored here. The dialog applies the text to its field once that field exists.
        callback.setText(contents);
        // Flags are always 0 here, so no password, capitalisation or flag-1 behaviour comes from
        // this path.
        int inputType = getInputType(allowedInputsMask, 0);
        // Only the text class gets multi-line. For example, mode 2 (number) stays single-line,
        // while mode 5 (password text) also gets the multi-line flag.
        if (!singleLine && (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT)
        {
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        callback.setInputType(inputType);
        // A value of 0 or less means SimpleTextInputDialog adds no length filter.
        callback.setMaxLength(maxLen);
    }

    public static int getInputType(int keyboardMode, int flags)
    {
        int type;
        switch (keyboardMode)
        {
            case 2:
                type = InputType.TYPE_CLASS_NUMBER;
                break;
            case 3:
                type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case 4:
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case 5:
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            default:
                type = InputType.TYPE_CLASS_TEXT;
                break;
        }

        // Whether the type is text is decided from the base mode, before any flag is applied.
        boolean text = (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT;
        if ((flags & 2) != 0)
        {
            // Only the variation bits are replaced, so flag bits survive. For example, mode 3 with
            // flag 2 keeps TYPE_NUMBER_FLAG_DECIMAL and gains TYPE_NUMBER_VARIATION_PASSWORD. Mode
            // 4 with flag 2 loses the email variation.
            type = (type & ~InputType.TYPE_MASK_VARIATION)
                | (text ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        // For example, mode 2 with flag 4 gets no capitalisation.
        if ((flags & 4) != 0 && text)
        {
            type |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        return type;
    }
}
