/*
 * Contract for encrypting a byte array to raw bytes or to a Base64 string.
 */
package com.lanviza.utils;

import java.security.GeneralSecurityException;

public interface Encryptor {

    byte[] encrypt(byte[] bytes) throws GeneralSecurityException;

    String encryptToBase64(byte[] bytes) throws GeneralSecurityException;

}
