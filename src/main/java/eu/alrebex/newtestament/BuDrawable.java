/*
 * Draws one of two bitmaps, chosen by setBu, stretched into a rectangle fixed at construction;
 * setBu must be called before the first draw so that a bitmap is selected.
 */
package eu.alrebex.newtestament;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BuDrawable extends Drawable {
    private Bitmap offBitmap;
    private Bitmap onBitmap;
    private Bitmap selectedBitmap;
    private Rect bounds;

    public BuDrawable(Bitmap offBitmap, Bitmap onBitmap, Rect bounds) {
        this.offBitmap = offBitmap;
        this.onBitmap = onBitmap;
        this.bounds = bounds;
    }

    @Override
    public void draw(Canvas canvas) {
        // A null source rectangle draws the whole bitmap, scaled to fill bounds.
        canvas.drawBitmap(selectedBitmap, null, bounds, null);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // Reported as opaque whatever the bitmaps' pixels hold.
        return PixelFormat.OPAQUE;
    }

    public void setBu(boolean on) {
        if (on)
            selectedBitmap = onBitmap;
        else
            selectedBitmap = offBitmap;
    }
}
