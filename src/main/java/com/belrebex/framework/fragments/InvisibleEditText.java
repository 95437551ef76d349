package com.belrebex.framework.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import b.b.g.g;

// EditText that is invisible.
public class InvisibleEditText extends g
{
    public InvisibleEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // dont draw anything, keep component invisible
    }

    /**
     * Reported as a text editor so an input method can attach although nothing is drawn.
     */
    @Override
    public boolean onCheckIsTextEditor()
    {
        return true;
    }

    // Nothing to handle
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Every touch falls through, so a tap never focuses this view.
        return false;
    }
}
