/*
 * Tests how Ikona draws. Data starts with one byte giving the side of a square source, followed by
 * one weight byte per pixel. Weight 0 gives the background, 255 the foreground, and values between
 * blend the two. The source is scaled to the requested size, bad sizes are refused or capped, and
 * a transparent background is refused.
 */
package eu.alrebex.newtestament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class IkonaTest {
    /**
     * Values are cast to bytes, so 255 and 128 can be written as plain ints.
     */
    private static Bitmap piesti(int dydis, int fonas, int priekis, int... duomenys) throws IOException {
        byte[] baitai = new byte[duomenys.length];
        for (int i = 0; i < baitai.length; i++) baitai[i] = (byte) duomenys[i];
        Ikona ikona = new Ikona(dydis);
        ikona.setCo(fonas, priekis);
        ikona.in_failas = new BufferedInputStream(new ByteArrayInputStream(baitai));
        ikona.rengti();
        return ikona.getBm();
    }

    @Test
    public void weightsBlendTheColoursAndTheSourceIsScaled() throws Exception {
        // a 2x2 diagonal scaled to 4x4: each source pixel becomes a 2x2 block
        Bitmap bm = piesti(4, 0xFF000000, 0xFFFFFFFF, 2, 0, 255, 255, 128);
        assertEquals(0xFF000000, bm.getPixel(1, 1));
        assertEquals(0xFFFFFFFF, bm.getPixel(2, 1));
        assertEquals(0xFFFFFFFF, bm.getPixel(1, 2));
        assertEquals(0xFF808080, bm.getPixel(3, 3));
        // a translucent foreground is blended over the background first: alpha 128 of white on black
        assertEquals(0xFF808080, piesti(1, 0xFF000000, 0x80FFFFFF, 1, 255).getPixel(0, 0));
        // Alpha 0x40 = 64 of the foreground over the background. Red: 10 + (80 - 10) * 64 / 255 ≈
        // 27.6, which rounds to 0x1C. Green and blue follow the same way, giving 0x2B and 0x41.
        assertEquals(0xFF1C2B41, piesti(1, 0xFF0A1428, 0x40506E8C, 1, 255).getPixel(0, 0));
    }

    @Test
    public void badSizesAndTransparentBackgroundsAreRefused() throws Exception {
        // Size 0 is refused, a size above 512 is capped at 512, and a background with alpha 0 is
        // refused.
        assertThrows(IOException.class, () -> new Ikona(0));
        assertEquals(512, new Ikona(513).getBm().getWidth());
        assertThrows(IOException.class, () -> new Ikona(4).setCo(0x00FFFFFF, 0xFF000000));
    }
}
