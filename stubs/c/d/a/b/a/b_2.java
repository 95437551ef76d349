/*
 * Stand-in for the licensing library's expansion-file policy. Not the real library. It keeps the
 * last response, its validity, the retry window and the retry counts in preferences through the
 * obfuscator, and collects the expansion files' names (i) and URLs (h) a licensed answer lists.
 */
package c.d.a.b.a;

import android.content.Context;

import java.util.Map;
import java.util.Vector;

public class b_2
{
    /** The obfuscated preferences this policy is kept in. */
    public final j g;
    /** Download URLs of the expansion files, in file order. */
    public final Vector<String> h = new Vector<>();
    /** File names of the expansion files, in file order. */
    public final Vector<String> i = new Vector<>();

    private int lastResponse;
    private long validityTimestamp;
    private long retryUntil;
    private long maxRetries;
    private long retryCount;

    public b_2(Context context, a_2 obfuscator)
    {
        g = new j(context.getSharedPreferences("expansion_licence_policy", Context.MODE_PRIVATE), obfuscator);
        lastResponse = (int) parse(g.b("lastResponse", null), LicensingService.RETRY);
        validityTimestamp = parse(g.b("validityTimestamp", null), 0);
        retryUntil = parse(g.b("retryUntil", null), 0);
        maxRetries = parse(g.b("maxRetries", null), 0);
        retryCount = parse(g.b("retryCount", null), 0);
    }

    static long parse(String value, long defaultValue)
    {
        try
        {
            return value == null ? defaultValue : Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /** allowAccess: a licensed answer still valid, or a retry inside its window or retries. */
    public boolean a()
    {
        long now = System.currentTimeMillis();
        if (lastResponse == LicensingService.LICENSED)
        {
            return now <= validityTimestamp;
        }
        // No response time is kept, so a retry is not limited to the minute after the answer, and
        // the count must stay below maxRetries, unlike APKExpansionPolicy, which also allows
        // equal.
        if (lastResponse == LicensingService.RETRY)
        {
            return now <= retryUntil || retryCount < maxRetries;
        }
        return false;
    }

    /**
     * Records a response. extras are the values of a verified licensed answer (VT, GT, GR,
     * FILE_URL_n, FILE_NAME_n), else null. A refusal clears the validity and the retry window.
     */
    public void b(int response, Map<String, String> extras)
    {
        e(response == LicensingService.RETRY ? retryCount + 1 : 0);
        if (response == LicensingService.LICENSED && extras != null)
        {
            f(extras.get("VT"));
            d(extras.get("GT"));
            g(extras.get("GR"));
            h.clear();
            i.clear();
            for (int n = 1; extras.containsKey("FILE_URL_" + n); n++)
            {
                h.add(extras.get("FILE_URL_" + n));
                i.add(extras.get("FILE_NAME_" + n));
            }
        }
        else if (response != LicensingService.RETRY)
        {
            f("0");
            d("0");
            g("0");
        }
        lastResponse = response;
        g.c("lastResponse", Integer.toString(response));
        g.a();
    }

    /** The file name of expansion file n, or null. */
    public String c(int n)
    {
        return n < i.size() ? i.elementAt(n) : null;
    }

    /** Sets the end of the retry window (ms since the epoch). */
    public void d(String value)
    {
        retryUntil = parse(value, 0);
        g.c("retryUntil", Long.toString(retryUntil));
    }

    /** Sets the number of retries made. */
    public void e(long value)
    {
        retryCount = value;
        g.c("retryCount", Long.toString(value));
    }

    /** Sets the end of the licensed answer's validity (ms since the epoch). */
    public void f(String value)
    {
        // A missing or unreadable VT gives 0 here, so a licensed answer expires at once, unlike
        // the library, which then keeps it for one minute.
        validityTimestamp = parse(value, 0);
        g.c("validityTimestamp", Long.toString(validityTimestamp));
    }

    /** Sets the number of retries allowed. */
    public void g(String value)
    {
        maxRetries = parse(value, 0);
        g.c("maxRetries", Long.toString(maxRetries));
    }
}
