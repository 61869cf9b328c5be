/*
 * Checks a purchase's data against its Base64 signature with SHA256withRSA, using an RSA public
 * key held as Base64 X.509 text.
 */
package mic.app.gastosdiarios.huawei;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class IapSignature {

    private static final String TAG = "IAP_SIGNATURE";

    // The store's public key (Base64, X.509) is not part of these sources: without it no purchase verifies.
    private static final String PUBLIC_KEY = "";

    /**
     * Returns false when the key, the content or the signature is empty, and on any exception.
     * This includes malformed Base64 or a key that does not parse; the exception is logged.
     */
    public static boolean check(String content, String sign) {
        if (TextUtils.isEmpty(PUBLIC_KEY) || TextUtils.isEmpty(content) || TextUtils.isEmpty(sign)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA256WithRSA");
            signature.initVerify(key);
            // The signature covers the UTF-8 bytes of content, so the exact string as received has
            // to be passed.
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "check(): " + e.getMessage());
            return false;
        }
    }
}
