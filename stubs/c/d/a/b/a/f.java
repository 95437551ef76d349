/*
 * Stand-in for the licensing library's device limiter that sets no limit on the number of devices.
 * Not the real library. It is asked only after a licensed answer was verified.
 */
package c.d.a.b.a;

public class f
{
    /** The response for this user on this device: no limit, so the verified answer stands. */
    public int a(String userId)
    {
        return LicensingService.LICENSED;
    }
}
