/*
 * Stand-in for the licensing library's response validator: one pending check, and what is done
 * with the service's answer. Not the real library. A licensed answer counts only once its
 * signature verifies with the public key; every other answer is recorded as it is, and access
 * follows the policy (b_2.a()).
 */
package c.d.a.b.a;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

public class e
{
    public final b_2 policy;
    public final f limiter;
    public final d_2 callback;
    public final int nonce;
    public final String packageName;
    public final int versionCode;

    public e(b_2 policy, f limiter, d_2 callback, int nonce, String packageName, int versionCode)
    {
        this.policy = policy;
        this.limiter = limiter;
        this.callback = callback;
        this.nonce = nonce;
        this.packageName = packageName;
        this.versionCode = versionCode;
    }

    /**
     * Verifies a licensed answer (see LicensingService.Listener) and returns its named values.
     * A key that cannot be read throws InvalidKeySpecException (or l.b_2); a bad signature, or an
     * answer to another check, throws SignatureException.
     */
    public static Map<String, String> a(String publicKey, int responseCode, String signedData, String signature, int nonce, String packageName, int versionCode) throws GeneralSecurityException, c.d.a.b.a.l.b_2
    {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(c.d.a.b.a.l.a_2.a(publicKey)));
        if (signedData == null || signature == null)
        {
            throw new SignatureException("unsigned answer");
        }
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(key);
        verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(c.d.a.b.a.l.a_2.a(signature)))
        {
            throw new SignatureException("signature does not match");
        }
        String[] fields = signedData.split("\\|", 5);
        if (fields.length < 4 || !fields[0].equals(Integer.toString(responseCode)) || !fields[1].equals(Integer.toString(nonce))
                || !fields[2].equals(packageName) || !fields[3].equals(Integer.toString(versionCode)))
        {
            throw new SignatureException("answer to another check");
        }
        Map<String, String> values = new HashMap<>();
        if (fields.length == 5)
        {
            for (String pair : fields[4].split("&"))
            {
                int split = pair.indexOf('=');
                if (split > 0)
                {
                    values.put(pair.substring(0, split), pair.substring(split + 1));
                }
            }
        }
        return values;
    }

    /** Handles the service's answer to this check and tells the callback. */
    public void a(String publicKey, int responseCode, String signedData, String signature)
    {
        Map<String, String> values = null;
        // The licensing library also verifies the signature of unlicensed and old-key answers;
        // here only a licensed answer is verified, and every other code goes to the policy
        // unchecked.
        if (responseCode == LicensingService.LICENSED)
        {
            try
            {
                values = a(publicKey, responseCode, signedData, signature, nonce, packageName, versionCode);
                responseCode = limiter.a(values.get("UID"));
            }
            catch (InvalidKeySpecException | c.d.a.b.a.l.b_2 ex)
            {
                callback.c(d.ERROR_INVALID_PUBLIC_KEY);
                return;
            }
            catch (GeneralSecurityException ex)
            {
                // The library answers a bad signature with dontAllow directly, without asking the
                // policy; here NOT_LICENSED is recorded in the policy, which then decides.
                responseCode = LicensingService.NOT_LICENSED;
                values = null;
            }
        }
        policy.b(responseCode, values);
        if (policy.a())
        {
            callback.b(responseCode);
        }
        else
        {
            callback.a(responseCode);
        }
    }
}
