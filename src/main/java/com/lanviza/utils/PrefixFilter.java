/*
 * A FilenameFilter that accepts names starting with a fixed, case-sensitive prefix; the directory
 * argument is ignored.
 */
package com.lanviza.utils;

import java.io.File;
import java.io.FilenameFilter;

public class PrefixFilter implements FilenameFilter {
	
	private String prefix;
	
	public PrefixFilter(String prefix) {
		this.prefix = prefix;
	}
	@Override
	public boolean accept(File dir, String filename) {
		return filename.startsWith(prefix);
	}
}
