/*
 * Turns the game's amplitude requests into vibrator effects on one Timer thread. vibrate feeds
 * samples to a repeating AmplitudeTask, which averages them into one effect per vibrationPeriod.
 * vibratePattern swaps in a one-shot WaveformTask. stopVibrate schedules a CancelTask and drops
 * the timer, so the next call builds a new one. All of it goes through the static instance, which
 * the constructor keeps only when the device has a vibrator.
 */
package com.belrebex.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.Keep;

import java.util.Timer;
import java.util.TimerTask;

public class FeralVibration
{
    /**
     * Amplitude support is fixed when the task is built, so changing forceNoAmplitude later only
     * affects tasks created afterwards.
     */
    public static abstract class VibrationTask extends TimerTask
    {
        public boolean amplitudeSupported;
        public Vibrator vibrator;
        public AudioAttributes attributes;

        public VibrationTask(Vibrator v, AudioAttributes a)
        {
            vibrator = v;
            amplitudeSupported = vibrator.hasAmplitudeControl()&&!forceNoAmplitude;
            attributes = a;
        }
    }

    public static class CancelTask extends VibrationTask
    {
        public Timer timer;

        public CancelTask(Vibrator v, Timer timer)
        {
            super(v, null);
            this.timer = timer;
        }

        @Override
        public void run()
        {
            // Cancelling from its own thread ends every task still on this timer, and then the
            // motor is stopped.
            timer.cancel();
            vibrator.cancel();
        }
    }

    public static class WaveformTask extends VibrationTask
    {
        public int[] amplitudes;
        public long[] timings;

        public WaveformTask(Vibrator v, AudioAttributes a, int[] amplitudes, long[] timings)
        {
            super(v,a);
            // Without amplitude support both arrays stay null, so run does nothing and the pattern
            // is dropped.
            if(amplitudeSupported)
            {
                this.amplitudes = amplitudes;
                this.timings = timings;
            }
        }

