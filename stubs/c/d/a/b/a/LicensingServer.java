/*
 * Stand-in for the app store's licensing service (its server side). Not the real service: it
 * ALWAYS answers NOT_LICENSED (561), with no signed data, for every check. It answers directly,
 * on the caller's thread, before checkLicense returns.
 *
 * Under Robolectric the start and the tests hand it to every bindService:
 *   Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
 *       new ComponentName("c.d.a.b.a", LicensingServer.class.getName()), new LicensingServer());
 */
package c.d.a.b.a;

import android.os.Binder;
import android.os.IBinder;

public class LicensingServer extends Binder implements LicensingService
{
    public LicensingServer()
    {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public void checkLicense(long nonce, String packageName, Listener listener)
    {
        listener.verifyLicense(NOT_LICENSED, null, null);
    }

    @Override
    public IBinder asBinder()
    {
        return this;
    }
}
