/*
 * A plain View that, on each draw, paints the current buffer of the BufferedSurfaceHolder set
 * through setDrawer; until one is set, it draws only what View itself draws.
 */
package com.lanviza.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class SurfaceCopier extends View {
    private BufferedSurfaceHolder drawer;

    public SurfaceCopier(Context context) {
        super(context);
    }

    public void setDrawer(BufferedSurfaceHolder drawer) {
        this.drawer = drawer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawer!=null) {
        	drawer.drawBufferOnto(canvas);
        }
    }
}
