/*
 * Stand-in for the licensing library's obfuscator used by the expansion-file policy (b_2). Not the
 * real library: the same scheme as a, keyed by its own salt, package name and device id.
 */
package c.d.a.b.a;

public class a_2 extends a
{
    public a_2(byte[] salt, String packageName, String deviceId)
    {
        super(salt, packageName, deviceId);
    }
}
