package com.lanviza.screenshot;

/**
 * Used to reset state of views after drawing them on screenshot.
 */
public interface ViewRestorer {
    /**
     * Called to restore state of a view after drawing is complete.
     */
    void restore();
}
