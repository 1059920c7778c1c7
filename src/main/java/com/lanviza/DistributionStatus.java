package com.lanviza;

/** The answer to LanviZa.checkDistribution. */
public interface DistributionStatus {
	/**
	 * False also stands for a failed check, since the listener then gets a disabled status.
	 */
	boolean isEnabled();

	boolean isAutoUpdateAvailable();

	String getAutoUpdateDownloadUrl();
}
