/*
 * Robolectric tests for the engine's alert dialogs. Each test starts with no dialog open, builds
 * components by hand and shows them through showAlertDialog or createSimpleDialog. It then checks
 * the rendered screen text and the native calls recorded by the Engine stub. Results arrive on an
 * executor thread, so await settles the looper repeatedly until the expected call appears.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import app.overlay.ui.BaseDialogFragment;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.FeralCommonDialog.Component;
import com.belrebex.framework.fragments.FeralCommonDialog.ComponentCheckboxes;
import com.belrebex.xcom2_android.MainActivity;
import com.belrebex.xcom2_android.R;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import start.Start;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest
{
    /** Started, with the loading screen gone so no dialog is open, and no calls recorded. */
    static MainActivity start()
    {
        MainActivity a = Start.launch();
        a.hideLoadingScreen();
        Start.settle();
        // Clearing after the settle drops the calls made during launch, so each test sees only its
        // own calls.
        Engine.calls.clear();
        return a;
    }

    /** Settles until the native method was called (dialog callbacks run on an executor thread). */
    static List<String> await(String name)
    {
        // Settles at most ten times while the call is still missing, then once more so work queued
        // after it also runs. If the call never arrives, an empty list comes back.
        for (int i = 0; i < 10 && Engine.calls(name).isEmpty(); i++)
        {
            Start.settle();
        }
        Start.settle();
        return Engine.calls(name);
    }

    static ComponentCheckboxes checks(String[] ids, String... labels)
    {
        ComponentCheckboxes c = new ComponentCheckboxes();
        c.mLabels = labels;
        c.mIDs = ids;
        c.mValues = new boolean[labels.length];
        return c;
    }

    static View item(Component c, int i)
    {
        // The i-th child of the component's gridSwitches container is its i-th labelled item.
        return ((ViewGroup) c.mView.findViewById(R.id.gridSwitches)).getChildAt(i);
    }

    @Test
    public void alertShowsItsPartsAndReportsAPress()
    {
        MainActivity a = start();
        // The overlay and the options dialog are requested first, so the alert is shown over an
        // opened overlay tab.
        a.getFeralOverlay();
        a.getOptionsDialog();
        a.getFeralOverlay();
        Start.settle();
        a.overlay.showTab(1);
        Start.settle();
        assertTrue(a.overlay.visible);

        FeralCommonDialog.ComponentProgressBar bar = new FeralCommonDialog.ComponentProgressBar();
        bar.mTitle = "PT";
        ComponentCheckboxes switches = checks(new String[] {"a", "b"}, "L1", "L2");
        ComponentCheckboxes table = checks(new String[] {"", null}, "X1", "X2");
        FeralCommonDialog.ComponentText text = new FeralCommonDialog.ComponentText();
        text.mValue = "12";
        text.mKeyboardMode = 2;
        FeralCommonDialog.ComponentSpinner spinner = new FeralCommonDialog.ComponentSpinner();
        spinner.mOptions = new String[] {"o1", "o2"};
        spinner.mValue = 1;
        FeralCommonDialog.ComponentSpinner empty = new FeralCommonDialog.ComponentSpinner();
        empty.mOptions = new String[0];
        FeralCommonDialog.ComponentTextMessage message = new FeralCommonDialog.ComponentTextMessage();
        message.mMessage = "MM";
        int id = a.showAlertDialog("T", "M", "S", new String[] {"B1", "", "B3"}, new int[] {1, 2, 3},
            new Component[] {bar, switches, table, text, spinner, empty, message}, 0f);
        assertTrue(id != 0);
        Start.settle();

        // Showing the alert leaves the overlay no longer opened.
        assertFalse(a.overlay.isOverlayOpened());
        // Components appear in order after the title and message, followed by S and the buttons.
        // The empty button label and the spinner without options are absent. Checkbox items with
        // ids are bracketed; the table, whose ids are empty or null, is not.
        assertEquals("[FeralCommonDialog: T | M | PT | <L1> | <L2> | X1 | X2 | 12 | o2 | MM | S | <B1> | <B3>]",
            Start.screen(a).toString());
        item(switches, 1).performClick();
        // The result later reads 123, so the appended x is not kept. Input type 2 here comes from
        // keyboard mode 2.
        text.mEditText.append("3x");
        assertEquals(2, text.mEditText.getInputType());
        ((FeralCommonDialog) BaseDialogFragment.findDialog(id)).buttons[2].performClick();

        // Pressing buttons[2] (B3, id 3) completes the dialog with 3, 3. The values follow
        // component order: null for the bar and the message, booleans for each check group, 123,
        // spinner index 1, and 0 for the empty spinner.
        assertEquals("[nativeDialogComplete(" + id + ", 3, 3, [null, [false, true], [false, false], 123, 1, 0, null])]",
            await("nativeDialogComplete").toString());
        assertEquals("[]", Start.screen(a).toString());
        assertEquals("[nativeSetDialogsOpen(true), nativeSetDialogsOpen(false)]", Engine.calls("nativeSetDialogsOpen").toString());
    }

    @Test
    public void openAlertChangesAndHidesItselfAfterItsDelay()
    {
        MainActivity a = start();
        Component[] parts = {checks(new String[] {"a"}, "L1"), new FeralCommonDialog.ComponentProgressBar(), checks(new String[] {"b"}, "L2")};
        // A delay of 1.5f closes the dialog by itself after 1500 ms.
        int id = a.showAlertDialog("T", "M", null, new String[] {"B1", "B2"}, new int[] {1, 2}, parts, 1.5f);
        long shown = SystemClock.uptimeMillis();
        Start.settle();
        // A null argument keeps the old text, so M stays while the title and S change.
        a.setAlertMessage(id, "T2", null, "S2");
        a.setAlertDialogButton(id, 2, false);
        a.setAlertProgress(id, "P", null, 0.5f, 0);
        // This hides the component at index 2, the second checkbox group. The call on id + 100
        // matches no dialog and changes nothing.
        a.setAlertComponentVisibility(id, 2, 2, false);
        a.setAlertMessage(id + 100, "X", "X", "X");
        Start.settle();

        assertEquals("[FeralCommonDialog: T2 | M | <L1> | P | S2 | <B1> | <B2>]", Start.screen(a).toString());
        assertEquals(50, ((ProgressBar) parts[1].mView.findViewById(R.id.progressBar)).getProgress());
        View b2 = BaseDialogFragment.findDialog(id).buttons[1];
        // Disabling the button with id 2 also dims it to half alpha.
        assertTrue(!b2.isEnabled() && b2.getAlpha() == 0.5f);

        // Runs the looper to one millisecond before the deadline, when the dialog is still up. One
        // more millisecond closes it with 0, 0 and no values.
        ShadowLooper.idleMainLooper(shown + 1499 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertEquals(1, Start.screen(a).size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("[nativeDialogComplete(" + id + ", 0, 0, null)]", await("nativeDialogComplete").toString());
        assertEquals("[]", Start.screen(a).toString());
    }

    @Test
    public void selectableTextClosesAndTrueKeepsTheDialogOpen()
    {
        MainActivity a = start();
        ComponentCheckboxes pick = checks(new String[] {"a", "b"}, "Y1", "Y2");
        // With selection allowed, clicking an item closes the dialog at once, reported as -1 with
        // item index 1.
        pick.mTableItemsAllowSelection = true;
        int id = a.showAlertDialog("T", null, null, null, null, new Component[] {pick}, 0f);
        Start.settle();
        item(pick, 1).performClick();
        assertEquals("[nativeDialogComplete(" + id + ", -1, 1, [[false, true]])]", await("nativeDialogComplete").toString());
        assertEquals("[]", Start.screen(a).toString());

        final int[] pressed = new int[1];
        // The callback returns true on every press, and that keeps the dialog open after OK.
        FeralCommonDialog keep = FeralCommonDialog.createSimpleDialog(a, (d, button, value, values) -> ++pressed[0] > 0, "Body", null, "OK", null);
        Start.settle();
        keep.buttons[0].performClick();
        Start.settle();
        assertEquals(1, pressed[0]);
        assertEquals("[FeralCommonDialog: Body | <OK>]", Start.screen(a).toString());

        a.addDialogFocus(true);
        a.addDialogFocus(false);
        // The focus pair taken while the simple dialog is open adds no report. Only open, close
        // and reopen appear.
        assertEquals("[nativeSetDialogsOpen(true), nativeSetDialogsOpen(false), nativeSetDialogsOpen(true)]", Engine.calls("nativeSetDialogsOpen").toString());
    }
}
