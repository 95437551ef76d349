/*
 * Stand-in for the licensing library's obfuscator exception: a stored value could not be read back
 * (made for another key, package or device, or damaged). Not the real library.
 */
package c.d.a.b.a;

public class k extends Exception
{
    public k(String message)
    {
        super(message);
    }
}
