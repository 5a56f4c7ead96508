/*
 * Runs the main screen. From it the user picks a book, a chapter and one to five of sixteen
 * languages, then downloads, deletes, reads or plays them through ManoService. The activity both
 * starts and binds the service. Before each job it fills the service's public fields in
 * paruosti_darba, and the service calls back into the overridden methods to show progress and to
 * move playback from verse to verse. A job may end while no screen is bound; the service then sets
 * pendingFinish, and the next binding turns that flag into the final message. Playing state lives
 * here, and it ends with the screen, with the button or with a ringing call.
 */
package eu.alrebex.newtestament;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.os.EnvironmentCompat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public class MainActivity extends Activity implements Rod, Reag {
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; the click handlers
     * use it without a check.
     */
    private ManoService service;
    private Intent serviceIntent;
    private TelephonyManager telefonas;
    private ManoPhoneStateListener skambuciuKlausytojas;
    private Spinner knyga, skyrius;
    /**
     * Checkbox i stands for index i of Parametrai.kalbos. That index gives the folder code (i),
     * the shown name (16 + i) and the locale language (32 + i).
     */
    private final CheckBox[] kalbos = new CheckBox[16];
    private CheckBox isorine;
    private TextView busena, tekstas;
    private ImageButton groti;
    /**
     * Shows the play icon after setBu(false) and the stop icon after setBu(true), as PradziaTest
     * checks by colour.
     */
    private BuDrawable grotiPiesinys;
    //grojamo skyriaus katalogas ir eilutė; katalogas null, kai negrojama
    private File grojamasSkyrius;
    /**
     * Number of the verse now playing, starting at 1. It means something only while
     * grojamasSkyrius is not null.
     */
    private int grojamaEilute;

    private final ServiceConnection rysys = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((ManoService.LocalBinder) binder).getService();
            // Lets the service call this screen back; onDestroy clears it so no callback reaches a
            // destroyed screen.
            service.view = MainActivity.this;
            //darbas baigėsi be rodinio; trynimas pakeičia progressValues[6], atsisiuntimas jį palieka 0
            if (service.pendingFinish && service.progressValues != null) {
                service.pendingFinish = false;
                if (service.progressValues[6] > 0) rodyti_tryn_pabaiga();
                else rodyti_atsisiun_pabaiga();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Pixel size comes from density, so the logo is 16 dp; at density 2 it is 32 px.
        float tankis = getResources().getDisplayMetrics().density;
        ((ImageView) findViewById(R.id.logo)).setImageDrawable(
                new PradDrawable((int) (16 * tankis), 0xFF1A237E, 0xFFFFD54F));

        knyga = findViewById(R.id.knyga);
        skyrius = findViewById(R.id.skyrius);
        knyga.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Parametrai.knygos));
        knyga.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilds the chapter list as 1..n, where n is the selected book's chapter count.
                // For a 3-chapter book the list is {1, 2, 3}. The listener runs from the looper
                // after a selection, which is why the tests wait for the count to change.
                Integer[] skyriai = new Integer[Parametrai.skyriu_skaiciai[position]];
                for (int i = 0; i < skyriai.length; i++) skyriai[i] = i + 1;
                skyrius.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, skyriai));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        LinearLayout kalbuSarasas = findViewById(R.id.kalbos);
        String kalba = Locale.getDefault().getLanguage();
        for (int i = 0; i < 16; i++) {
            kalbos[i] = new CheckBox(this);
            kalbos[i].setText(Parametrai.kalbos[16 + i]);
            // Only the language whose locale entry equals the device language starts checked; with
            // no match, none is checked.
            kalbos[i].setChecked(Parametrai.kalbos[32 + i].equals(kalba));
            kalbuSarasas.addView(kalbos[i]);
        }
        isorine = findViewById(R.id.isorine);
        busena = findViewById(R.id.busena);
        tekstas = findViewById(R.id.tekstas);

        // The play button's icons are 56 dp square; the Rect gives BuDrawable the same bounds.
        int dydis = (int) (56 * tankis);
        try {
            // Both icons are drawn from raw resources; an IOException becomes an
            // IllegalStateException, so onCreate fails.
            grotiPiesinys = new BuDrawable(piesti(dydis, 0xFF2E7D32, R.raw.ikona_groti),
                    piesti(dydis, 0xFFC62828, R.raw.ikona_stabdyti), new Rect(0, 0, dydis, dydis));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Start in the play state, matching grojamasSkyrius == null.
        grotiPiesinys.setBu(false);
        groti = findViewById(R.id.groti);
        groti.setImageDrawable(grotiPiesinys);

        findViewById(R.id.atsisiusti).setOnClickListener(v -> atsisiusti());
        // Cancelling only raises the service's flag; the running job has to see it.
        findViewById(R.id.atsaukti).setOnClickListener(v -> service.cancelled = true);
        findViewById(R.id.trinti).setOnClickListener(v -> trinti());
        findViewById(R.id.skaityti).setOnClickListener(v -> skaityti());
        groti.setOnClickListener(v -> {
            // The button toggles: a non-null grojamasSkyrius means a chapter is playing.
            if (grojamasSkyrius != null) sustabdyti();
            else pradeti_skyriu();
        });

        serviceIntent = new Intent(this, ManoService.class);
        // Starting the service as well as binding it keeps it running after unbindService, so a
        // download outlives the screen.
        startService(serviceIntent);
        bindService(serviceIntent, rysys, BIND_AUTO_CREATE);
        telefonas = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        skambuciuKlausytojas = new ManoPhoneStateListener(this);
        telefonas.listen(skambuciuKlausytojas, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onDestroy() {
        // Stop listening first, so a call can't reach a screen being destroyed.
        telefonas.listen(skambuciuKlausytojas, PhoneStateListener.LISTEN_NONE);
        //grojimą valdo šis ekranas, tad jis baigiasi kartu su juo
        if (service != null) {service.view = null; service.stabdyti_grojima();}
        unbindService(rysys);
        // Only a finishing screen stops the service; a recreated one keeps it and any job it runs.
        if (isFinishing()) stopService(serviceIntent);
        super.onDestroy();
    }

    /**
     * Renders a square icon of dydis pixels: white background, spalva foreground, with pixel
     * weights read by Ikona from the raw resource. The stream is closed right after rengti, so
     * rengti must read all it needs before returning.
     */
    private Bitmap piesti(int dydis, int spalva, int failas) throws IOException {
        Ikona ikona = new Ikona(dydis);
        ikona.setCo(0xFFFFFFFF, spalva);
        try (BufferedInputStream in = new BufferedInputStream(getResources().openRawResource(failas))) {
            ikona.in_failas = in;
            ikona.rengti();
        }
        return ikona.getBm();
    }

    //laukai, kurių tarnybai reikia prieš kiekvieną darbą; false, kol ankstesnis darbas dar vyksta
    private boolean paruosti_darba() {
        // Refuses while the previous worker thread is alive. A second press then changes no field,
        // which the test checks by array identity.
        if (service.worker != null && service.worker.isAlive()) return false;
        // Loaded once per service and then kept. readFully throws if the resource holds fewer than
        // 27 * 16 * 4 bytes.
        if (service.sizeTable == null) {
            service.sizeTable = new byte[27 * 16 * 4];
            try (InputStream in = getResources().openRawResource(R.raw.dydziai)) {
                new DataInputStream(in).readFully(service.sizeTable);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        service.bookIndex = knyga.getSelectedItemPosition();
        service.preferExternal = isorine.isChecked();
        service.storageRoots = getExternalFilesDirs(null);
        // Each job gets a fresh buffer, a fresh 7-slot progress array and a cleared cancel flag.
        service.buffer = new byte[32768];
        service.progressValues = new int[7];
        service.cancelled = false;
        return true;
    }

    private void atsisiusti() {
        // Holds up to five checked indexes, then the count in slot 5. Checking 1 and 9 gives {1,
        // 9, 0, 0, 0, 2}.
        int[] kalbuIndeksai = new int[6];
        int kiek = 0;
        for (int i = 0; i < 16; i++) {
            if (kalbos[i].isChecked()) {
                if (kiek < 5) kalbuIndeksai[kiek] = i;
                // Counting goes on past five, so six checks are caught below even though only five
                // indexes are stored.
                kiek++;
            }
        }
        // None or more than five checked shows a message and starts no job, so progressValues
        // stays as it was.
        if (kiek < 1 || kiek > 5) {
            busena.setText(R.string.pasirinkite_kalbas);
            return;
        }
        kalbuIndeksai[5] = kiek;
        if (!paruosti_darba()) return;
        service.languageIds = kalbuIndeksai;
        service.pradeti_atsisiusti();
    }

    private void trinti() {
        if (!paruosti_darba()) return;
        // Flags start at index 8: the flag for book b and language i sits at 8 + b * 16 + i. The
        // first 8 stay false.
        service.selected = new boolean[8 + 27 * 16];
        for (int i = 0; i < 16; i++) service.selected[8 + service.bookIndex * 16 + i] = kalbos[i].isChecked();
        service.pradeti_trinti();
    }

    @Override
    public void rodyti_atsisiun_progres() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < service.languageIds[5]; i++) {
            String kalba = Parametrai.kalbos[service.languageIds[i]];
            // Progress per language. Below 256 is downloading and shows v; 256 is downloaded; 272
            // is checked; 273 to 511 is installing and shows v - 272; 512 is installed; anything
            // above is failed. A value from 257 to 271 would also show as installing.
            int v = service.progressValues[i];
            if (v < 256) s.append(getString(R.string.atsisiunciama, kalba, v));
            else if (v == 256) s.append(getString(R.string.atsisiusta, kalba));
            else if (v == 272) s.append(getString(R.string.patikrinta, kalba));
            else if (v < 512) s.append(getString(R.string.diegiama, kalba, v - 272));
            else if (v == 512) s.append(getString(R.string.idiegta, kalba));
            else s.append(getString(R.string.nepavyko, kalba));
            s.append('\n');
        }
        // Slot 5 set to 1 adds the no-storage line after the language lines.
        if (service.progressValues[5] == 1) s.append(getString(R.string.nera_saugyklos)).append('\n');
        busena.setText(s);
    }

    @Override
    public void rodyti_atsisiun_pabaiga() {
        rodyti_atsisiun_progres();
        // Redraws the progress first, so the final text is the language lines followed by the
        // finish line.
        busena.append(getString(R.string.atsisiuntimas_baigtas));
    }

    @Override
    public void rodyti_tryn_progres() {
        busena.setText(getString(R.string.trinama, service.progressValues[6]));
    }

    @Override
    public void rodyti_tryn_pabaiga() {
        busena.setText(R.string.istrinta);
    }

    /** The chosen chapter's folder in the first checked language, found as the service finds a book; null if not installed. */
    private File rasti_skyriu() {
        int k = 0;
        while (k < 16 && !kalbos[k].isChecked()) k++;
        if (k == 16) return null;
        String kalba = Parametrai.kalbos[k], knygosVardas = Parametrai.knygos[knyga.getSelectedItemPosition()];
        // Builds names from the book, a two-digit chapter and the language; Jud, chapter 1, lit
        // gives Jud_01_lit.
        String skyriausVardas = knygosVardas + "_" + String.format(Locale.US, "%02d", skyrius.getSelectedItemPosition() + 1) + "_" + kalba;
        File[] saugyklos = getExternalFilesDirs(null);
        // With the external box checked, storage 0 is skipped and the search starts at index 1.
        for (int l = isorine.isChecked() ? 1 : 0; l < saugyklos.length; l++) {
            if (saugyklos[l] == null) continue;
            String s = EnvironmentCompat.getStorageState(saugyklos[l]);
            if (!s.equals(Environment.MEDIA_MOUNTED) && !s.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) continue;
            // The book folder is Books/<lang>/<book>_<lang>, for example Books/lit/Jud_lit.
            File knygosKatalogas = new File(new File(new File(saugyklos[l], "Books"), kalba), knygosVardas + "_" + kalba);
            if (knygosKatalogas.isDirectory()) {
                File skyriausKatalogas = new File(knygosKatalogas, skyriausVardas);
                // The first storage holding the book folder decides: a missing chapter there
                // returns null without looking at later storages.
                return skyriausKatalogas.isDirectory() ? skyriausKatalogas : null;
            }
        }
        return null;
    }

    private void skaityti() {
        File katalogas = rasti_skyriu();
        if (katalogas == null) {
            tekstas.setText(R.string.neidiegta);
            return;
        }
        try {
            // Reads T_<chapter folder>.txt whole as UTF-8; a byte-order mark stays in the text, as
            // the tests show. Any read error is reported as not installed.
            tekstas.setText(new String(Files.readAllBytes(new File(katalogas, "T_" + katalogas.getName() + ".txt").toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            tekstas.setText(R.string.neidiegta);
        }
    }

    private File eilutesFailas(int eilute) {
        // Verse files are S_<chapter folder>_<two-digit verse>.mp3; folder Tit_02_eng and verse 1
        // give S_Tit_02_eng_01.mp3.
        return new File(grojamasSkyrius, "S_" + grojamasSkyrius.getName() + "_" + String.format(Locale.US, "%02d", eilute) + ".mp3");
    }

    private void pradeti_skyriu() {
        // Assigned before the check, so a chapter that isn't found leaves the field null, meaning
        // not playing.
        grojamasSkyrius = rasti_skyriu();
        if (grojamasSkyrius == null) {
            tekstas.setText(R.string.neidiegta);
            return;
        }
        grojamaEilute = 1;
        grotiPiesinys.setBu(true);
        // Without invalidate the button would keep drawing the old icon.
        groti.invalidate();
        service.pradeti_groti();
    }

    private void sustabdyti() {
        // Stops the service's player before clearing the state the callbacks read.
        service.stabdyti_grojima();
        grojamasSkyrius = null;
        grotiPiesinys.setBu(false);
        groti.invalidate();
    }

    @Override
    public void pasiruosti_groti() {
        try {
            // Points the service's player at the current verse file; an IOException is rethrown
            // unchecked.
            service.player.setDataSource(eilutesFailas(grojamaEilute).getPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void testi_grojima() {
        // Moves on only if the next verse file exists. The chapter therefore ends at the first
        // missing number, and playback stops and the icon resets.
        if (eilutesFailas(grojamaEilute + 1).isFile()) {
            grojamaEilute++;
            service.pradeti_groti();
        } else {
            sustabdyti();
        }
    }

    @Override
    public void reaguoti_i_skambuti() {
        // Stops only when playing; otherwise a call changes nothing.
        if (grojamasSkyrius != null) sustabdyti();
    }
}
