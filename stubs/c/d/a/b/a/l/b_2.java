/*
 * Stand-in for the licensing library's decoder exception. Not the real library.
 */
package c.d.a.b.a.l;

public class b_2 extends Exception
{
    public b_2(String message)
    {
        super(message);
    }
}
