package com.lanviza;

/** Called once per distribution check, with a disabled status when the check failed. */
public interface DistributionStatusListener {
	/**
	 * A failed check gives a disabled status here, not null.
	 */
	void onResponse(DistributionStatus status);
}
