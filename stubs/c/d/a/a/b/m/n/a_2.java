/*
 * Stand-in for Google Play services' API key: names the API a call belongs to. Not the real
 * library.
 */
package c.d.a.a.b.m.n;

public final class a_2
{
    public final String name;

    public a_2(String name)
    {
        this.name = name;
    }
}
