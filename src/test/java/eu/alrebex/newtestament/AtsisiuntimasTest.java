/*
 * Tests downloading end to end through the screen against the local book server. The tests check
 * the status text, the installed files, the progress array, and how the service handles bad
 * choices, a second press, a destroyed screen and leaving the app. Each test calls
 * Aplinka.paruosti before building the activity, so the bound service is the one the test holds.
 */
package eu.alrebex.newtestament;

import static eu.alrebex.newtestament.Aplinka.ENG;
import static eu.alrebex.newtestament.Aplinka.FIN;
import static eu.alrebex.newtestament.Aplinka.JUD;
import static eu.alrebex.newtestament.Aplinka.LIT;
import static eu.alrebex.newtestament.Aplinka.TIT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AtsisiuntimasTest {
    @Test
    public void downloadInstallsTheBookInEachCheckedLanguage() throws Exception {
        Aplinka.paruosti();
        MainActivity ekranas = Robolectric.buildActivity(MainActivity.class).setup().get();
        // over HTTPS: the stand-in answers nothing in cleartext
        Aplinka.atsisiusti(ekranas, JUD, ENG, LIT);
        // One status line per language in checked order, then the finish line.
        assertEquals("eng: installed\nlit: installed\nDownload finished.", Aplinka.busena(ekranas));

        File saugykla = ekranas.getExternalFilesDirs(null)[0];
        // Installed layout: Books/<lang>/<book>_<lang>/<book>_<chapter>_<lang>.
        File skyrius = new File(saugykla, "Books/lit/Jud_lit/Jud_01_lit");
        assertEquals("\ufeff\r\n  1 Pirmoji bandomosios knygos eilutė, mūsų pačių žodžiai.\r\n"
                        + "  2 Antroji eilutė: gailestingumas, ramybė ir meilė.\r\n"
                        + "  3 Trečioji ir paskutinė šio skyriaus eilutė.\r\n",
                new String(Files.readAllBytes(new File(skyrius, "T_Jud_01_lit.txt").toPath()), StandardCharsets.UTF_8));
        for (int eilute = 1; eilute <= 3; eilute++)
            assertArrayEquals(Files.readAllBytes(new File("stubs/books/lit/Jud/01_0" + eilute + ".mp3").toPath()),
                    Files.readAllBytes(new File(skyrius, "S_Jud_01_lit_0" + eilute + ".mp3").toPath()));
        assertFalse(new File(skyrius, "S_Jud_01_lit_04.mp3").exists());
        assertTrue(new File(saugykla, "Books/eng/Jud_eng/Jud_01_eng/S_Jud_01_eng_04.mp3").isFile());
        // The Temp folder under the storage is left empty after the install.
        assertEquals(0, new File(saugykla, "Temp").list().length);
    }

    @Test
    public void downloadFailsOrStartsNothingOnBadChoices() throws Exception {
        ManoService service = Aplinka.paruosti();
        MainActivity ekranas = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No language checked.
        Aplinka.pasirinkti(ekranas, JUD);
        ekranas.findViewById(R.id.atsisiusti).performClick();
        assertEquals("Check 1 to 5 languages.", Aplinka.busena(ekranas));
        // Six checked, one more than allowed.
        Aplinka.pasirinkti(ekranas, JUD, 0, 1, 2, 3, 4, 5);
        ekranas.findViewById(R.id.atsisiusti).performClick();
        assertEquals("Check 1 to 5 languages.", Aplinka.busena(ekranas));
        // Both refusals came before paruosti_darba, so the service never got a progress array.
        assertNull(service.progressValues);

        // the size table has no Jud in fin (and the server neither)
        Aplinka.atsisiusti(ekranas, JUD, ENG, FIN);
        assertEquals("eng: installed\nfin: failed\nDownload finished.", Aplinka.busena(ekranas));
        // Slot 0 (eng) is 512, installed; slot 1 (fin) is 1536, above 512, so it shows as failed;
        // slots 5 and 6 stay 0.
        assertArrayEquals(new int[]{512, 1536, 0, 0, 0, 0, 0}, service.progressValues);

        ((CheckBox) ekranas.findViewById(R.id.isorine)).setChecked(true);
        Aplinka.atsisiusti(ekranas, JUD, LIT);
        assertEquals("lit: failed\nNo mounted storage with room.\nDownload finished.", Aplinka.busena(ekranas));
        assertFalse(new File(ekranas.getExternalFilesDirs(null)[0], "Books/lit").exists());

        // a second press while a download runs starts nothing
        ((CheckBox) ekranas.findViewById(R.id.isorine)).setChecked(false);
        Aplinka.pasirinkti(ekranas, TIT, ENG);
        // This press starts a download; the press inside atsisiusti comes while its worker still
        // runs.
        ekranas.findViewById(R.id.atsisiusti).performClick();
        int[] progresas = service.progressValues;
        Aplinka.atsisiusti(ekranas, TIT, ENG);
        // The same array shows the second press was refused before any field was reset.
        assertSame(progresas, service.progressValues);
        assertEquals("eng: installed\nDownload finished.", Aplinka.busena(ekranas));
    }

    @Test
    public void downloadOutlivesTheScreenAndLeavingStopsTheService() throws Exception {
        ManoService service = Aplinka.paruosti();
        ActivityController<MainActivity> pirmas = Robolectric.buildActivity(MainActivity.class).setup();
        Aplinka.pasirinkti(pirmas.get(), JUD, ENG);
        pirmas.get().findViewById(R.id.atsisiusti).performClick();
        // the screen goes before the looper runs anything the download posts
        pirmas.destroy();
        // The download ends with no screen bound, so the service only sets pendingFinish.
        Aplinka.laukti(() -> service.pendingFinish);

        ActivityController<MainActivity> antras = Robolectric.buildActivity(MainActivity.class).setup();
        // Binding the new screen turns the pending flag into the final message and clears it.
        assertEquals("eng: installed\nDownload finished.", Aplinka.busena(antras.get()));
        assertFalse(service.pendingFinish);

        // finish makes isFinishing true in onDestroy, which is what stops the service.
        antras.get().finish();
        antras.pause().stop().destroy();
        assertNull(service.view);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }
}
