/*
 * Stand-in for the Google Play services task API (OnCompleteListener): told once a task finishes.
 */
package c.d.a.a.h;

public interface d_2<TResult>
{
    void a(h<TResult> task);
}
