/*
 * Receives capture output from screenshot providers: drawn frames with an optional view tree, text
 * and ad regions, raw GL pixel frames or bitmaps with their capture time, plus a hook that wraps
 * surface holders.
 */
package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.utils.ViewNode;

import java.util.List;
import java.util.Set;

public interface ScreenshotSink {
    void onFrame(Bitmap frame, ViewNode tree, Set<String> text, List<ViewRegion> ads);
    SurfaceHolder wrapSurfaceHolder(SurfaceHolder original);
    void onPixelFrame(EventListener frame, long elapsedMillis);
    void onBitmap(Bitmap frame, long elapsedMillis);
}
