/*
 * Full-screen calibration dialog where the user drags a vertical line across calibrationView to
 * mark the notch, then confirms or cancels. Touches that no child view handles reach the dialog's
 * onTouchEvent, which clamps the x position into notchOffset and moves the line; onCreateView
 * first centres it. OK turns notchOffset into a signed, clamped size and passes it to
 * FeralGameActivity.nativeSetNotchSizeOverride, Cancel passes 0, and both calls are made only when
 * host is set. Either button then dismisses the dialog.
 */
package app.overlay.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.fragments.FeralNotchCalibrationView;
import com.belrebex.xcom2_android.R;

public class NotchCalibrationDialog extends BaseDialogFragment
    implements View.OnClickListener
{
    public CalibrationHost host;
    public FeralNotchCalibrationView calibrationView;
    public Button okButton;
    public Button cancelButton;

    /**
     * Line position in pixels from the left edge of calibrationView, kept between 0 and its width.
     */
    public int notchOffset;

    public interface CalibrationHost
    {
    }

    @Override
    public void onClick(View view)
    {
        int result = 0;

        if (view == okButton)
        {
            if (null != host)
            {
                int notchSide = notchOffset;

                // If we're rotated against expected we'll need to cheat
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                // The sign picks the side. With a width of 1000 and no 270 rotation, a line at 100
                // gives +100 and a line at 800 gives 800 - 1000 = -200; under ROTATION_270 the
                // signs flip, giving -100 and +200.
                if (display.getRotation() == Surface.ROTATION_270)
                {
                    notchSide = notchOffset < (calibrationView.getWidth() - notchOffset)
                        ? -notchOffset
                        : calibrationView.getWidth() - notchOffset;
                }
                else
                if (notchOffset >= (calibrationView.getWidth() - notchOffset))
                {
                    notchSide = notchOffset - calibrationView.getWidth();
                }

                // Clamps to plus or minus width / 4, so with a width of 1000 a value of -300
                // becomes -250.
                result = Math.min(calibrationView.getWidth() / 4, notchSide);
                result = Math.max(-calibrationView.getWidth() / 4, result);

                FeralGameActivity.nativeSetNotchSizeOverride(result);
            }
        }
        else if (view == cancelButton)
        {
            if (null != host)
            {
                FeralGameActivity.nativeSetNotchSizeOverride(0);
            }
        }

        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(getActivity(), R.style.feralSplashTheme)
        {
            @Override
            public boolean onTouchEvent(MotionEvent event)
            {
                // Dialog.onTouchEvent receives only touches that no view handled. x is clamped, so
                // dragging past either edge pins the line at 0 or at the width.
                notchOffset = Math.min(calibrationView.getWidth(), Math.max(0, (int)event.getX()));
                calibrationView.lineX = notchOffset;
                calibrationView.postInvalidate();
                return true;
            }
        };
        Window window = dialog.getWindow();
        if ( window != null )
        {
            window.getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
            window.setType( WindowManager.LayoutParams.TYPE_APPLICATION_PANEL );
            window.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.feral_notch_calibration, null);

        RelativeLayout buttonBar = view.findViewById(R.id.ButtonBar);
        buttonBar.setBackgroundColor(Color.BLACK);

        // Make sense of views, etc
        calibrationView = view.findViewById(R.id.CalibrationView);
        okButton = view.findViewById(R.id.OKButton);
        cancelButton = view.findViewById(R.id.CancelButton);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Posted so it runs after the view is attached and laid out, when getWidth reports the
        // real width; the line starts centred.
        calibrationView.post(new Runnable()
        {
            @Override
            public void run()
            {
                notchOffset = calibrationView.getWidth() / 2;
                calibrationView.lineX = notchOffset;
                calibrationView.postInvalidate();
            }
        });

        return view;
    }
}
