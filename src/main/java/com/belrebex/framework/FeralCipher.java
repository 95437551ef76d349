/*
 * Has no behaviour; its one field ties each instance to the activity that created it, fixed at
 * construction.
 */
package com.belrebex.framework;

/**
 * Created lazily by FeralGameActivity.getCipher(), which is how the engine reaches it. It only
 * keeps the activity it belongs to.
 */
public class FeralCipher
{
	public final FeralGameActivity activity;

	public FeralCipher(FeralGameActivity activity)
	{
		this.activity = activity;
	}
}
