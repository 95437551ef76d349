/*
 * Stand-in for appcompat's AppCompatEditText (b.b.g.g), the base of InvisibleEditText. Not the
 * real library: a plain EditText.
 */
package b.b.g;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class g extends EditText
{
    public g(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
