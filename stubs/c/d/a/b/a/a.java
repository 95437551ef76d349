/*
 * Stand-in for the licensing library's value obfuscator. Not the real library and not a cipher: a
 * reversible mixing of the text with a digest of the salt, package name and device id, written as
 * hex. A value made for another key, package or device does not read back (b() throws k).
 */
package c.d.a.b.a;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class a
{
    private static final String HEADER = "c.d.a.b.a|";
    private final byte[] mix;

    public a(byte[] salt, String packageName, String deviceId)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update((packageName + "|" + deviceId).getBytes(StandardCharsets.UTF_8));
            mix = digest.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void apply(byte[] data)
    {
        for (int n = 0; n < data.length; n++)
        {
            data[n] ^= mix[n % mix.length] + n / mix.length;
        }
    }

    /** Obfuscates a value stored under key. */
    public String a(String original, String key)
    {
        if (original == null)
        {
            return null;
        }
        byte[] data = (HEADER + key + "|" + original).getBytes(StandardCharsets.UTF_8);
        apply(data);
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data)
        {
            hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return hex.toString();
    }

    /** Reads back a value a() made for the same key, salt, package and device. */
    public String b(String obfuscated, String key) throws k
    {
        if (obfuscated == null)
        {
            return null;
        }
        if (obfuscated.length() % 2 != 0)
        {
            throw new k("damaged value");
        }
        byte[] data = new byte[obfuscated.length() / 2];
        for (int n = 0; n < data.length; n++)
        {
            int high = Character.digit(obfuscated.charAt(2 * n), 16);
            int low = Character.digit(obfuscated.charAt(2 * n + 1), 16);
            if (high < 0 || low < 0)
            {
                throw new k("damaged value");
            }
            data[n] = (byte) (high << 4 | low);
        }
        apply(data);
        String text = new String(data, StandardCharsets.UTF_8);
        String prefix = HEADER + key + "|";
        if (!text.startsWith(prefix))
        {
            throw new k("value made for another key, package or device");
        }
        return text.substring(prefix.length());
    }
}
