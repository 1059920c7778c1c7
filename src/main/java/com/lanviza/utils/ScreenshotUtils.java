/*
 * Turns OpenGL frame buffer reads into Android Bitmaps and offers helpers to test, encode, save,
 * rotate and decode images. readPixels pulls raw pixels, and flipVertically fixes the row order
 * and, through swapRedBlue, the channel order; the result becomes an ARGB_8888 Bitmap. Most
 * allocating helpers catch OutOfMemoryError and log it, then return null (isBlack returns false),
 * so callers must expect null instead of an error.
 */
package com.lanviza.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLException;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.lanviza.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ScreenshotUtils {

    public static final int DEFAULT_JPEG_QUALITY = 80;

    public static Bitmap readPixels(int x, int y, int width, int height, GL10 gl) {
        try {

            // Allocates width * height ints, one per pixel. GL fills them with RGBA bytes starting
            // at the bottom row, which is why the flip below is needed.
            int[] pixels = new int[width * height];
            IntBuffer buffer = IntBuffer.wrap(pixels);
            buffer.position(0);
            try {
                gl.glReadPixels(x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
            } catch (GLException e) {
                return null;
            }
            int[] result = flipVertically(pixels, width, height);

            if (result == null) {
                return null;
            }

            return Bitmap.createBitmap(result, width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            Log.w(Constants.LOG_TAG, "Out of memory, ignoring bitmap",e);
            return null;
        }
    }


    public static boolean isBlack(Bitmap bitmap) {
        try {
            // The centre pixel is a cheap first test that lets a non-black image return without a
            // full scan. Masking with 0x00ffffff drops alpha, so 0x80000000 and 0xFF000000 both
            // count as black.
            int color = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);

            color = color & 0x00ffffff;

            if (color != 0) {
                return false;
            }

            // One row buffer is reused for every row, so the scan needs only width ints instead of
            // a full copy of the bitmap.
            int[] rowPixels = new int[bitmap.getWidth()];
            for (int y = 0; y < bitmap.getHeight(); y++) {
                bitmap.getPixels(rowPixels, 0, rowPixels.length, 0, y, bitmap.getWidth(),
                        1);
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    color = rowPixels[x];
                    color = color & 0x00ffffff;
                    if (color != 0)
                        return false;
                }
            }

        } catch (OutOfMemoryError e) {
            Log.w(Constants.LOG_TAG, "Out of memory, ignoring bitmap",e);
            return false;
        }
        Log.d(Constants.LOG_TAG, "All pixels are black");
        return true;
    }

    /**
     * Swaps the red and blue channels of every pixel in place on
     * little-endian devices, keeping alpha and green.
     *
     * @param pixels the buffer to swap
     */
    public static int[] swapRedBlue(int[] pixels) {
        // On little-endian devices, four RGBA bytes read as an int give 0xAABBGGRR; swapping the
        // low and high colour bytes yields the 0xAARRGGBB layout Bitmap expects. For bytes R=11,
        // G=22, B=33, A=FF, the int 0xFF332211 becomes 0xFF112233. Big-endian buffers are returned
        // unchanged.
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            int r, b;

            final int nPixels = pixels.length;

            for (int i = 0; i < nPixels; i++) {
                r = (pixels[i] & 0xff0000) >> 16;
                b = (pixels[i] & 0x0000ff);

                pixels[i] = (pixels[i] & 0xff00ff00) | (b << 16) | r;
            }
        }
        return pixels;
    }

    public static int[] flipVertically(int[] pixels,int width,int height) {
        try {
            int[] swappedPixels = swapRedBlue(pixels);

            if (swappedPixels == null) {
                return null;
            }

            pixels = swappedPixels;

            int[] tmpLine = new int[width];
            for (int k = 0; k < width; k++) {
                tmpLine[k] = 0xffff00ff;
            }

            // Swaps rows from both ends toward the middle through tmpLine, which turns GL's
            // bottom-up order into Bitmap's top-down order. Height 4 swaps rows 0/3 and 1/2; with
            // height 5, the middle row 2 stays put. The array is changed in place and also
            // returned.
            for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
                // Swap the rows, row-by-row
                System.arraycopy(pixels, top * width, tmpLine, 0, width);
                System.arraycopy(pixels, bottom * width, pixels, top * width,
                        width);
                System.arraycopy(tmpLine, 0, pixels, bottom * width, width);
            }

            return pixels;
        } catch (OutOfMemoryError e) {
            Log.w(Constants.LOG_TAG, "Out of memory, ignoring bitmap",e);
            return null;
        }

    }


    public static void saveJpeg(Bitmap bitmap, String jpegFile) {
        saveJpegWithQuality(bitmap, jpegFile, DEFAULT_JPEG_QUALITY);
    }

    /**
     * Any failure, such as an unwritable path, is swallowed, so callers get no signal that nothing
     * was written.
     */
    public static void saveJpegWithQuality(Bitmap bitmap, String jpegFile, int quality) {
        try {
            FileOutputStream out = new FileOutputStream(jpegFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.close();
        } catch (Exception x) {
            // ignored
        }
    }

    public static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // PNG is lossless, so compress ignores the quality argument here; any Throwable during
            // encoding yields null.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
            return baos.toByteArray();
        } catch (Throwable t) {
            return null;
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static byte[] toJpegBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            return baos.toByteArray();
        } catch (Throwable t) {
            return null;
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        try {
            // The drawable must report a positive intrinsic width and height. A drawable without
            // one reports -1, and createBitmap then throws IllegalArgumentException, which is not
            // caught.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            Log.w(Constants.LOG_TAG, "Out of memory, ignoring bitmap",e);
            return null;
        }
    }

    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // createBitmap sizes the result to the rotated bounds, so a 100x50 bitmap turned 90
            // degrees comes back 50x100; filter true smooths the resampling.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            Log.w(Constants.LOG_TAG, "Out of memory, ignoring bitmap",e);
            return null;
        }
    }

    public static Drawable decodeDrawable(Resources resources, String base64DrawableData) {
        try {
            // Base64.DEFAULT accepts line breaks in the input; malformed Base64 throws
            // IllegalArgumentException, which is not caught.
            byte[] drawableData = Base64.decode(base64DrawableData, Base64.DEFAULT);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(drawableData);
            return new BitmapDrawable(resources, inputStream);
        } catch (OutOfMemoryError e) {
            Log.w(Constants.LOG_TAG, "Out of memory, ignoring bitmap",e);
            return null;
        }
    }

    public static void saveScreenshot(Bitmap bitmap){
        if(bitmap==null || ScreenshotUtils.isBlack(bitmap)){
            Log.d(Constants.LOG_TAG, "The bitmap is null or black");
            return ;
        }
        File sdCard = Environment.getExternalStorageDirectory();
        // The name uses the current time in milliseconds under an images folder of external
        // storage. The folder is not created here, and when the write fails, File.length reports 0
        // in the log line below.
        File file = new File(sdCard,"/images/image-" + System.currentTimeMillis()+".jpg");


        ScreenshotUtils.saveJpeg(bitmap,file.getAbsolutePath());
        Log.d(Constants.LOG_TAG, file.getAbsolutePath()+" size: "+file.length());
    }
}
