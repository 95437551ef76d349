/*
 * Stand-in for the licensing library's check callback. Not the real library.
 */
package c.d.a.b.a;

public interface d
{
    /** Error code: the public key could not be read. (6 is a missing permission to bind.) */
    int ERROR_INVALID_PUBLIC_KEY = 5;

    /** dontAllow: the check refused access (responseCode says why). */
    void a(int responseCode);

    /** allow: the check granted access. */
    void b(int responseCode);

    /** applicationError: the check could not be made (errorCode, e.g. ERROR_INVALID_PUBLIC_KEY). */
    void c(int errorCode);
}
