/*
 * Keeps a per-row fingerprint of a bitmap so that a later bitmap can be checked for changes
 * without keeping the old pixels. The constructor reads each row into one reused buffer and stores
 * Arrays.hashCode of that row. differsFrom repeats the same row reads on the other bitmap and
 * stops at the first row whose hash does not match.
 */
package com.lanviza.utils;

import android.graphics.Bitmap;

import java.util.Arrays;

public class BitmapRowHashes {

    private int width;
    private int height;
    private int[] rowHashes;

    public BitmapRowHashes(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        rowHashes = new int[height];
        int[] rowPixels = new int[width];
        for (int i = 0; i < height; ++i) {
            bitmap.getPixels(rowPixels, 0, width, 0, i, width, 1);
            rowHashes[i] = Arrays.hashCode(rowPixels);
        }
    }

    /**
     * @param bitmap Recent snapshot to compare too
     * @return true if bitmap has different hash
     */
    public boolean differsFrom(Bitmap bitmap) {
        if (bitmap == null) {
            return true;
        }

        // A change of size counts as a difference before any pixels are read. Equal sizes also
        // mean the width-long buffer fits every row of the new bitmap.
        if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
            return true;
        }

        int[] rowPixels = new int[width];
        for (int i=0; i<height; ++i) {
            bitmap.getPixels(rowPixels, 0, width, 0, i, width, 1);
            if (Arrays.hashCode(rowPixels) != rowHashes[i]) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Combines the row hashes in order, so two snapshots with the same row hashes in the same
        // order give the same value.
        return Arrays.hashCode(rowHashes);
    }
}
