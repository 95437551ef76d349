/*
 * Stand-in for the app store's licensing service interface, as the checkers (c_2 and the
 * project's app.sync.GameServices) speak to it through the bound binder. Not the real library:
 * a small local-Binder interface of this project's own. LicensingServer is its server side.
 */
package c.d.a.b.a;

import android.os.IBinder;
import android.os.IInterface;

public interface LicensingService extends IInterface
{
    String DESCRIPTOR = "c.d.a.b.a.LicensingService";

    /** Response codes: licensed, retry later; every other value is a refusal. */
    int LICENSED = 21047;
    int RETRY = 2584;
    int NOT_LICENSED = 561;

    /**
     * The service's answer. signedData of a licensed answer reads
     * "responseCode|nonce|packageName|versionCode|UID=user&VT=..&GT=..&GR=..&FILE_URL_1=..&FILE_NAME_1=..",
     * and signature is its SHA1withRSA signature; both may be null for other answers.
     */
    interface Listener
    {
        void verifyLicense(int responseCode, String signedData, String signature);
    }

    /** Asks whether packageName is licensed to this user; the answer goes to listener. */
    void checkLicense(long nonce, String packageName, Listener listener);

    /** The service behind binder, or null when the binder is not a local LicensingService. */
    static LicensingService asInterface(IBinder binder)
    {
        if (binder == null)
        {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        // A remote binder gives null here, unlike an AIDL-generated asInterface, which wraps such
        // a binder in a proxy.
        return local instanceof LicensingService ? (LicensingService) local : null;
    }
}
