/*
 * Stand-in for Google Play services' remote call: does the work against a client and completes the
 * task source. Not the real library.
 */
package c.d.a.a.b.m.n;

import c.d.a.a.h.i;

public interface m<A, T>
{
    void a(A client, i<T> source);
}
