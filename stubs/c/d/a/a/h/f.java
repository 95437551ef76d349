/*
 * Stand-in for the Google Play services task API (OnSuccessListener): told the result of a
 * successful task.
 */
package c.d.a.a.h;

public interface f<TResult>
{
    void d(TResult result);
}
