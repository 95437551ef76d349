/*
 * Builds a numeric text preference from one flag read at inflation, which sets both its keyboard
 * and its input filter. Closing the dialog parses the text, clamps it and offers the number to the
 * change listener before storing it.
 */
package com.belrebex.framework.layoutComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import com.belrebex.framework.Utilities;
import com.belrebex.xcom2_android.R;

/**
 * A text preference for whole numbers. Only digits can be typed, and a leading '-' too when the
 * XML sets app:allowNegative="true". A confirmed edit is reported to the change listener as an
 * Integer; text that is no number (empty, too long) is dropped.
 */
public class NumberEditPreference extends EditTextPreference
{
	public boolean allowNegative;

	public NumberEditPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberEditPreference);
		allowNegative = a.getBoolean(R.styleable.NumberEditPreference_allowNegative, false);
		a.recycle();

		// The keyboard and the filter get the same type, so both follow allowNegative.
		int inputType = InputType.TYPE_CLASS_NUMBER | (allowNegative ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0);
		getEditText().setInputType(inputType);
		getEditText().setFilters(new InputFilter[] {new Utilities.KeyboardInputFilter(inputType)});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
			int value;
			try
			{
				// Text such as "99999999999" overflows int and throws, just like empty text, so
				// the stored text stays as it was.
				value = Integer.parseInt(getEditText().getText().toString().trim());
			}
			catch (NumberFormatException e)
			{
				return;
			}
			// For example, -5 is stored as 0 when negatives are off.
			if (!allowNegative && value < 0)
			{
				value = 0;
			}
			if (callChangeListener(value))
			{
				// The reparsed number is stored, so " 007" becomes "7". A listener that returns
				// false leaves the old text in place.
				setText(Integer.toString(value));
			}
		}
	}
}
