/*
 * Stand-in for the native game engine's side of FeralGameActivity: answers each native method as
 * the engine would and records the call in Engine.
 */
package engine;

import com.belrebex.framework.FeralGameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FeralGameActivity.class)
public class ShadowFeralGameActivity extends ShadowNativeActivity
{
    @Implementation
    protected static void nativePerformNotchCalibration(Object notch)
    {
        Engine.record("nativePerformNotchCalibration", notch == null ? null : notch.getClass().getSimpleName());
    }

    @Implementation
    protected static void nativeLowMemory()
    {
        Engine.record("nativeLowMemory");
    }

    @Implementation
    protected static boolean nativeDialogCompleteCustom(int callbackId, String contents)
    {
        Engine.record("nativeDialogCompleteCustom", callbackId, contents);
        return false;
    }

    /** False lets the dialog close. */
    @Implementation
    protected static boolean nativeDialogComplete(int dialogId, int action, int button, Object[] data)
    {
        Engine.record("nativeDialogComplete", dialogId, action, button, data);
        return false;
    }

    @Implementation
    protected static void nativeStartupComplete(int error, boolean verified, boolean showOptions, boolean driveSyncEnabled)
    {
        Engine.record("nativeStartupComplete", error, verified, showOptions, driveSyncEnabled);
    }

    /** The engine's placeholders are not used by this app's strings, so the text comes back as it is. */
    @Implementation
    protected static String nativeStringReplace(String input)
    {
        return input;
    }

    @Implementation
    protected static boolean nativeGetBuildType()
    {
        return Engine.releaseBuild;
    }

    @Implementation
    protected static boolean nativeSetDialogsOpen(boolean open)
    {
        Engine.record("nativeSetDialogsOpen", open);
        return true;
    }

    @Implementation
    protected static void nativeFeralNetLogin(String user, String password)
    {
        Engine.record("nativeFeralNetLogin", user, password == null ? null : "***");
        Engine.loggedInUser = user;
    }

    @Implementation
    protected static String nativeFeralNetLoginGetUsername()
    {
        return Engine.loggedInUser;
    }

    /** The logout takes effect on the next launch; the stored login is dropped now. */
    @Implementation
    protected static void nativeFeralNetLogout()
    {
        Engine.record("nativeFeralNetLogout");
        Engine.loggedInUser = null;
    }

    @Implementation
    protected static boolean nativeFeralNetAutoLogin()
    {
        Engine.record("nativeFeralNetAutoLogin");
        return Engine.loggedInUser != null;
    }

    @Implementation
    protected static void nativeExternalAudioChanges(boolean tv, boolean bluetooth)
    {
        Engine.record("nativeExternalAudioChanges", tv, bluetooth);
    }

    @Implementation
    protected static void nativeAudiofocusChanges(boolean focus)
    {
        Engine.record("nativeAudiofocusChanges", focus);
    }

    @Implementation
    protected static void nativeSetGoogleDriveEnabled(boolean enable)
    {
        Engine.record("nativeSetGoogleDriveEnabled", enable);
    }

    @Implementation
    protected static void nativeEventKeyboardClosed()
    {
        Engine.record("nativeEventKeyboardClosed");
    }

    @Implementation
    protected static void nativeEventKeyboardCheckVisibility(int left, int top, int right, int bottom)
    {
        Engine.record("nativeEventKeyboardCheckVisibility", left, top, right, bottom);
    }

    @Implementation
    protected static void nativeDownloadURL(String url, String localFile)
    {
        Engine.record("nativeDownloadURL", url, localFile);
    }

    @Implementation
    protected static void nativeSystemUiVisibilityChange(int visibility)
    {
        Engine.record("nativeSystemUiVisibilityChange", visibility);
    }

    @Implementation
    protected static void nativeGooglePlayConnected(String eventGamePlayerId)
    {
        Engine.record("nativeGooglePlayConnected", eventGamePlayerId);
    }

    @Implementation
    protected static void nativeOverlayUpdated(boolean keyboard)
    {
        Engine.record("nativeOverlayUpdated", keyboard);
    }

    @Implementation
    protected static int nativeSetNotchSizeOverride(int sides)
    {
        Engine.record("nativeSetNotchSizeOverride", sides);
        return sides;
    }

    @Implementation
    protected static void nativeTextInputComplete(boolean success, String text)
    {
        Engine.record("nativeTextInputComplete", success, text);
    }

    /** The engine accepts the text as typed and hands it back unchanged. */
    @Implementation
    protected static String nativeTextInputUpdate(String value, String hint, int selectionStart, int selectionEnd, int maxLength)
    {
        Engine.record("nativeTextInputUpdate", value, hint, selectionStart, selectionEnd, maxLength);
        return value;
    }

    @Implementation
    protected static void nativeStartupState(long state, Object activity)
    {
        Engine.record("nativeStartupState", state);
    }

    @Implementation
    protected static void nativeShareContentComplate()
    {
        Engine.record("nativeShareContentComplate");
    }

    @Implementation
    protected static void nativeSendEmailComplete()
    {
        Engine.record("nativeSendEmailComplete");
    }
}
