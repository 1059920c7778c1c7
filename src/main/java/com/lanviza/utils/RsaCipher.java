/*
 * Wraps RSA with PKCS#1 v1.5 padding around keys given as Base64 text. An X.509 public key is used
 * for encryption and an optional PKCS#8 private key for decryption. The constructor builds and
 * initialises one Cipher per key, and the byte methods reuse them under the instance lock. The
 * Base64 variants use NO_WRAP around those calls, and checked exceptions are rethrown unchecked
 * through sneakyThrow.
 */
package com.lanviza.utils;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher {
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public RsaCipher(String publicKeyString) {
        this(publicKeyString, null);
    }

    public RsaCipher(String publicKeyString, String privateKeyString) {
        try {
            // DEFAULT decoding tolerates line breaks in the key text; the decoded bytes must be a
            // DER SubjectPublicKeyInfo.
            byte[] publicKeyBytes = Base64.decode(publicKeyString.getBytes(), Base64.DEFAULT);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory publicKeyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = publicKeyFactory.generatePublic(publicKeySpec);

            encryptCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // Without a private key decryptCipher stays null, and decrypt then throws
            // NoSuchAlgorithmException.
            if (privateKeyString != null) {
                byte[] privateKeyBytes = Base64.decode(privateKeyString.getBytes(), Base64.DEFAULT);
                PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
                KeyFactory privateKeyFactory = KeyFactory.getInstance("RSA");
                PrivateKey privateKey = privateKeyFactory.generatePrivate(privateKeySpec);

                decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
                decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
            }
        } catch (InvalidKeySpecException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The shared Cipher is used under the instance lock, and doFinal resets it for the next call.
     * The input can be at most the modulus length minus 11 bytes, for example 256 − 11 = 245 bytes
     * with a 2048-bit key; longer input throws IllegalBlockSizeException unchecked.
     */
    public synchronized byte[] encrypt(byte [] data) {
        try {
            return encryptCipher.doFinal(data);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public String encryptToBase64(byte [] data) {
        // NO_WRAP gives a single line; a 256-byte ciphertext from a 2048-bit key becomes 344
        // Base64 characters.
        return Base64.encodeToString(encrypt(data), Base64.NO_WRAP);
    }

    public synchronized byte[] decrypt(byte[] data) {
        try {
            if (decryptCipher != null) {
                return decryptCipher.doFinal(data);
            } else {
                throw new NoSuchAlgorithmException("Decryption not supported.");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public byte[] decryptFromBase64(String data) {
        // Expects the NO_WRAP Base64 text of one ciphertext block; a Base64 error throws
        // IllegalArgumentException before decryption.
        return decrypt(Base64.decode(data, Base64.NO_WRAP));
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
