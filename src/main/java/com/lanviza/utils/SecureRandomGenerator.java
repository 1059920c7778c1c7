/*
 * Hands out new byte arrays filled from one SecureRandom created with the instance; a size of 0
 * gives an empty array, and a negative size throws NegativeArraySizeException.
 */
package com.lanviza.utils;

import java.security.SecureRandom;

public class SecureRandomGenerator {
	
	private SecureRandom random;

    public SecureRandomGenerator() {
    	random = new SecureRandom();
	}
    
	public byte [] randomBytes(int size) {
		byte [] randomBytes = new byte[size];
		random.nextBytes(randomBytes);
		return randomBytes;
	}
}
