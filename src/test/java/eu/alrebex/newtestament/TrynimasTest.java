/*
 * Tests deleting: after a download in two languages, deleting with only English checked removes
 * the English book folder and leaves the Lithuanian files.
 */
package eu.alrebex.newtestament;

import static eu.alrebex.newtestament.Aplinka.ENG;
import static eu.alrebex.newtestament.Aplinka.JUD;
import static eu.alrebex.newtestament.Aplinka.LIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TrynimasTest {
    @Test
    public void deleteRemovesTheBookInTheCheckedLanguagesOnly() throws Exception {
        ManoService service = Aplinka.paruosti();
        MainActivity ekranas = Robolectric.buildActivity(MainActivity.class).setup().get();
        Aplinka.atsisiusti(ekranas, JUD, ENG, LIT);

        // Only English is checked, so only its flag in service.selected is set.
        Aplinka.pasirinkti(ekranas, JUD, ENG);
        ekranas.findViewById(R.id.trinti).performClick();
        Aplinka.laukti(() -> Aplinka.busena(ekranas).equals("Deleted."));

        File knygos = new File(ekranas.getExternalFilesDirs(null)[0], "Books");
        assertFalse(new File(knygos, "eng/Jud_eng").exists());
        assertTrue(new File(knygos, "lit/Jud_lit/Jud_01_lit/S_Jud_01_lit_03.mp3").isFile());
        // Deletion leaves 512 in slot 6; a value above 0 there is what makes a later binding show
        // the deleted message.
        assertEquals(512, service.progressValues[6]);
    }
}
