/*
 * Builds and shows a dialog fragment from a list of components (progress bar, switch grid, text
 * field, spinner, text message), each of which inflates its own view and later reports a return
 * value. createDialog registers the dialog under an optional id, sets title, body and footer, adds
 * up to three buttons, stacks the component views vertically (or uses a lone view as is), and
 * shows it. When a button is pressed, onButtonPressed gathers each component's GetReturnValue in
 * array order and hands them to the DialogCallback inside a TaskExecutor task. The dialog is
 * dismissed unless the callback returns true, and handlingResult drops further presses until that
 * task finishes.
 */
package com.belrebex.framework.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.sync.TaskExecutor;
import app.overlay.ui.BaseDialogFragment;
import app.overlay.ui.InputTypes;

import com.belrebex.framework.Utilities;
import com.belrebex.xcom2_android.R;
import com.google.android.gms.common.annotation.KeepName;

import java.util.ArrayList;

@KeepName
public class FeralCommonDialog extends BaseDialogFragment {
    public interface DialogCallback {
        /**
         * Gets the pressed button, its value and one return value per component in array order, or
         * null when the dialog has no components; returning true keeps the dialog open, false
         * dismisses it.
         */
        boolean onDialogButton(FeralCommonDialog dialog, int button, int value, Object[] components);
    }

    /**
     * Base for each dialog part. mType identifies the kind (1 progress, 2 checkboxes, 3 text, 4
     * spinner, 5 message), and createDialog checks for 3 to find text fields; mView holds the view
     * built by CreateView.
     */
    @SuppressWarnings("unused")
    @Keep
    public abstract static class Component {
        public int mType;
        public View mView;

        /**
         * Inflates against container without attaching to it; filled is true only for the last
         * component in the dialog. A null result makes createDialog leave the component out of the
         * layout.
         */
        public abstract View CreateView(LayoutInflater li, ViewGroup container, FeralCommonDialog dialog, Activity activity, boolean filled);

        /**
         * Called on a button press, after CreateView; the result lands at this component's index
         * in the callback's values array.
         */
        public abstract Object GetReturnValue();
    }

    @Keep
    public static class ComponentProgressBar extends Component {
        @KeepName
        public String mTitle;
        @KeepName
        public String mExplanation;
        @KeepName
        public float mPercent;

        /**
         * Bound in CreateView and read by Update, so Update needs CreateView to have run first.
         */
        private ProgressBar mProgressBar;
        private TextView mTitleTextView;
        private TextView mExplanationTextView;

        public ComponentProgressBar() {
            mType = 1;
        }

        @SuppressLint("InflateParams")
        @Override
        public View CreateView(LayoutInflater li, ViewGroup container, FeralCommonDialog dialog, Activity activity, boolean filled) {
            View v = li.inflate(R.layout.alert_progress, container, false);

            mProgressBar = v.findViewById(R.id.progressBar);
            mTitleTextView = v.findViewById(R.id.progressTitle);
            mExplanationTextView = v.findViewById(R.id.progressExplanation);

            if (filled) {
                // The last component in the dialog needs no padding around the progress bar.
                mProgressBar.setPadding(0, 0, 0, 0);
            }

            Update();

            mView = v;
            return v;
        }

        /**
         * Pushes the public fields into the bound views. mPercent is a fraction of the bar's
         * maximum: with max 100 and 0.42 the bar shows 42, while any negative value switches to
         * the indeterminate animation. A null or empty title or explanation hides its text view
         * rather than leaving a blank line.
         */
        public void Update() {
            if (mPercent >= 0.0f) {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress((int)(mProgressBar.getMax() * mPercent));
            } else {
                mProgressBar.setIndeterminate(true);
            }

            if (mTitle != null && !mTitle.isEmpty()) {
                mTitleTextView.setText(mTitle);
                mTitleTextView.setVisibility(View.VISIBLE);
            } else {
                mTitleTextView.setText(null);
                mTitleTextView.setVisibility(View.GONE);
            }

            if (mExplanation != null && !mExplanation.isEmpty()) {
                mExplanationTextView.setText(mExplanation);
                mExplanationTextView.setVisibility(View.VISIBLE);
            } else {
                mExplanationTextView.setText(null);
                mExplanationTextView.setVisibility(View.GONE);
            }
        }