        @Override
        public void run()
        {
            if(amplitudes != null)
            {
                // Each segment lasts its timing at its amplitude; -1 means no repeat.
                vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1), attributes);
                amplitudes = null;
                timings = null;
            }
        }
    }

    /**
     * Samples are kept under lock because vibrate adds them on the caller's thread while run reads
     * them on the timer thread.
     */
    public static class AmplitudeTask extends VibrationTask
    {
        public int sum;
        public int count;
        public int last;
        public final Object lock = new Object();

        public AmplitudeTask(Vibrator v, AudioAttributes a)
        {
            super(v,a);
        }

        public void addSample(int amplitude)
        {
            synchronized (lock)
            {
                sum += amplitude;
                count += 1;
            }
        }

        @Override
        public boolean cancel()
        {
            synchronized (lock)
            {
                sum = 0;
                count = 0;
            }
            return super.cancel();
        }

        @Override
        public void run()
        {
            int amplitude = -1;

            synchronized (lock)
            {
                if (count > 0)
                {
                    // Float division, then truncation: samples 100 and 101 give 100.
                    amplitude = (int)((float)sum/count);
                    sum = 0;
                    count = 0;
                }
            }

            // -1 means no samples arrived this period, so the current effect plays out. Each effect
            // lasts one period, so an unchanged level is issued again; 0 following 0 does nothing.
            if (amplitude >= 0)
            {
                if (amplitude > 0 || last > 0)
                {
                    VibrationEffect effect=null;
                    // Averages of 64 or less build no effect and cancel the vibrator, so they act
                    // as silence. For example, 50 after 200 stops the motor.
                    if (amplitude > 64)
                    {
                        // 255 skips the duty-cycle path and plays one constant segment for the
                        // whole period.
                        if(!amplitudeSupported && amplitude != 255)
                        {
                            // Without amplitude control, express strength as the share of the period spent vibrating
                            int onTime= (int)(vibrationPeriod *(amplitude/255.0f));
                            int offTime=vibrationPeriod-onTime;
                            // With period 100 and amplitude 128, onTime is 50 and offTime is 50,
                            // and the delay falls between 0 and 37. The three segments always add
                            // up to one period.
                            int startDelay=(int)Math.floor(Math.random() * offTime * 0.75);
                            effect = VibrationEffect.createWaveform(new long[] {startDelay, onTime, offTime-startDelay}, -1);
                        }
                        else
                        {
                            effect = VibrationEffect.createWaveform(new long[] {vibrationPeriod}, new int[] {amplitude}, -1);
                        }
                    }
                    if (effect != null)
                    {
                        vibrator.vibrate(effect, attributes);
                    } else
                    {
                        vibrator.cancel();
                    }
                }
                // Records the level issued, so a 0 that follows a nonzero level still cancels
                // once.
                last = amplitude;
            }
        }
    }

    public Vibrator vibrator;
    public AudioAttributes audioAttributes;
    /**
     * Milliseconds, used as both the repeat interval and each effect's length. A change takes
     * effect at once for effect length, but for the repeat rate only in tasks scheduled
     * afterwards.
     */
    public static int vibrationPeriod = 100;
    /**
     * Defaults to true, so the duty-cycle path is used until the game turns this off.
     */
    public static boolean forceNoAmplitude = true;
    public Timer timer;
    public VibrationTask task;
    /**
     * vibrate, vibratePattern and stopVibrate do nothing while this is null.
     */
    public static FeralVibration instance;

    @Keep
    public static boolean isSupported()
    {
        return instance != null && instance.vibrator.hasVibrator();
    }

    @SuppressLint("NewApi")
    @Keep
    public static boolean isAmplitudeSupported()
    {
        // Reports hardware capability only and ignores forceNoAmplitude.
        return isSupported() && instance.vibrator.hasAmplitudeControl();
    }

    @Keep
    public static void setForceNoAmplitude(boolean force)
    {
        forceNoAmplitude = force;
    }

    @Keep
    public static void setVibrationPeriod(int period)
    {
        // Zero and negative periods are ignored.
        if (period > 0)
        {
            vibrationPeriod = period;
        }
    }

    @Keep
    public static void vibrate(int amplitude)
    {
        if (instance != null)
        {
            if (instance.timer == null)
            {
                instance.timer = new Timer("FeralVibration");
            }
            // Any other task type is replaced. The first sample is queued before the task is
            // scheduled with delay 0, so it plays at once.
            if (instance.task == null || instance.task.getClass() != AmplitudeTask.class)
            {
                AmplitudeTask task = new AmplitudeTask(instance.vibrator, instance.audioAttributes);
                if (instance.task != null)
                {
                    instance.task.cancel();
                }
                // Drops cancelled tasks from the timer queue.
                instance.timer.purge();
                task.addSample(amplitude);
                instance.task = task;
                instance.timer.schedule(task, 0, vibrationPeriod);
            } else
            {
                // The running task picks the sample up on its next period
                ((AmplitudeTask) instance.task).addSample(amplitude);
            }
        }
    }

    @Keep
    public static void vibratePattern(int[] amplitudes, long[] timings)
    {
        if (instance != null)
        {
            if (instance.timer == null)
            {
                instance.timer = new Timer("FeralVibration");
            }
            if (instance.task != null)
            {
                instance.task.cancel();
                instance.timer.purge();
            }
            WaveformTask task = new WaveformTask(instance.vibrator, instance.audioAttributes, amplitudes, timings);
            instance.task = task;
            instance.timer.schedule(task, 0);
        }
    }

    @Keep
    public static void stopVibrate()
    {
        if (instance != null)
        {
            if (instance.timer != null)
            {
                instance.timer.schedule(new CancelTask(instance.vibrator, instance.timer), 0);
                // The old timer is cancelled by CancelTask, so clearing these makes the next call
                // create a new Timer.
                instance.timer = null;
                instance.task = null;
            }
        }
    }

    public FeralVibration(Activity parent)
    {
        super();
        instance = this;
        vibrator = (Vibrator) parent.getSystemService(Context.VIBRATOR_SERVICE);
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        builder.setUsage(AudioAttributes.USAGE_GAME);
        audioAttributes = builder.build();
        // isSupported reads instance, which is why instance is assigned first and then cleared
        // when the device has no vibrator.
        if (!isSupported())
        {
            instance = null;
        }
    }
}
