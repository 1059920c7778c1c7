package com.lanviza.screenshot;

import android.view.View;

/**
 * Basic interface for screenshot providers.
 */
public interface ScreenshotProvider {
	/**
	 * When called from ScreenshotStrategySelector.capture, rootViews is never empty.
	 */
	void drawViews(View[] rootViews);
}
