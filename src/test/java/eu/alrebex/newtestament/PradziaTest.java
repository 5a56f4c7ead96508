/*
 * Checks the first state of the main screen: the service is bound and holds this screen, the logo
 * and play button draw in their colours, the book and language lists are filled, only the locale's
 * language is checked, and choosing a book rebuilds the chapter list.
 */
package eu.alrebex.newtestament;

import static eu.alrebex.newtestament.Aplinka.ENG;
import static eu.alrebex.newtestament.Aplinka.TIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PradziaTest {
    @Test
    public void startShowsTheMainScreenAndBindsTheService() throws Exception {
        ManoService service = Aplinka.paruosti();
        MainActivity ekranas = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onServiceConnected ran during setup and gave the service this screen.
        assertSame(ekranas, service.view);

        Bitmap logo = Aplinka.piesinys(ekranas.findViewById(R.id.logo));
        // Centre pixel in the foreground colour, corner pixel in the background colour.
        assertEquals(0xFFFFD54F, logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2));
        assertEquals(0xFF1A237E, logo.getPixel(2, 2));

        Spinner knyga = ekranas.findViewById(R.id.knyga);
        assertEquals(27, knyga.getCount());
        LinearLayout kalbos = ekranas.findViewById(R.id.kalbos);
        assertEquals(16, kalbos.getChildCount());
        // Under the test locale, only English matches the default language.
        for (int i = 0; i < 16; i++) assertEquals(i == ENG, ((CheckBox) kalbos.getChildAt(i)).isChecked());
        assertEquals("English", ((CheckBox) kalbos.getChildAt(ENG)).getText().toString());

        Spinner skyrius = ekranas.findViewById(R.id.skyrius);
        // The first book, selected by default, has 28 chapters.
        assertEquals(28, skyrius.getCount());
        knyga.setSelection(TIT);
        // The selection listener runs from the looper, so the test waits for the count.
        Aplinka.laukti(() -> skyrius.getCount() == 3);

        ImageButton groti = ekranas.findViewById(R.id.groti);
        // The centre of the padded content; kampas lies 2 px inside its top-left corner.
        int vidus = groti.getPaddingLeft() + (groti.getWidth() - groti.getPaddingLeft() - groti.getPaddingRight()) / 2;
        int kampas = groti.getPaddingLeft() + 2;
        Bitmap grojimas = Aplinka.piesinys(groti);
        assertEquals(0xFF2E7D32, grojimas.getPixel(vidus, vidus));
        // The icon's corner is Ikona's white background.
        assertEquals(0xFFFFFFFF, grojimas.getPixel(kampas, kampas));
        ((BuDrawable) groti.getDrawable()).setBu(true);
        Bitmap stabdymas = Aplinka.piesinys(groti);
        assertEquals(0xFFC62828, stabdymas.getPixel(vidus, vidus));
        assertEquals(0xFFFFFFFF, stabdymas.getPixel(kampas, kampas));
    }
}
