/*
 * Wraps the stock preference row in a vertical layout with a 100-step SeekBar and keeps the float
 * in a public field. Bar and field are synced both ways: binding pushes the field into the bar,
 * and a user drag pushes the bar into the field once the listener accepts it.
 */
package com.belrebex.framework.layoutComponents;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A 0.0 to 1.0 value shown as a SeekBar under the title; the bar's steps 0..100 map to
 * value * 100. Moves made by the user go to the change listener as a Float. Nothing is
 * persisted: the value lives in the engine and is set back through setValue.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener
{
	public static final int STEPS = 100;
	public float value;

	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setValue(float value)
	{
		// Out-of-range input is clamped, so 1.7 becomes 1.0 and -0.2 becomes 0.0. notifyChanged
		// then rebinds the row.
		this.value = Math.max(0.0f, Math.min(1.0f, value));
		notifyChanged();
	}

	/**
	 * The usual title and summary, with the bar as the second child.
	 */
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.onCreateView(parent));
		SeekBar bar = new SeekBar(getContext());
		bar.setMax(STEPS);
		layout.addView(bar);
		return layout;
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		// Index 1 depends on onCreateView adding the bar after the stock row.
		SeekBar bar = (SeekBar) ((ViewGroup) view).getChildAt(1);
		// The listener is detached so the programmatic setProgress below does not call back into
		// this class.
		bar.setOnSeekBarChangeListener(null);
		// For example, a value of 0.456 rounds to step 46.
		bar.setProgress(Math.round(value * STEPS));
		bar.setEnabled(isEnabled());
		bar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		if (fromUser)
		{
			// Step 37 becomes 0.37.
			float newValue = (float) progress / STEPS;
			if (callChangeListener(newValue))
			{
				value = newValue;
			}
			else
			{
				// On rejection the bar snaps back to the kept value. That call is not from the
				// user, so it does not recurse.
				bar.setProgress(Math.round(value * STEPS));
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar)
	{
	}
}
