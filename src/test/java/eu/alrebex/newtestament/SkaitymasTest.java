/*
 * Tests reading and playing a chapter installed by a real download. Before each test, Tit is
 * installed in English and chapter 2 is chosen. The tests check the shown text, which verse file
 * the shadow player holds, and the button colour, and they end playback by running out of verses,
 * by the button, by recreating the screen, and by a ringing call.
 */
package eu.alrebex.newtestament;

import static eu.alrebex.newtestament.Aplinka.ENG;
import static eu.alrebex.newtestament.Aplinka.LIT;
import static eu.alrebex.newtestament.Aplinka.TIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SkaitymasTest {
    private ManoService service;
    private ActivityController<MainActivity> valdiklis;
    private MainActivity ekranas;
    private View groti;

    /** Tit installed in English by a download, its chapter 2 chosen. */
    @Before
    public void idiegti() throws Exception {
        service = Aplinka.paruosti();
        valdiklis = Robolectric.buildActivity(MainActivity.class).setup();
        ekranas = valdiklis.get();
        Aplinka.atsisiusti(ekranas, TIT, ENG);
        Spinner skyrius = ekranas.findViewById(R.id.skyrius);
        Aplinka.laukti(() -> skyrius.getCount() == 3);
        // Position 1 is chapter 2, whose folder is Tit_02_eng.
        skyrius.setSelection(1);
        groti = ekranas.findViewById(R.id.groti);
    }

    /** The verse being played, and the button showing stop. */
    private void grojama(int eilute) {
        shadowOf(Looper.getMainLooper()).idle();
        File katalogas = new File(ekranas.getExternalFilesDirs(null)[0], "Books/eng/Tit_eng/Tit_02_eng");
        // The player must hold exactly this verse's path.
        assertEquals(DataSource.toDataSource(new File(katalogas, "S_Tit_02_eng_0" + eilute + ".mp3").getPath()),
                shadowOf(service.player).getDataSource());
        assertTrue(service.player.isPlaying());
        assertEquals(0xFFC62828, Aplinka.piesinys(groti).getPixel(groti.getWidth() / 2, groti.getHeight() / 2));
    }

    private void sustabdyta() {
        assertNull(service.player);
        assertEquals(0xFF2E7D32, Aplinka.piesinys(groti).getPixel(groti.getWidth() / 2, groti.getHeight() / 2));
    }

    @Test
    public void readShowsTheChapterOrSaysItIsNotInstalled() {
        TextView tekstas = ekranas.findViewById(R.id.tekstas);
        ekranas.findViewById(R.id.skaityti).performClick();
        assertEquals("\ufeff\r\n  1 Chapter two, line one: words of our own for the test.\r\n"
                + "  2 Chapter two, line two: the last line of this chapter.\r\n", tekstas.getText().toString());

        Aplinka.pasirinkti(ekranas, TIT, LIT);
        ekranas.findViewById(R.id.skaityti).performClick();
        assertEquals("This chapter is not installed.", tekstas.getText().toString());
    }

    @Test
    public void playGoesVerseByVerseUntilTheEndOrTheButton() {
        groti.performClick();
        grojama(1);
        // Idling 1000 ms lets the shadow player finish the verse, so the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        grojama(2);
        // Chapter 2 has two verses; with no _03 file, playback stops and the player is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        sustabdyta();

        groti.performClick();
        grojama(1);
        // A second press while playing stops at once.
        groti.performClick();
        sustabdyta();

        // the screen is made anew (the device turned) while a verse plays: playing ends with the old one
        groti.performClick();
        grojama(1);
        // The old screen's onDestroy stops the player, and the new screen doesn't resume it.
        valdiklis.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(service.player);
    }

    @Test
    public void aRingingCallStopsPlaying() {
        groti.performClick();
        grojama(1);
        shadowOf((TelephonyManager) ekranas.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        sustabdyta();
    }
}
