/*
 * A Drawable that copies its bitmap at the bounds' offset on each draw, so a view sized by
 * getIntrinsicWidth and getIntrinsicHeight shows it pixel for pixel.
 */
package com.pribeza.simplemusicalarm.deskclock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws its bitmap unscaled at its bounds' top left; its size is the bitmap's.
 */
public class FastBitmapDrawable extends Drawable {
    private final Bitmap mBitmap;

    public FastBitmapDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, getBounds().left, getBounds().top, null);
    }

    @Override
    public int getOpacity() {
        // Translucent lets what lies beneath show through; the alpha and color filter calls below
        // do nothing, so drawing always uses the bitmap's own pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }
}
