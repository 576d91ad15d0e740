package zenrorel.playhangman;

import android.util.Log;

import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Decryptor is decrypting data with the RSA algorithm
 */
public class RsaDecryptor {

    private final static String LOG_TAG;

    // Setting the new cryptography provider
    static {
        // Registers the provider with top priority, once per class load, so the "SC" lookup below
        // can find it.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        LOG_TAG = RsaDecryptor.class.getSimpleName();
    }

    /**
     * Decrypt the data from a byte array via RSA
     *
     * @param rsaKey - Key used for decryption
     * @param data   - Byte array to be decrypted
     * @return the decrypted bytes
     */
    public static byte[] decryptRsa(Key rsaKey, byte[] data) {
        try {
            // Define the cryptography provider and the padding
            final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding", "SC");

            // Activate the decryption cipher with the given key
            cipher.init(Cipher.DECRYPT_MODE, rsaKey);

            // Decrypt the byte array
            return cipher.doFinal(data);

        } catch (final Exception e) {
            Log.e(LOG_TAG, "Error while decrypting data: " + e.getMessage());
            // Every failure, such as a wrong key or bad padding, is logged and thrown again
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