        @Override
        public Object GetReturnValue() {
            // Progress bars put null into the callback's values array.
            return null;
        }
    }

    @Keep
    public static class ComponentCheckboxes extends Component {
        /**
         * mLabels, mValues and mIDs are parallel arrays indexed by item position; mIDs and mValues
         * must be at least as long as mLabels. With mTableItemsAllowSelection every item becomes
         * tappable text instead of a switch.
         */
        @KeepName
        public String[] mLabels;
        @KeepName
        public boolean[] mValues;
        @KeepName
        public String[] mIDs;
        @KeepName
        public boolean mTableItemsAllowSelection;

        public ComponentCheckboxes() {
            mType = 2;
        }

        @Override
        public View CreateView(LayoutInflater li, ViewGroup container, FeralCommonDialog dialog, Activity activity, boolean filled) {
            // With no labels no view is made and createDialog skips this component, though
            // GetReturnValue still returns mValues.
            View v = null;
            if (mLabels != null && mLabels.length > 0) {
                // If none of the items have IDs set, the buttons are just a table for displaying info.
                boolean isTableItems = true;
                // For example IDs {null, ""} give a one-column table, while any non-empty ID keeps
                // the grid's column count from the layout.
                for (int i = 0; i < mLabels.length; i++) {
                    final String id = mIDs[i];
                    isTableItems &= (id == null || id.isEmpty());
                }

                v = li.inflate(R.layout.alert_switches, container, false);

                GridView grid = v.findViewById(R.id.gridSwitches);

                if (isTableItems) {
                    grid.setNumColumns(1);
                }

                grid.setFocusable(false);
                grid.setAdapter(new CheckboxAdapter(li, this, dialog));
            }
            mView = v;
            return v;
        }

        public Object GetReturnValue() {
            // Returns the same array the adapter writes into, so it reflects every toggle and
            // tapped item.
            return mValues;
        }
    }

    /**
     * Supplies one grid cell per label and writes user input straight back into
     * checkboxes.mValues; tapping a selectable text item also presses the dialog's positive
     * button.
     */
    public static class CheckboxAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        public final LayoutInflater inflater;
        public final ComponentCheckboxes checkboxes;
        public final FeralCommonDialog dialog;

        public CheckboxAdapter(LayoutInflater inflater, ComponentCheckboxes checkboxes, FeralCommonDialog dialog) {
            this.inflater = inflater;
            this.checkboxes = checkboxes;
            this.dialog = dialog;
        }

        @Override
        public int getCount() {
            return checkboxes.mLabels.length;
        }

