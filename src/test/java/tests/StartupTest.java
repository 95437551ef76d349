/*
 * Checks that a refused licence stops startup: the last shown element carries the unlicensed
 * message, and the engine never gets a completion.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrebex.xcom2_android.MainActivity;
import com.belrebex.xcom2_android.R;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Start;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
    @Test
    public void startupStopsAtTheRefusedLicenceCheck()
    {
        MainActivity activity = Start.launch();
        activity.onStartupDialog(false, true, false, true, true);
        Start.settle();

        List<String> screen = Start.screen(activity);
        String refusal = activity.getString(R.string.state_failed_unlicensed);
        // The whole screen list is the failure message, so a failed assertion shows everything on
        // screen.
        assertTrue(screen.toString(), screen.get(screen.size() - 1).contains(refusal));
        assertEquals(0, Engine.calls("nativeStartupComplete").size());
    }
}
