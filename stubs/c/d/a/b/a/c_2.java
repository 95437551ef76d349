/*
 * Stand-in for the licensing library's licence checker. Not the real library. Its user binds it to
 * the store's licensing service and queues checks (e) in i; once connected, c() runs them against
 * the service, and b() answers a check that cannot reach it.
 */
package c.d.a.b.a;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.Queue;

public class c_2 implements ServiceConnection
{
    public static final SecureRandom j_2 = new SecureRandom();

    /** The policy. */
    public final b_2 d;
    /** The bound service, or null. */
    public LicensingService a;
    public final Context c_4;
    /** Package name and version code of the app being checked. */
    public final String f;
    public final int g;
    /** Checks waiting for the service. */
    public final Queue<e> i = new LinkedList<>();

    private final String publicKey;

    public c_2(Context context, b_2 policy, String publicKey)
    {
        c_4 = context;
        d = policy;
        // The library decodes the key here and throws on a bad one; this stub keeps the text,
        // which is first read when a licensed answer is verified.
        this.publicKey = publicKey;
        f = context.getPackageName();
        int versionCode = 0;
        try
        {
            versionCode = (int) context.getPackageManager().getPackageInfo(f, 0).getLongVersionCode();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Unknown package: version 0
        }
        g = versionCode;
    }

    /** A check that cannot reach the service counts as "retry later". */
    public synchronized void b(e check)
    {
        d.b(LicensingService.RETRY, null);
        if (d.a())
        {
            check.callback.b(LicensingService.RETRY);
        }
        else
        {
            check.callback.a(LicensingService.RETRY);
        }
    }

    /** Runs the queued checks against the service (or, without one, answers them through b()). */
    public synchronized void c()
    {
        e check;
        while ((check = i.poll()) != null)
        {
            if (a == null)
            {
                b(check);
                continue;
            }
            final e pending = check;
            // No timeout is set, unlike the library, which answers a check left unanswered too
            // long as a failed connection.
            a.checkLicense(pending.nonce, pending.packageName, new LicensingService.Listener()
            {
                @Override
                public void verifyLicense(int responseCode, String signedData, String signature)
                {
                    pending.a(publicKey, responseCode, signedData, signature);
                }
            });
        }
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service)
    {
        a = LicensingService.asInterface(service);
        c();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name)
    {
        a = null;
    }
}
