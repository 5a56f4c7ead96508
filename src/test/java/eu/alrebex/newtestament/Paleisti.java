/*
 * Starts the app under the Robolectric host, prints every visible non-empty text on the main
 * screen in view-tree order, and writes the whole window as a PNG.
 */
package eu.alrebex.newtestament;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The launcher: `mvn -B test -Dtest=Paleisti` starts the app under Robolectric, prints the
 * texts the main screen shows and writes the screen to target/pradzia.png. It plays only the
 * host's part (Aplinka); surefire's default includes don't match it, so `mvn -B test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Paleisti {
    @Test
    public void paleisti() throws Exception {
        Aplinka.paruosti();
        MainActivity ekranas = Robolectric.buildActivity(MainActivity.class).setup().get();
        View ekranoVaizdas = ekranas.getWindow().getDecorView();
        spausdinti(ekranoVaizdas);
        try (FileOutputStream out = new FileOutputStream("target/pradzia.png")) {
            Aplinka.piesinys(ekranoVaizdas).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/pradzia.png");
    }

    private static void spausdinti(View view) {
        // A hidden view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText().toString().replace("\r\n", " "));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) spausdinti(((ViewGroup) view).getChildAt(i));
    }
}
