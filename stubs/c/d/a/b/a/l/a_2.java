/*
 * Stand-in for the licensing library's Base64 decoder. Not the real library, and NOT a decoder:
 * a() hands back its input's bytes unchanged; nothing is ever decoded.
 */
package c.d.a.b.a.l;

public class a_2
{
    /** Returns the bytes of the text as they are (no decoding). Null input throws b_2. */
    public static byte[] a(String s) throws b_2
    {
        if (s == null)
        {
            throw new b_2("nothing to read");
        }
        return s.getBytes();
    }
}
