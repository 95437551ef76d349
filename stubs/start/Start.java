/*
 * The start command: runs MainActivity under Robolectric as a user starts the app, with the
 * stand-ins of stubs/ (engine, sign-in, licensing, drive). It hands the licensing service
 * stand-in's binder to every bindService, creates, starts, resumes and attaches the activity,
 * lets the engine stand-in call onStartupDialog as the native game does after launch, runs the
 * main looper, then prints the dialogs on screen and the native calls the app made.
 */
package start;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.overlay.ui.SettingsTabsFragment;

import com.belrebex.xcom2_android.MainActivity;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start
{
    public static final PrintStream out = System.out;

    public static void main(String[] args)
    {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
        {
            out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the app and lets the engine ask for the startup chain, then shows what is on screen. */
    @Test
    public void start() throws Exception
    {
        MainActivity activity = launch();
        out.println("== Startup: loading screen " + (activity.loadingScreen != null && activity.loadingScreen.isAdded() ? "shown" : "not shown"));
        // The engine starts the startup chain once its own first frame is up.
        activity.onStartupDialog(false, true, false, true, true);
        settle();
        out.println("== Overlay menu:");
        for (Integer tab : new ArrayList<>(activity.overlay.tabs.keySet()))
        {
            out.println("  tab " + tab + ": " + activity.getString(activity.overlay.getTab(tab).titleResId));
        }
        for (SettingsTabsFragment.SettingsEntry entry : activity.getOptionsDialog().entries)
        {
            out.println("    " + (entry.isGroup ? "group " : "entry ") + activity.getString(entry.titleRes));
        }
        printScreen(activity);
        printCalls();
    }

    /**
     * A fresh install with no account signed in: hands in the licensing stand-in, then creates,
     * starts, resumes and attaches MainActivity.
     */
    public static MainActivity launch()
    {
        c.d.a.a.a.e.d.d.q.b(null).a();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("c.d.a.b.a", c.d.a.b.a.LicensingServer.class.getName()), new c.d.a.b.a.LicensingServer());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Runs the main looper and waits for the background executors until nothing is left to do. */
    public static void settle() throws RuntimeException
    {
        for (int i = 0; i < 50; i++)
        {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each dialog on screen, top last: its fragment's class (or "AlertDialog") and its texts. */
    public static List<String> screen(Activity activity)
    {
        List<String> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog.isShowing())
            {
                String owner = dialog.getClass().getSimpleName();
                for (Fragment fragment : activity.getFragmentManager().getFragments())
                {
                    if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() == dialog)
                    {
                        owner = fragment.getClass().getSimpleName();
                    }
                }
                List<String> texts = new ArrayList<>();
                collectTexts(dialog.getWindow().getDecorView(), texts);
                shown.add(owner + ": " + String.join(" | ", texts));
            }
        }
        return shown;
    }

    public static void printScreen(Activity activity)
    {
        out.println("== Dialogs on screen:");
        for (String dialog : screen(activity))
        {
            out.println("  [" + dialog + "]");
        }
    }

    public static void printCalls()
    {
        out.println("== Native calls:");
        synchronized (Engine.calls)
        {
            for (String call : Engine.calls)
            {
                out.println("  " + call);
            }
        }
    }

    static void collectTexts(View view, List<String> texts)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView)
        {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
            {
                texts.add(view instanceof Button ? "<" + text + ">" : text.toString());
            }
        }
        else if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