        @Override
        public Object getItem(int i) {
            // Rows are bound from the component's arrays directly, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * True when the row shows as text: for every row when selection is allowed, otherwise only
         * for rows with no ID.
         */
        private boolean isTableItem(int position) {
            String id = checkboxes.mIDs[position];
            return checkboxes.mTableItemsAllowSelection || id == null || id.isEmpty();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;

            // The view for the item can either be just text or a switch with text.
            boolean isTableItem = isTableItem(position);
            final ViewHolder holder;

            if (itemView == null) {
                // If there's no view being reused, create a new holder to refer to its contents.
                holder = new ViewHolder();
            } else {
                // If there's a view being reused, retrieve the holder from the item's tag.
                holder = (ViewHolder)itemView.getTag();
            }

            if (isTableItem) {
                // Display just text.
                if (itemView == null || holder.textView == null) {
                    // Reached for a new row or a recycled switch row; the holder object is kept
                    // and retagged onto the freshly inflated text view.
                    itemView = inflater.inflate((checkboxes.mTableItemsAllowSelection) ? R.layout.grid_item_selectable_text : R.layout.grid_item_text, parent, false);
                    holder.textView = itemView.findViewById(R.id.textItem);
                }

                // Clear out the holder for this view that will now be only a text view.
                holder.switchView = null;

                // If the text items can be selected and returned to the dialog, we need to have a callback.
                if (checkboxes.mTableItemsAllowSelection) {
                    // Use the view object as the callback too, so we know which text was clicked.
                    holder.textView.setOnClickListener(this);
                }  else {
                    holder.textView.setOnClickListener(null);
                }
            } else {
                // Display a switch with its text.
                if (itemView == null || holder.switchView == null) {
                    // Reached for a new row or a recycled text row; the holder is reused for the
                    // new switch view.
                    itemView = inflater.inflate(R.layout.grid_item_switch, parent, false);
                    holder.switchView = itemView.findViewById(R.id.switchItem);
                    // Registered once per inflated switch; which entry it changes comes from the
                    // holder's position when the change happens.
                    holder.switchView.setOnCheckedChangeListener(this);
                }

                // Clear out the holder for this view that will now be only a switch.
                holder.textView = null;
            }

            // Tag the view with its holder. 
            itemView.setTag(holder);
            // Position is stored on every bind because recycled views move between rows, and both
            // listeners use it to pick the mValues entry.
            holder.position = position;

            if (holder.switchView != null) {
                holder.switchView.setText(checkboxes.mLabels[position]);
                // A listener call set off here writes back the value just read, since
                // holder.position was updated above.
                holder.switchView.setChecked(checkboxes.mValues[position]);
            }

            // Both text item views and switches can display text.
            if (holder.textView != null) {
                holder.textView.setText(checkboxes.mLabels[position]);
            }

            return itemView;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Find which switch was clicked by checking the tag on the view.
            ViewHolder holder = (ViewHolder) compoundButton.getTag();
            // The holder is read from the switch's own tag; a switch with no holder tag changes
            // nothing.
            if (holder != null) {
                // Update the state.
                checkboxes.mValues[holder.position] = compoundButton.isChecked();
            }
        }

        @Override
        public void onClick(View view) {
            // Find which text item was clicked by checking the tag on the view.
            ViewHolder holder = (ViewHolder) view.getTag();
            // The holder comes from the clicked view's own tag. Earlier tapped items are not
            // cleared, and value 1 is nonzero, so onButtonPressed runs the callback instead of
            // just dismissing.
            if (holder != null) {
                // Save the result.
                checkboxes.mValues[holder.position] = true;
                // Trigger the callback as if the dialog was closed.
                dialog.onButtonPressed(DialogInterface.BUTTON_POSITIVE, 1);
            }
        }

        /**
         * Tagged onto each row view; after getView exactly one of switchView and textView is
         * non-null, marking which kind of row the view is.
         */
        public static class ViewHolder {
            public int position;
            public Switch switchView;
            public TextView textView;

            public ViewHolder() {}
        }
    }

    @Keep
    public static class ComponentText extends Component {
        @KeepName
        public String mLabel;
        @KeepName
        public String mHint;
        @KeepName
        public String mValue;
        /**
         * mKeyboardMode and mKeyboardFlags are turned into an input type by InputTypes; mode 5
         * also hides the cursor, and flag value 1 turns off select-all on focus.
         */
        @KeepName
        public int mKeyboardMode;
        @KeepName
        public int mKeyboardFlags;

        /**
         * Set by CreateView; while null, GetReturnValue returns the preset mValue.
         */
        public EditText mEditText;

