/*
 * Stand-in for the Google Play services task API (OnFailureListener): told the exception of a
 * failed task.
 */
package c.d.a.a.h;

public interface e
{
    void c(Exception exception);
}
