/*
 * Wraps AES in CBC mode with PKCS5 padding behind the Encryptor interface, and can add decryption
 * with the same key and IV. The constructor builds and initializes one Cipher for each enabled
 * direction. encrypt and decrypt reuse those ciphers under the instance lock, and the Base64
 * variants wrap those calls with NO_WRAP encoding, so no line breaks appear. Checked crypto
 * exceptions raised during use are rethrown unchanged through sneakyThrow instead of being
 * declared.
 */
package com.lanviza.utils;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher implements Encryptor {

    private Cipher encryptCipher;
    /**
     * Stays null when the constructor gets decryptionEnabled false; decrypt then throws a checked
     * NoSuchAlgorithmException, passed on undeclared.
     */
    private Cipher decryptCipher;

    public AesCipher(byte[] key, byte[] iv, boolean decryptionEnabled)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

        this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        this.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        if (decryptionEnabled) {
            this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            this.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        }
    }

    @Override
    public synchronized byte[] encrypt(byte[] bytes) {
        try {
            return encryptCipher.doFinal(bytes);
        } catch (BadPaddingException e) {
            throw sneakyThrow(e);
        } catch (IllegalBlockSizeException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String encryptToBase64(byte[] bytes) {
        return Base64.encodeToString(encrypt(bytes), Base64.NO_WRAP);
    }

    public synchronized byte[] decrypt(byte[] bytes) {
        try {
            if (decryptCipher != null) {
                return decryptCipher.doFinal(bytes);
            } else {
                throw new NoSuchAlgorithmException("Decryption is not supported.");
            }
        } catch (BadPaddingException e) {
            throw sneakyThrow(e);
        } catch (IllegalBlockSizeException e) {
            throw sneakyThrow(e);
        } catch (NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        }
    }

    public byte[] decryptBase64(String base64) {
        return decrypt(Base64.decode(base64, Base64.NO_WRAP));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