        public ComponentText() {
            mType = 3;
            mKeyboardMode = 1;
            mKeyboardFlags = 0;
            mEditText = null;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("InflateParams")
        @Override
        public View CreateView(LayoutInflater li, ViewGroup container, FeralCommonDialog dialog, Activity activity, boolean filled) {
            View v = li.inflate(R.layout.alert_textbox, container, false);

            boolean hasLabel = (mLabel != null && !mLabel.isEmpty());

            TextView editTextLabel = v.findViewById(R.id.editTextLabel);
            editTextLabel.setText(mLabel);
            editTextLabel.setVisibility((hasLabel) ? View.VISIBLE : View.GONE);

            EditText editText = v.findViewById(R.id.editText);
            editText.setHint(mHint);
            editText.setText(mValue);

            int inputType = InputTypes.getInputType(mKeyboardMode, mKeyboardFlags);
            editText.setInputType(inputType);

            // Without keyboard flag 1 the field selects all its text on focus.
            boolean next = (mKeyboardFlags & 1) == 0;

            // Every text field starts with the Next action; createDialog switches the last one to
            // Done. With flag 1 set, the no-fullscreen flag is cleared so the keyboard may use its
            // fullscreen editor.
            int imeOptions = editText.getImeOptions();
            imeOptions |= EditorInfo.IME_ACTION_NEXT;
            if (!next) {
                imeOptions &= ~EditorInfo.IME_FLAG_NO_FULLSCREEN;
            }
            editText.setImeOptions(imeOptions);
            editText.setSelectAllOnFocus(next);

            if (mKeyboardMode == 5) {
                editText.setCursorVisible(false);
            }

            // Built from the same input type, and setFilters replaces any filters the layout
            // defined.
            editText.setFilters(new InputFilter[]{new Utilities.KeyboardInputFilter(inputType)});

            // Save this editbox because its text is used as the return value.
            mEditText = editText;

            mView = v;
            return v;
        }

        /**
         * Copies the current text into mValue, so the last entered text is kept even once the view
         * is gone.
         */
        public Object GetReturnValue() {
            if (mEditText != null) {
                mValue = mEditText.getText().toString();
            }
            return mValue;
        }
    }

    @Keep
    public static class ComponentSpinner extends Component {
        @KeepName
        public String mLabel;
        @KeepName
        @Keep
        public String mID;
        @KeepName
        public String[] mOptions;
        @KeepName
        public int mValue;

        private Spinner mSpinner;

        public ComponentSpinner() {
            mType = 4;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("InflateParams")
        @Override
        public View CreateView(LayoutInflater li, ViewGroup container, FeralCommonDialog dialog, Activity activity, boolean filled) {
            View v = li.inflate(R.layout.alert_spinner, container, false);

            // mOptions must not be null. With no options the spinner is left without an adapter
            // and the label is not set up.
            if (mOptions.length > 0) {
                mSpinner = v.findViewById(R.id.selectionSpinner);

                ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, mOptions);
                spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                mSpinner.setAdapter(spinAdapter);

                // Position 0 is already the adapter's default selection, so only other positions
                // need applying; mValue is an index into mOptions.
                if (mValue != 0) {
                    mSpinner.setSelection(mValue);
                }

                TextView tv = v.findViewById(R.id.spinnerLabel);

                if (mLabel != null && mLabel.length() > 0) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(mLabel);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }

            mView = v;
            return v;
        }

        /**
         * Without options no spinner is made, and the preset mValue is returned.
         */
        public Object GetReturnValue() {
            return (mSpinner != null) ? mSpinner.getSelectedItemPosition() : mValue;
        }
    }

    @Keep
    public static class ComponentTextMessage extends Component {
        @KeepName
        public String mMessage;
        @KeepName
        public String mTitle;

        public ComponentTextMessage() {
            mType = 5;
        }

        @SuppressLint("InflateParams")
        @Override
        public View CreateView(LayoutInflater li, ViewGroup container, FeralCommonDialog dialog, Activity activity, boolean filled) {
            // Title and body are each hidden when null or empty.
            View v = li.inflate(R.layout.alert_label, container, false);

            TextView tv = v.findViewById(R.id.textMessageTitle);

            tv.setText(mTitle);
            if (mTitle == null || mTitle.isEmpty()) {
                tv.setVisibility(View.GONE);
            }

            tv =  v.findViewById(R.id.textMessageBody);

            tv.setText(mMessage);
            if (mMessage == null || mMessage.isEmpty()) {
                tv.setVisibility(View.GONE);
            }

            mView = v;
            return v;
        }

