/*
 * A View that, on each draw, copies the current frame of the TextureView set through
 * setTextureView and paints it at its top-left corner at native size. With no texture view set, or
 * when no bitmap comes back, it draws only what View itself draws.
 */
package com.lanviza.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.TextureView;
import android.view.View;

public class TextureViewCopier extends View {
   private TextureView textureView;

    public TextureViewCopier(Context context) {
        super(context);
    }

    public void setTextureView(TextureView view) {
       this.textureView = view;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            if (null != textureView) {
                // getBitmap allocates a new bitmap on every draw.
                final Bitmap bitmap = textureView.getBitmap();

                if (null != bitmap) {
                    canvas.drawBitmap(bitmap, new Matrix(), new Paint());
                }
            }
        } catch (OutOfMemoryError | Exception e) {
            // Copying the texture is optional, so failures are ignored.
        }
    }
}
