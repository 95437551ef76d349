/*
 * Opens each native-facing dialog of the activity (progress, multi-line and single-line text
 * input, custom layout, notch calibration), acts on its views under Robolectric and compares the
 * screen dump and the recorded engine calls. Every test starts from AlertDialogTest.start and
 * calls Start.settle after actions, so posted UI work runs before it asserts.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;

import app.overlay.ui.CustomDialog;
import app.overlay.ui.NotchCalibrationDialog;
import app.overlay.ui.SimpleTextInputDialog;
import app.overlay.ui.TextInputDialog;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.xcom2_android.MainActivity;
import com.belrebex.xcom2_android.R;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Start;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest
{
    @Test
    public void progressDialogIsOneDialogThatUpdates()
    {
        MainActivity a = AlertDialogTest.start();
        // A second call while the dialog is up reuses it and its id; it replaces the texts, and
        // its null button label keeps the existing Stop button.
        int id = a.showProgressDialog(0.25f, "PT", "PB", "PS", "Stop", 7);
        // With base 2 and max 4, progress 0.5 gives the expected bar value (2 + 0.5) / 4 × 100 =
        // 62.5, shown as 62.
        a.progressBase = 2;
        a.progressMax = 4;
        assertEquals(id, a.showProgressDialog(0.5f, "PT2", "PB2", "PS2", null, 9));
        Start.settle();
        FeralCommonDialog dialog = a.progressDialog;
        ProgressBar bar = dialog.components[0].mView.findViewById(R.id.progressBar);
        assertEquals("[FeralCommonDialog: PT2 | PB2 | PS2 | <Stop>]", Start.screen(a).toString());
        assertEquals(62, bar.getProgress());
        // Max 0 with progress -1 must leave the bar indeterminate.
        a.progressMax = 0;
        a.showProgressDialog(-1f, null, null, null, null, 0);
        Start.settle();
        assertTrue(bar.isIndeterminate());

        // Completion carries the dialog id, 2 and the last value given, 9, not the first 7.
        dialog.buttons[1].performClick();
        assertEquals("[nativeDialogComplete(" + id + ", 2, 9, [null])]", AlertDialogTest.await("nativeDialogComplete").toString());
        a.hideProgressDialog();
        // Once hidden, the next show builds a new dialog with a new id.
        assertTrue(a.showProgressDialog(0f, "New", null, null, "Stop", 7) != id);
        Start.settle();
        assertEquals("[FeralCommonDialog: New | <Stop>]", Start.screen(a).toString());
        a.hideProgressDialog();
        Start.settle();
        assertEquals("[]", Start.screen(a).toString());
    }

    @Test
    public void multiLineInputReportsItsTextOnce()
    {
        MainActivity a = AlertDialogTest.start();
        // Given 123456 with the 4 passed here, the field holds 1234 with all four characters
        // selected.
        a.showTextInputDialog(false, 2, 4, "", "123456", 0);
        Start.settle();
        TextInputDialog dialog = (TextInputDialog) a.textInputDialog.dialog;
        EditText field = dialog.textField;
        assertEquals("[TextInputDialog: Enter text | 1234 | <Continue> | <Cancel>]", Start.screen(a).toString());
        assertTrue(field.getSelectionStart() == 0 && field.getSelectionEnd() == 4);
        field.setText("5x");
        // The x is dropped from the report; Done followed by Continue must give a single
        // completion between the two overlay updates.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        dialog.buttons[1].performClick();
        Start.settle();
        assertEquals("[nativeOverlayUpdated(true), nativeTextInputComplete(true, 5), nativeOverlayUpdated(false)]",
            calls("nativeOverlayUpdated", "nativeTextInputComplete"));
        assertEquals("[]", Start.screen(a).toString());
    }

    /** The recorded calls of these native methods, in order. */
    static String calls(String... names)
    {
        List<String> found = new ArrayList<>(Engine.calls);
        // A call is kept only if it starts with one of the names followed by an open bracket, so a
        // name that is a prefix of another does not pull that one in.
        found.removeIf(call -> Arrays.stream(names).noneMatch(name -> call.startsWith(name + "(")));
        return found.toString();
    }

    @Test
    public void singleLineInputSendsEditsAndReportsItsEnd()
    {
        MainActivity a = AlertDialogTest.start();
        a.showTextInputDialog(true, 1, 0, "Name", "ab", 0);
        Start.settle();
        SimpleTextInputDialog dialog = (SimpleTextInputDialog) a.textInputDialog.dialog;
        // Appending c sends one update with the full text abc and the cursor at 3, 3; Done then
        // completes and closes the dialog.
        dialog.textField.append("c");
        dialog.textField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Start.settle();
        assertEquals("[]", Start.screen(a).toString());

        a.showTextInputDialog(true, 1, 0, "Name", "xy", 0);
        Start.settle();
        // A show over an open dialog replaces its text rather than stacking a second dialog, and
        // it sends no completion.
        a.showTextInputDialog(true, 1, 0, "Name", "z", 0);
        Start.settle();
        assertEquals("[SimpleTextInputDialog: z]", Start.screen(a).toString());
        a.hideTextInputDialog();
        Start.settle();
        assertEquals("[]", Start.screen(a).toString());
        // Each close, the first by Done and the second by hide, reports the keyboard closed once.
        assertEquals("[nativeTextInputUpdate(abc, Name, 3, 3, 0), nativeTextInputComplete(true, abc), nativeEventKeyboardClosed(), nativeEventKeyboardClosed()]",
            calls("nativeTextInputUpdate", "nativeTextInputComplete", "nativeEventKeyboardClosed"));
    }

    @Test
    public void customDialogReportsItsContentsWhenClosed()
    {
        MainActivity a = AlertDialogTest.start();
        // An unknown layout name returns 0 and shows nothing.
        assertEquals(0, a.showCustomDialog("no_such_layout", true, true));
        int id = a.showCustomDialog("alert_textbox", true, true);
        Start.settle();
        assertEquals("[CustomDialog: ]", Start.screen(a).toString());
        CustomDialog dialog = (CustomDialog) a.getFragmentManager().findFragmentByTag("alert_textbox");
        ((EditText) dialog.layoutView.findViewById(R.id.editText)).setText("hello");
        // Closing with Back still reports the edited text with the dialog's id.
        dialog.getDialog().onBackPressed();
        Start.settle();
        assertEquals("[]", Start.screen(a).toString());
        assertEquals("[nativeDialogCompleteCustom(" + id + ", hello)]", Engine.calls("nativeDialogCompleteCustom").toString());
    }

    /** Opens the calibration, lays its view out 1000 wide, touches x and presses OK or Cancel. */
    static void calibrate(MainActivity a, int x, boolean ok)
    {
        a.onRequestNotchCalibration();
        Start.settle();
        NotchCalibrationDialog dialog = (NotchCalibrationDialog) a.getFragmentManager().findFragmentByTag("NotchCallibration");
        View view = dialog.calibrationView;
        // Before the forced layout, the line starts at the centre of the view's own width.
        assertTrue(view.getWidth() > 0 && dialog.calibrationView.lineX == view.getWidth() / 2);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 500);
        // A touch at 1900, past the 1000-wide view, is clamped to its right edge.
        dialog.getDialog().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1900, 10, 0));
        assertEquals(1000, dialog.calibrationView.lineX);
        dialog.getDialog().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0));
        (ok ? dialog.okButton : dialog.cancelButton).performClick();
        Start.settle();
        assertEquals("[]", Start.screen(a).toString());
    }

    @Test
    public void notchCalibrationSendsTheClampedOffset()
    {
        MainActivity a = AlertDialogTest.start();
        calibrate(a, 900, true);
        calibrate(a, 100, true);
        calibrate(a, 500, true);
        calibrate(a, 900, false);
        // Each OK sends one override for its touch position; Cancel also sends one, with 0.
        assertEquals("[nativeSetNotchSizeOverride(-100), nativeSetNotchSizeOverride(100), nativeSetNotchSizeOverride(-250), nativeSetNotchSizeOverride(0)]",
            Engine.calls("nativeSetNotchSizeOverride").toString());

        a.setRenderUnderNotch(true);
        Start.settle();
        // The choice is stored in the preferences and switches the window to short-edge cutout
        // mode.
        assertTrue(a.getPreferences().getBoolean("RenderUnderNotch", false));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, a.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
