/*
 * Stand-in for Google Play services' queued call: a task call, the manager generation it was queued
 * in and the client it runs against. Not the real library.
 */
package c.d.a.a.b.m.n;

public class y<A>
{
    public final k0<A, ?> a;
    public final int b;
    public final A c;

    public y(k0<A, ?> call, int generation, A client)
    {
        a = call;
        b = generation;
        c = client;
    }
}
