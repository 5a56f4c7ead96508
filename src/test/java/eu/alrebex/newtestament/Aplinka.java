/*
 * Sets up the host side for the Robolectric tests and the launcher. paruosti must run first: it
 * creates the service, registers its binder, mounts storage, accepts every media file, and routes
 * HTTPS through a local BookServer that serves stubs/books. The other helpers drive MainActivity's
 * views directly and run the main looper until a condition holds, so work posted by the service's
 * worker thread reaches the screen.
 */
package eu.alrebex.newtestament;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/** The host's part under Robolectric, for the tests and the launcher: no app code. */
final class Aplinka {
    /** Indexes in Parametrai.knygos and Parametrai.kalbos. */
    static final int TIT = 16, JUD = 25, ENG = 1, FIN = 2, LIT = 9;
    /**
     * Created once per JVM and reused by later tests; only the proxy settings and socket factory
     * are set again on each call.
     */
    private static BookServer knyguServeris;
    /**
     * The last service made by paruosti; atsisiusti reads it to wait for the worker.
     */
    private static ManoService tarnyba;

    /**
     * Creates ManoService and registers its binder for bindService, mounts the app's external
     * files dir, lets the media player know every file, points the JVM's HTTPS proxy at the
     * book server stand-in and trusts its certificate.
     */
    static ManoService paruosti() throws IOException {
        if (knyguServeris == null) knyguServeris = new BookServer(new File("stubs/books"));
        System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(knyguServeris.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(knyguServeris.getSslContext().getSocketFactory());
        Application app = RuntimeEnvironment.getApplication();
        ManoService service = tarnyba = Robolectric.buildService(ManoService.class).create().get();
        // Registers the binder so MainActivity's bindService receives this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ManoService.class), service.onBind(null));
        for (File dir : app.getExternalFilesDirs(null)) ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        // Every data source gets a default MediaInfo, so setDataSource accepts any file path.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        return service;
    }

    /** Runs the main looper until the condition holds, 30 s at most. */
    static void laukti(BooleanSupplier salyga) throws InterruptedException {
        long iki = System.currentTimeMillis() + 30000;
        // Idles once before the first check, so a condition already met by posted work returns at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
        while (!salyga.getAsBoolean()) {
            // Fails the test once 30 s have passed; between checks it sleeps 10 ms and idles
            // again.
            assertTrue("timed out", System.currentTimeMillis() < iki);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Chooses the book and checks just these languages (indexes into Parametrai.kalbos). */
    static void pasirinkti(MainActivity ekranas, int knyga, int... kalbos) {
        ((Spinner) ekranas.findViewById(R.id.knyga)).setSelection(knyga);
        LinearLayout sarasas = ekranas.findViewById(R.id.kalbos);
        // Clears every box first, so only the given languages end up checked.
        for (int i = 0; i < 16; i++) ((CheckBox) sarasas.getChildAt(i)).setChecked(false);
        for (int k : kalbos) ((CheckBox) sarasas.getChildAt(k)).setChecked(true);
    }

    /** Downloads the book in these languages through the screen and waits for the end and for the worker to stop. */
    static void atsisiusti(MainActivity ekranas, int knyga, int... kalbos) throws InterruptedException {
        pasirinkti(ekranas, knyga, kalbos);
        ((TextView) ekranas.findViewById(R.id.busena)).setText("");
        ekranas.findViewById(R.id.atsisiusti).performClick();
        // Also waits for the worker to die; otherwise the next job would be refused by
        // paruosti_darba.
        laukti(() -> busena(ekranas).endsWith("Download finished.") && !tarnyba.worker.isAlive());
    }

    static String busena(MainActivity ekranas) {
        return ((TextView) ekranas.findViewById(R.id.busena)).getText().toString();
    }

    /** The view as drawn on the screen. */
    static Bitmap piesinys(View view) {
        // Draws at the view's current size, so the view must already be laid out.
        Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bm));
        return bm;
    }
}
