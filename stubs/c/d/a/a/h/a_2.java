/*
 * Stand-in for the Google Play services task API (Continuation): builds a result from a finished
 * task.
 */
package c.d.a.a.h;

public interface a_2<TResult, TContinuationResult>
{
    TContinuationResult a(h<TResult> task) throws Exception;
}