        public Object GetReturnValue() {
            return null;
        }
    }

    /**
     * Lets onButtonPressed and updateProgress reach the components; createDialog assigns it only
     * after their views are built.
     */
    public Component[] components = null;

    public DialogCallback callback;

    /**
     * True from a press until the callback task finishes, or until the immediate dismiss path
     * resets it; presses in between are dropped.
     */
    public boolean handlingResult;

    @Override
    public void onButtonPressed(int button, int value) {
        if (handlingResult) {
            return;
        }
        handlingResult = true;

        // No callback, or value 0, closes the dialog without collecting values or calling back.
        if (callback == null || value == 0) {
            dismiss();
            handlingResult = false;
            return;
        }

        // Collect return values from all the components to send back to the callback.
        final Object[] componentReturnValues;

        if (components != null && components.length > 0) {
            componentReturnValues = new Object[components.length];

            for (int i = 0; i < components.length; i++) {
                // Index i of the values array always matches components[i], including nulls from
                // components that return nothing.
                componentReturnValues[i] = components[i].GetReturnValue();
            }
        } else {
            componentReturnValues = null;
        }

        // Run the callback through the task executor; the dialog stays open only if the callback returns true.
        TaskExecutor taskExecutor = new TaskExecutor(null);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (!callback.onDialogButton(FeralCommonDialog.this, button, value, componentReturnValues)) {
                    dismiss();
                }
                handlingResult = false;
            }
        };
        // The callback runs inside this submitted task, and handlingResult stays true until it has
        // returned.
        TaskExecutor.RunnableTask task = new TaskExecutor.RunnableTask(taskExecutor.executor, r);
        taskExecutor.executor.submit(task);
    }

    /**
     * Creates, fills and shows a dialog. options fills button slots 1 to 3 in order, optionIds
     * gives each slot's id (0 when missing or too short), and components are laid out top to
     * bottom.
     */
    public static FeralCommonDialog createDialog(int id, Activity activity, DialogCallback callback, String title, String body, String footer, String[] options, @SuppressWarnings("SameParameterValue") int[] optionIds, Component[] components) {
        FeralCommonDialog dialog = new FeralCommonDialog();

        // A nonzero id replaces the dialogsById entry under the dialog's current dialogId, so the
        // dialog is found under the caller's id instead.
        if (id != 0) {
            BaseDialogFragment.dialogsById.remove(Integer.valueOf(dialog.dialogId));
            dialog.dialogId = id;
            BaseDialogFragment.dialogsById.put(id, dialog);
        }

        dialog.titleText = title;
        // Text fields are always stored; a view is refreshed only if it already exists on this new
        // instance.
        if (dialog.titleView != null) {
            dialog.setViewText(dialog.titleView, dialog.titleText);
        }

        dialog.bodyText = body;
        if (dialog.bodyView  != null) {
            dialog.setViewText(dialog.bodyView, dialog.bodyText);
        }

        dialog.footerText = footer;
        if (dialog.footerView != null) {
            dialog.setViewText(dialog.footerView, dialog.footerText);
            dialog.refreshFooter();
        }

        if (options != null && options.length > 0) {
            // Slots keep their index even when a name is skipped: options {null, "Cancel"} with
            // ids {0, 7} add only button 2 with id 7, and a fourth option is ignored.
            for (int i = 0; i < options.length && i < 3 /* at most 3 buttons */; i++) {
                String name = options[i];
                if (name != null && !name.isEmpty()) {
                    dialog.addButton(i + 1, 0, name, (optionIds != null && optionIds.length > i) ? optionIds[i] : 0, true);
                }
            }
        }

        ArrayList<View> componentViews = new ArrayList<>();
        View contentView = new LinearLayout(activity);
        ViewGroup containerView = (ViewGroup)contentView;
        EditText editText = null;

        if (components != null) {
            @SuppressWarnings("ConstantConditions")
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (int i = 0; i < components.length; i++) {
                Component component = components[i];

                // filled is true only for the final component, e.g. i = 1 of two.
                View componentView = component.CreateView(li, containerView, dialog, activity, i + 1 == components.length);
                if (componentView != null) {
                    componentViews.add(componentView);

                    // Remember the last text input; it finishes input instead of moving to a next field.
                    if (component.mType == 3) {
                        editText = componentView.findViewById(R.id.editText);
                    }
                }
            }
        }

        if (componentViews.size() > 0) {
            if (editText != null) {
                // Within the action mask IME_ACTION_NEXT is 5 and IME_ACTION_DONE is 6, so
                // clearing the bits of 5 and setting 6 leaves exactly the Done action.
                int imeOptions = editText.getImeOptions();
                imeOptions &= ~EditorInfo.IME_ACTION_NEXT;
                imeOptions |= EditorInfo.IME_ACTION_DONE;
                editText.setImeOptions(imeOptions);
            }

            // Several views go into the vertical LinearLayout that also served as their inflation
            // parent; a single view becomes the content itself and the layout is dropped.
            if (componentViews.size() > 1) {
                ((LinearLayout)contentView).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                ((LinearLayout)contentView).setOrientation(LinearLayout.VERTICAL);
                for (int i = 0; i < componentViews.size(); i++) {
                    View v = componentViews.get(i);
                    ((LinearLayout)contentView).addView(v);
                }
            } else {
                contentView = componentViews.get(0);
            }

            dialog.setCustomView(contentView);
        }

        // Assigned before show, so a press can only reach onButtonPressed once callback and
        // components are set.
        dialog.callback = callback;
        dialog.components = components;
        @SuppressWarnings("ConstantConditions")
        FragmentManager fm = activity.getFragmentManager();
        dialog.show(fm, null);
        return dialog;
    }

    // Shows a simple 2-button dialog.
    public static FeralCommonDialog createSimpleDialog(Activity activity, DialogCallback callback, String body, String footer, String ok, String cancel) {
        // ok fills slot 1 with id 1 and cancel slot 2 with id 2; there is no title and there are
        // no components.
        String[] buttons = {ok, cancel};
        int[] results = {1, 2};
        return createDialog(0, activity, callback, null, body, footer, buttons, results, null);
    }

    // Shows a dialog with a progress bar and a single button, the cancel button 2.
    public static FeralCommonDialog createProgressDialog(int id, Activity activity, DialogCallback callback, float percent, String title, String explanation, String footer, String cancel, int result) {
        String[] buttons = { null, cancel };
        int[] results = { 0, result };
        ComponentProgressBar progressBar = new ComponentProgressBar();
        progressBar.mPercent = percent;
        // The footer argument becomes the progress bar's title and explanation becomes the dialog
        // body, while the dialog's own footer is passed as null.
        progressBar.mTitle = footer;
        progressBar.mExplanation = null;

        Component[] components = { progressBar };

        return createDialog(id, activity, callback, title, explanation, null, buttons, results, components);
    }

    /**
     * overallIndex counts progress-bar components only: with components {text, progress,
     * progress}, index 1 updates the third component. components must be set and the views
     * created; an index with no matching bar changes nothing.
     */
    public void updateProgress(String title, String explanation, float percent, int overallIndex) {
        int iterativeIndex = 0;

        for (Component component : components) {
            if (component instanceof ComponentProgressBar) {
                ComponentProgressBar progressBar = (ComponentProgressBar) component;
                if (overallIndex == iterativeIndex) {
                    progressBar.mPercent = percent;
                    progressBar.mTitle = title;
                    progressBar.mExplanation = explanation;
                    progressBar.Update();
                }
                iterativeIndex++;
            }
        }
    }
}
