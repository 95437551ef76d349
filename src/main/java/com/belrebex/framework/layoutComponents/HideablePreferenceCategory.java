/*
 * Reads one boolean XML attribute into a public field when the category is inflated. The class
 * never acts on the flag itself; the screen code holding the category does.
 */
package com.belrebex.framework.layoutComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import com.belrebex.xcom2_android.R;

/**
 * A category that the settings screen removes when the XML sets app:hidden="true".
 */
public class HideablePreferenceCategory extends PreferenceCategory
{
	public boolean hidden;

	public HideablePreferenceCategory(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HideablePreferenceCategory);
		// A missing attribute leaves the category shown.
		hidden = a.getBoolean(R.styleable.HideablePreferenceCategory_hidden, false);
		a.recycle();
	}
}
