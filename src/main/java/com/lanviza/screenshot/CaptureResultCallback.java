/*
 * Receives a finished capture with its bitmap and report.
 */
package com.lanviza.screenshot;

public interface CaptureResultCallback {

    void onCaptured(CaptureResult result);
    
}
