/*
 * Stand-in for Google Play games (Player). Not the real library.
 */
package c.d.a.a.e;

public class d_2
{
    public final String id;

    public d_2(String id)
    {
        this.id = id;
    }

    /** The player id. */
    public String b()
    {
        return id;
    }
}
