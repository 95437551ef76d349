/*
 * Draws a calibration screen: a black fill, a yellow vertical line at x = lineX across the full
 * height, and a centred message from R.string.Startup_OverrideNotchSize starting at the vertical
 * midpoint. lineX is a public field read only in onDraw, so a caller that changes it must
 * invalidate the view for the line to move.
 */
package com.belrebex.framework.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.belrebex.xcom2_android.R;

public class FeralNotchCalibrationView extends View {

    public Paint linePaint;
    public Paint backgroundPaint;
    public TextPaint textPaint;

    public int lineX = 0;

    public FeralNotchCalibrationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        linePaint = new Paint();
        linePaint.setColor(Color.YELLOW);
        linePaint.setStrokeWidth(4.0f);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40.0f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        canvas.drawLine(lineX, 0, lineX, getHeight(), linePaint);

        StaticLayout textLayout = new StaticLayout(getResources().getString(R.string.Startup_OverrideNotchSize), textPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        // The text is wrapped to the full view width; save and restore keep the half-height
        // translation from affecting later drawing on this canvas.
        canvas.save();
        canvas.translate(0, getHeight() / 2 );

        textLayout.draw(canvas);
        canvas.restore();
    }
}
