/*
 * An Encryptor that refuses every request: both methods always throw GeneralSecurityException and
 * never read their input.
 */
package com.lanviza.utils;

import java.security.GeneralSecurityException;

public class NullEncryptor implements Encryptor {
	@Override
	public byte [] encrypt(byte [] data) throws GeneralSecurityException {
		throw new GeneralSecurityException("Null Encryption");
	}
	
	@Override
	public String encryptToBase64(byte [] data) throws GeneralSecurityException {
		throw new GeneralSecurityException("Null Encryption");
	}
}
