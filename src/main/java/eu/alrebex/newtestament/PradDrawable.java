/*
 * Fills its bounds with colour b, then draws in colour f a vertical bar crossed above centre by a
 * shorter horizontal one; alpha and colour filters are ignored.
 */
package eu.alrebex.newtestament;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class PradDrawable extends Drawable {
    int m;
    int b;
    int f;

    PradDrawable(int m, int b, int f) {
        this.m = m;
        this.b = b;
        this.f = f;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(b);

        // Shift binds looser than +, so this is (m+1)/4, e.g. m=8 gives 2 and bars 4 pixels thick.
        int halfBar = m + 1 >> 2;
        Paint paint = new Paint();
        paint.setColor(f);

        Rect rect = getBounds();
        int centerX = rect.right + rect.left + 1 >> 1;
        int centerY = rect.bottom + rect.top >> 1;
        canvas.drawRect(new Rect(centerX - halfBar, centerY - m - m, centerX + halfBar, centerY + m + m), paint);
        // The horizontal bar is 2m wide and centred m above centerY, a quarter of the way down the
        // 4m-tall vertical bar.
        canvas.drawRect(new Rect(centerX - m, centerY - m - halfBar, centerX + m, centerY - m + halfBar), paint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
