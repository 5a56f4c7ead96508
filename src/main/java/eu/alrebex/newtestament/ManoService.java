/*
 * Runs as a bound Android service that downloads one book in several languages on a worker thread,
 * or deletes selected books on one. Each download is checked against the SHA-1 digest at its
 * start. It is then split into per-chapter text files and per-verse MP3 files in a Temp folder and
 * moved under Books on the first mounted storage with enough space. Callers set bookIndex,
 * languageIds, sizeTable, storageRoots, buffer, progressValues and selected before calling
 * pradeti_atsisiusti or pradeti_trinti. The worker writes progressValues and posts uiUpdaters to
 * the main thread, and polls stopped and cancelled between steps. A MediaPlayer is also kept for
 * playback driven by the view.
 */
package eu.alrebex.newtestament;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.os.EnvironmentCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class ManoService extends Service {
    private IBinder binder;
    //Vienkartiniai darbai:
    private Runnable downloadTask, deleteTask;
    //Atsisiuntimui reikalingi laukai:
    //jei true, atsisiuntimas nutraukiamas:
    volatile boolean cancelled;
    //true, kai darbinė gija turi sustoti. pradinė reikšmė true, prieš pradedant darbą nustatoma į false
    private volatile boolean stopped;
    //UI gijos Handler objektas
    private Handler uiHandler;
    /**
     * Indexes 0 and 1 report download progress and end, 2 and 3 deletion progress and end; the
     * worker only posts them through uiHandler, so view methods always run on the main thread, and
     * the end runners set pendingFinish when no view is attached.
     */
    private Runnable[] uiUpdaters;
    //rodinio objektas. pradinė reikšmė null
    Rod view;
    //darbinė gija. pradinė reikšmė null
    Thread worker;
    //užkoduoti laukiami atsisiunčiamų failų ilgiai
    byte[] sizeTable;
    //progreso reikšmės: 256 - failas atsisiųstas, 272 - failas patikrintas, 512 - knyga įdiegta, 1536 - klaida.
    //[5] nustatoma į 1, kai nėra tinkamos saugyklos, [6] - trynimo progresas
    int[] progressValues;
    //laukai, ir su jais susijusios konstantos, atsisiuntimo metu aprašant gautą failą
    private final static int DIGEST_LEN = 20;
    /**
     * Filled from the first DIGEST_LEN bytes of the downloaded file and compared with the computed
     * SHA-1 in tikrinti.
     */
    private byte expectedDigest[];
    /**
     * Per chapter c, index 2c holds the text byte length and 2c+1 the audio byte length, so 56
     * slots fit at most 28 chapters.
     */
    private int headerValues[], contentLength;
    private File downloadFile, storageDir, tempDir;
    /**
     * Opened by instaliuoti and read strictly in order by kurti_teksto_faila and karpyti, so each
     * chapter's text must be consumed before its audio.
     */
    private DataInputStream dataStream;
    /**
     * Cursors shared by the install helpers and updateProgress; totalUnits, shownUnits,
     * progressCount and doneUnits are used by deletion only.
     */
    private int chapterIndex, verseCount, textPos, stepIndex, totalUnits, shownUnits, progressCount, doneUnits;
    private String chapterText, lengthCodes;
    //digest objektas, sukuriamas pirmą kartą tikrinant failą
    private MessageDigest digest;
    //atsisiunčiamos kalbos indeksas:
    private int itemIndex;
    /**
     * downloading stays true for the first 192 of up to 256 download steps, the window in which
     * cancelled is honoured; downloadOk carries the outcome of atsisiusti.
     */
    private boolean downloading, downloadOk;
    //atsisiunčiamų kalbų indeksai; [5] - jų skaičius
    int languageIds[];
    //pažymėtos trinti knygos, nuo 8 indekso po 16 kalbų kiekvienai knygai
    boolean selected[];
    //jei true, pirmoji saugykla praleidžiama
    boolean preferExternal;
    //galimų saugyklų katalogai
    File[] storageRoots;
    //atsisiunčiamos knygos indeksas
    int bookIndex;
    MediaPlayer player;
    /**
     * tikrinti and karpyti read whole blocks with readFully(buffer) and size them with >>15 and
     * &32767, so this arithmetic assumes a 32768-byte buffer.
     */
    byte[] buffer;


    /**
     * Builds the task and UI runnables once and sets the idle state: stopped true, with no worker,
     * view, player or digest.
     */
    @Override
    public void onCreate() {
        binder = new LocalBinder();

        downloadTask = new Runnable() {
            @Override
            public void run() {
                downloadBooks();
            }
        };
        deleteTask = new Runnable() {
            @Override
            public void run() {
                deleteBooks();
            }
        };
        uiHandler = new Handler(Looper.getMainLooper());
        uiUpdaters = new Runnable[4];
        uiUpdaters[0] = new Runnable() {
            @Override
            public void run() {
                if (view != null) view.rodyti_atsisiun_progres();
            }
        };
        uiUpdaters[1] = new Runnable() {
            @Override
            public void run() {
                if (view != null) view.rodyti_atsisiun_pabaiga(); else pendingFinish = true;
            }
        };
        uiUpdaters[2] = new Runnable() {
            @Override
            public void run() {
                if (view != null) view.rodyti_tryn_progres();
            }
        };
        uiUpdaters[3] = new Runnable() {
            @Override
            public void run() {
                if (view != null) view.rodyti_tryn_pabaiga(); else pendingFinish = true;
            }
        };
        view = null;
        stopped = true;
        worker = null;
        pendingFinish = false;
        progressValues = null;
        expectedDigest = new byte[DIGEST_LEN];
        headerValues = new int[56];
        digest = null;
        player = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; the intent is not
        // read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Setting stopped makes the worker throw at its next check; the loop then joins it,
        // retrying after interrupts, before the player is released.
        stopped = true;
        if (worker != null) {while (worker.isAlive()) try {worker.join();} catch (InterruptedException ie) {}}
        stabdyti_grojima();
    }

    /**
     * Resetting stopped lets the new thread's checks pass; the download fields listed for the
     * class must already be set.
     */
    void pradeti_atsisiusti() {
        stopped = false;
        worker = new Thread(downloadTask);
        worker.start();
    }

    //nustatoma į true, kai darbas baigiasi, o rodinio nėra
    boolean pendingFinish;

    /**
     * Handles each requested language in turn: pick storage, clear Temp, download, verify,
     * install, move. Any IOException marks that item 1536 and continues with the next one, and the
     * end runner is posted once after all items.
     */
    private void downloadBooks() {
        for (itemIndex = 0; itemIndex < languageIds[5]; itemIndex++) {
            try {
                if (cancelled || stopped) throw new IOException("Atsaukta");
                String state;
                //ieškoma prijungtos saugyklos su pakankama laisva vieta:
                int is = preferExternal ? 1 : 0;
                // Starts at index 1 when preferExternal is set and takes the first root that is
                // mounted read-write with at least 512*1048576 bytes (512 MiB) free.
                for (; is < storageRoots.length; is++) {
                    storageDir = storageRoots[is];
                    if (storageDir != null) {
                        state = EnvironmentCompat.getStorageState(storageDir);
                        if (state.equals(Environment.MEDIA_MOUNTED) && storageDir.getFreeSpace() >= 512*1048576) break;
                    }
                }
                // Running past the last root means none qualified; besides setting [5], the item
                // fails like any other error.
                if (is >= storageRoots.length) {progressValues[5] = 1; throw new IOException("Nera saugyklos");}
                tempDir = new File(storageDir, "Temp");
                // An existing Temp folder is emptied of files matching the VFF filter; otherwise
                // the folder is created.
                if (tempDir.isDirectory()) for (File delete : tempDir.listFiles(new VFF())) delete.delete();
                else tempDir.mkdir();
                downloadFile = new File(tempDir, "N_" + Parametrai.knygos[bookIndex] + "_" + Parametrai.kalbos[languageIds[itemIndex]] + ".bin");
                //Pagrindinės atsisiuntimų operacijos:
                downloading = true; atsisiusti();
                // atsisiusti reports failure through downloadOk instead of throwing, so it is
                // turned into an exception here to reach the shared error path.
                if (!downloadOk) {
                    throw new IOException("Nepavyko atsisiusti bin failo");
                }
                // 1<<8 is 256, the downloaded marker, one past the highest per-chunk step 255 or
                // equal to step 256.
                progressValues[itemIndex] = 1<<8; uiHandler.post(uiUpdaters[0]);

                // stopped is checked between phases so onDestroy need not wait for verification or
                // install; cancelled is no longer checked for this item.
                if(stopped) throw new IOException("Atsaukta");
                tikrinti();
                // 16 + 256 = 272, the verified marker and the start of the install range.
                progressValues[itemIndex] = 16 + (1<<8); uiHandler.post(uiUpdaters[0]);

                if(stopped) throw new IOException("Atsaukta");
                instaliuoti();
                // The bin file is removed once its contents are split out, before the move.
                downloadFile.delete();
                perkelti();
                progressValues[itemIndex] = 1<<9; uiHandler.post(uiUpdaters[0]);
            }
            catch (IOException e) {
                progressValues[itemIndex] = 1536; uiHandler.post(uiUpdaters[0]);
                // digest.digest() resets on success, but a failure part way through tikrinti
                // leaves data in the digest, so it is reset for the next language.
                if (digest != null) digest.reset();
            }
        }
        uiHandler.post(uiUpdaters[1]);
    }

    /**
     * Streams the HTTP body byte by byte into downloadFile. A wrong status, a length outside the
     * allowed range, a short or long body or a cancel all end in an IOException that is caught
     * here and only clears downloadOk.
     */
    private void atsisiusti() {
        downloadOk = true;
        try {
            HttpURLConnection urlConnection = null;
            InputStream in = null; BufferedOutputStream out = null;
            //Prisijungia prie serverio:
            try {
                URL url = new URL("https://books.example/androidui.php?book=" + Parametrai.knygos[bookIndex]
                        + "&language=" + Parametrai.kalbos[languageIds[itemIndex]]);
                urlConnection = (HttpURLConnection) url.openConnection();
                // 15000 ms connect and read timeouts make a stalled transfer end in an IOException
                // instead of blocking the worker.
                urlConnection.setReadTimeout(15000); urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                //Patikrina ryšio atsakymo kodą:
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                    throw new IOException("Response code: " + responseCode);
                //Patikrina persiųsto failo ilgį:
                contentLength = urlConnection.getContentLength();
                // The expected length is decoded from sizeTable at index book*16 + language.
                // expected>>10 allows about 1/1024 either way: for 102400, the tolerance is 100
                // and lengths 102301 to 102499 pass.
                int expected = Parametrai.iskoduoti_skaiciu(sizeTable, (bookIndex <<4) | languageIds[itemIndex]);
                int tolerance = expected >> 10;
                if (contentLength < expected - tolerance + 1 || contentLength >= expected + tolerance)
                    throw new IOException("Netinkamas failo ilgis");
                //Pradeda persiųsti bin failą:
                in = urlConnection.getInputStream();
                out = new BufferedOutputStream(new FileOutputStream(downloadFile));
                // chunkSize is contentLength/256 rounded up, so at most 256 steps; for 1000 bytes
                // chunkSize is 4 and 250 steps are shown.
                int chunkSize = (contentLength + 255) >>8, downloadedStep = chunkSize, receivedLength = 0, progressStep = 0;
                while (receivedLength < contentLength) {
                    int nextByte = in.read();
                    if (nextByte == -1) throw new IOException("Atsisiun failas per trumpas");
                    else out.write(nextByte);
                    //progresas atnaujinamas kas 1/256 failo dalį:
                    if (++receivedLength >= downloadedStep) {
                        // A user cancel ends the transfer only while downloading is true; stopped
                        // ends it at any step.
                        if (cancelled && downloading || stopped) {
                            throw new IOException("Atsaukta");
                        }
                        progressValues[itemIndex] = ++progressStep;
                        uiHandler.post(uiUpdaters[0]);
                        downloadedStep += chunkSize;
                        // After 192 steps, three quarters of the file, later cancels are ignored
                        // for the rest of this download.
                        if (downloading && progressStep >= 192) downloading = false;
                    }
                }
                //jei persiųsta daugiau, nei nurodyta:
                if (in.read() != -1) throw new IOException("Atsisiun failas per ilgas");
            } finally {
                // Streams are closed even on failure; closing out also flushes buffered bytes to
                // the file.
                if (out != null) {
                    out.close(); out = null;
                }
                if (in != null) {
                    in.close(); in = null;
                }
                if (urlConnection != null) {
                    urlConnection.disconnect(); urlConnection = null;
                }
            }
        } catch (IOException e) {
            downloadOk = false;
        }
    }

    /**
     * Reads the stored digest, then hashes the remaining contentLength-20 bytes: first the part
     * that does not fill a 32768-byte block, then each full block. For contentLength 70000, 69980
     * bytes remain: 4444 leading bytes and 2 full blocks.
     */
    private void tikrinti() throws IOException {
        //failo pradžioje - SHA-1 kontrolinė suma, po jos - tikrinami duomenys
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(downloadFile)));
            int leftover = contentLength - DIGEST_LEN, fullBlocks = leftover>>15;
            leftover &= 32767;
            in.readFully(expectedDigest); in.readFully(buffer, 0, leftover);
            // The SHA-1 instance is created on first use and kept across languages.
            if (digest == null) {
                try {digest = MessageDigest.getInstance("SHA-1");}
                catch (NoSuchAlgorithmException e) {}
            }
            if (digest == null) throw new IOException("Nera algoritmo");
            digest.update(buffer, 0, leftover);
            for (int i = 0; i < fullBlocks; i++) {
                in.readFully(buffer);
                digest.update(buffer);
            }
        } finally {
            if (in != null) {
                in.close(); in = null;
            }
        }
        //Palyginamos kontrolinės sumos:
        int xor = 0; byte[] calcDigest = digest.digest();
        // All 20 bytes are compared and the differences ORed together with no early exit; any
        // nonzero result fails the item.
        for (int i = 0; i < DIGEST_LEN; i++) {
            xor |= calcDigest[i] ^ expectedDigest[i];
        }
        if (xor != 0) throw new IOException("Neteisinga kontroline suma");
    }

    /**
     * Reopens the verified file, skips the digest and reads two header ints per chapter. Then, for
     * each chapter, it writes the text file and splits the verse audio. Any format mismatch throws
     * IOException, which fails only this language.
     */
    private void instaliuoti() throws IOException {
        dataStream = null;
        try {
            dataStream = new DataInputStream(new BufferedInputStream(new FileInputStream(downloadFile)));
            //praleidžiama kontrolinė suma:
            dataStream.readFully(buffer, 0, DIGEST_LEN);
            //kiekvienam skyriui: teksto ilgis ir garso ilgis
            for (int i = 0; i < Parametrai.skyriu_skaiciai[bookIndex]<<1; i++) {
                // readInt is big-endian, so reverseBytes turns the stored little-endian value into
                // the right int.
                headerValues[i] = Integer.reverseBytes(dataStream.readInt());
            }
            for (chapterIndex = 0; chapterIndex < Parametrai.skyriu_skaiciai[bookIndex]; chapterIndex++) {
                kurti_teksto_faila();
                // Each verse needs exactly four letters of audio length code; a mismatch is
                // rejected before any audio of the chapter is read.
                if (lengthCodes.length() != verseCount << 2) {
                    throw new IOException("Neteisingas skaidymu ilgis");
                }
                // Step 1 marks the text file as written; karpyti then advances steps 2 to
                // verseCount+1.
                stepIndex = 1; updateProgress();
                karpyti();
            }
        } finally {
            if (dataStream != null) {
                dataStream.close();
            }
        }
    }

    /**
     * Reads the chapter's text bytes, decodes UTF-8 and checks for a leading BOM and a final CR
     * LF. The first line is the BOM plus two letters giving the verse count, and the second holds
     * the audio length codes. Every following line becomes one numbered verse in the chapter's T_
     * file in Temp.
     */
    private void kurti_teksto_faila() throws IOException {
        byte[] byteData = new byte[headerValues[chapterIndex<<1]];
        dataStream.readFully(byteData);
        chapterText = new String(byteData, StandardCharsets.UTF_8); int ch = chapterText.length();
        // Seven characters is the least that holds a three-character first line and an empty
        // second line, each ending in CR LF.
        if (ch < 7) throw new IOException("Teksto failas per trumpas");
        if (!chapterText.startsWith("\ufeff")) throw new IOException("Neteisinga pirma raide");
        if (chapterText.charAt(ch - 2) != '\r') throw new IOException("Nebaigta paskutine eilute");
        textPos = 0; String firstLine = skaityti_eilute();
        if (firstLine.length() != 3) throw new IOException("Neteisinga pirma eilute");
        // substring(1, 3) skips the BOM; two letters allow verse counts up to 675.
        verseCount = iskoduoti(firstLine.substring(1, 3));
        //antroje eilutėje - eilučių garso ilgiai, po 4 raides kiekvienam
        lengthCodes = skaityti_eilute();
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(new File(tempDir, "T_" + Parametrai.knygos[bookIndex] + "_" + String.format(Locale.US, "%02d", chapterIndex + 1) + "_" + Parametrai.kalbos[languageIds[itemIndex]] + ".txt")));
            out.write("\ufeff\r\n".getBytes(StandardCharsets.UTF_8));
            for (int verseIndex = 0; verseIndex < verseCount; verseIndex++) {
                // At least a CR LF must remain before each verse line is read.
                if ((ch-textPos)<2) throw new IOException("Tekstas per trumpas");
                String verseLine = skaityti_eilute();
                // Verse numbers are right-aligned to three places, so verse 7 is written as two
                // spaces, 7 and a space before the text.
                out.write((String.format(Locale.US, "%3d ", verseIndex + 1) + verseLine + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // Text left after the last expected verse line is rejected.
            if (textPos < ch) throw new IOException("Tekstas per ilgas");
        } finally {if (out != null) {out.close(); out = null;}}
    }

    /**
     * Returns the text from textPos to the next CR, requires an LF right after it, and moves
     * textPos past the pair.
     */
    private String skaityti_eilute() throws IOException {
        int nextPos = chapterText.indexOf("\r", textPos);
        String text = chapterText.substring(textPos, nextPos);
        if (chapterText.charAt(++nextPos) != '\n') throw new IOException("Neteisinga eilutes pabaiga");
        textPos = ++nextPos;
        return text;
    }

    //iškoduoja skaičių, užrašytą raidėmis a-z (26-ainė sistema):
    private int iskoduoti(String codeString) throws IOException {
        // 'a' is 0 and 'z' is 25, most significant letter first: "bc" gives 1*26+2 = 28 and "aaba"
        // gives 26. Any other character throws.
        int value = 0, code;
        for (int i = 0; i < codeString.length(); i++) {
            code = codeString.charAt(i);
            if (code < 97 || code >= (97 + 26)) throw new IOException("Netinkamas baitas");
            value = value * 26 + (code - 97);
        }
        return value;
    }

    /**
     * Writes each verse's audio to its S_ file in Temp, copying as many bytes from dataStream as
     * the next four letters of lengthCodes give. The sum must equal the chapter's audio length in
     * headerValues.
     */
    private void karpyti() throws IOException {
        //finding proper name for an audio file:
        String startName = "S_" + Parametrai.knygos[bookIndex] + "_" + String.format(Locale.US, "%02d", chapterIndex + 1) + "_" + Parametrai.kalbos[languageIds[itemIndex]] + "_";
        int audioBytes, fullBlocks, leftover, audioLength = 0, initIdx = 0; String audioFile;
        for (int verseIndex = 0; verseIndex < verseCount; verseIndex++) {
            BufferedOutputStream out = null;
            try {
                audioFile = startName + String.format(Locale.US, "%02d", verseIndex + 1) + ".mp3";
                out = new BufferedOutputStream(new FileOutputStream(new File(tempDir, audioFile)));

                audioBytes = iskoduoti(lengthCodes.substring(initIdx, initIdx + 4));
                initIdx += 4; audioLength += audioBytes;
                // Copies the remainder first, then 32768-byte blocks; 40000 bytes give 7232 bytes
                // and one block.
                fullBlocks = audioBytes >> 15; leftover = audioBytes & 32767;
                dataStream.readFully(buffer, 0, leftover);
                out.write(buffer, 0, leftover);
                for(int i = 0; i < fullBlocks; i++) {
                    dataStream.readFully(buffer);
                    out.write(buffer);
                }
            } finally {if (out != null) {out.close(); out = null;}}
            // The last step, verseCount+1, completes this chapter's share of progress.
            stepIndex = verseIndex + 2; updateProgress();
        }
        if (audioLength != headerValues[(chapterIndex<<1) | 1]) throw new IOException("Neteisingas garso ilgis");
    }

    //įdiegimo progresas: nuo 272 iki 480, pagal skyrių ir jo žingsnį
    private void updateProgress() throws IOException {
        if(stopped) throw new IOException("Atsaukta");
        // Maps the chapter plus the fraction of its steps onto 208 units above 272 in 14-bit fixed
        // point. With 10 chapters, chapterIndex 3, 19 verses and step 10: (49152 + 163840/20) / 10
        // = 5734, times 208 and shifted right 14 gives 72, so progress is 344.
        int newProgress = ((((chapterIndex<<14) + ((stepIndex<<14) / (verseCount+1)))
                / Parametrai.skyriu_skaiciai[bookIndex]) * 208 >> 14) + 272;
        // Posting only on change avoids queueing repeated updates on the main thread.
        if (newProgress != progressValues[itemIndex]) {
            progressValues[itemIndex] = newProgress;
            uiHandler.post(uiUpdaters[0]);
        }
    }

    /**
     * Creates Books/<language>/<book>_<language> and one folder per chapter, then moves each
     * chapter's verse MP3s from Temp in order and finally its text file. An existing book folder
     * fails the item before anything is moved.
     */
    private void perkelti() throws IOException {
        File books = new File(storageDir, "Books");
        if (!books.isDirectory()) books.mkdir();
        File selectedLanguage = new File(books, Parametrai.kalbos[languageIds[itemIndex]]);
        if (!selectedLanguage.isDirectory()) selectedLanguage.mkdir();
        File selectedBook = new File(selectedLanguage, Parametrai.knygos[bookIndex] + "_" + Parametrai.kalbos[languageIds[itemIndex]]);
        if (selectedBook.isDirectory()) throw new IOException("Knyga jau egzistuoja");
        else selectedBook.mkdir();
        for (int chapter = 0; chapter < Parametrai.skyriu_skaiciai[bookIndex]; chapter++) {
            File srcFile, dir; String chapterKey = Parametrai.knygos[bookIndex] + "_" + String.format(Locale.US, "%02d", chapter + 1) + "_" + Parametrai.kalbos[languageIds[itemIndex]];
            dir = new File(selectedBook, chapterKey);
            dir.mkdir();
            //perkeliami garso failai, kol jų yra, po to teksto failas:
            for (int verse = 1; ; verse++) {
                // Verse numbers are probed from 1 upward; the first missing MP3 ends the scan and
                // the text file is moved instead.
                srcFile = new File(tempDir, "S_" + chapterKey + "_" + String.format(Locale.US, "%02d", verse) + ".mp3");
                if (srcFile.isFile()) srcFile.renameTo(new File(dir, "S_" + chapterKey + "_" + String.format(Locale.US, "%02d", verse) + ".mp3"));
                else {
                    srcFile = new File(tempDir, "T_" + chapterKey + ".txt");
                    srcFile.renameTo(new File(dir, "T_" + chapterKey + ".txt"));
                    break;
                }
            }
        }
    }

    /**
     * Needs selected, storageRoots and progressValues set before the call.
     */
    void pradeti_trinti() {
        stopped = false;
        worker = new Thread(deleteTask);
        worker.start();
    }

    /**
     * Deletes every book marked in selected (index 8 + book*16 + language, over 27 books and 16
     * languages) from the first mounted storage holding its folder, reporting progress 0 to 512 in
     * progressValues[6].
     */
    private void deleteBooks() {
        //suskaičiuojama visa trinamo darbo apimtis:
        totalUnits = 0;
        // Each selected book counts chapters*17+1 units. Deletion advances 512 times as many:
        // 7680+512+512 per chapter and 512 per book. advanceProgress divides the total back by
        // totalUnits.
        int k = 8, selIdx = 8, bookUnits;
        for (int j = 0; j < 27; j++) {
            bookUnits = Parametrai.skyriu_skaiciai[j] * 17 + 1;
            for (int l = 0; l < 16; l++, selIdx++) {
                if (selected[selIdx]) {totalUnits += bookUnits;}
            }
        }
        // doneUnits starts at 1 so advanceProgress yields floor(work/totalUnits), reaching exactly
        // 512 when all work is done.
        doneUnits = 1;
        shownUnits = progressCount = 0;
        File root, books, languageDir, folder = null;
        String bookKey;
        int state = 0;
        for (int j = 0; j < 27; j++) {
            for (int language = 0; language < 16; language++, k++) {
                if (selected[k]) {
                    // Stopping is checked once per book, so a book already being deleted is
                    // finished first.
                    if (stopped) {uiHandler.post(uiUpdaters[3]); return;}
                    bookKey = Parametrai.knygos[j] + "_" + Parametrai.kalbos[language];
                    //ieškoma saugyklos, kurioje yra knyga:
                    int l = preferExternal ? 1 : 0;
                    // Takes the first root, from index 1 when preferExternal is set, that is
                    // mounted read-write or read-only and has this book's folder; state keeps that
                    // root's mount mode.
                    for (; l < storageRoots.length; l++) {
                        root = storageRoots[l];
                        if (root != null) {
                            String s = EnvironmentCompat.getStorageState(root);
                            if (s.equals(Environment.MEDIA_MOUNTED)) state = 2;
                            else if (s.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) state = 1;
                            else state = 0;
                        }
                        else state = 0;
                        if (state != 0) {
                            books = new File(root, "Books");
                            languageDir = new File(books, Parametrai.kalbos[language]);
                            folder = new File(languageDir, bookKey);
                            if (folder.isDirectory()) break;
                        }
                    }
                    // Files are deleted only on a writable root. A missing book or a read-only
                    // root advances progress by the book's whole share, (chapters*17+1)<<9, so the
                    // total still reaches 512.
                    if (l < storageRoots.length && state == 2) {
                        for (int z = 0; z < Parametrai.skyriu_skaiciai[j]; z++) {
                            String chapterKey = Parametrai.knygos[j] + "_" + String.format(Locale.US, "%02d", (z + 1)) + "_" + Parametrai.kalbos[language];
                            File chapterDir = new File(folder, chapterKey);
                            for (int verse = 0; verse < 80; verse++) {
                                File audioFile = new File(chapterDir, "S_" + chapterKey + "_" + String.format(Locale.US, "%02d", (verse + 1)) + ".mp3");
                                if (audioFile.isFile()) {
                                    audioFile.delete();
                                }
                            }
                            advanceProgress(7680);
                            new File(chapterDir, "T_" + chapterKey + ".txt").delete();
                            advanceProgress(512);
                            chapterDir.delete();
                            advanceProgress(512);
                        }
                        folder.delete();
                        advanceProgress(512);
                    } else {
                        //knygos nėra arba saugykla tik skaitoma - praleidžiama visa jos dalis:
                        advanceProgress(Parametrai.skyriu_skaiciai[j] * 17 + 1 << 9);
                    }
                }
            }
        }
        uiHandler.post(uiUpdaters[3]);
    }

    //trynimo progresas: padidinamas atlikto darbo kiekiu ir perskaičiuojamas į ekrano žingsnius
    private void advanceProgress(int units) {
        // Computes progressCount = floor((doneUnits-1)/totalUnits) by repeated addition. One
        // selected book of 1 chapter gives totalUnits 18: after 7680 units the count is 426, and
        // after all 9216 it is 512.
        doneUnits += units;
        while (shownUnits < doneUnits) {
            shownUnits += totalUnits; progressCount++;
        }
        shownUnits -= totalUnits;
        // Posts only when the displayed step changes.
        if ((--progressCount) != progressValues[6]) {
            progressValues[6] = progressCount;
            uiHandler.post(uiUpdaters[2]);
        }
    }

    /**
     * The player is created once, with listeners that start playback when prepared. On completion
     * they call the view's testi_grojima, or set pendingFinish when there is no view. Later calls
     * reset it to idle instead. Preparation starts only with a view attached, right after its
     * pasiruosti_groti.
     */
    void pradeti_groti() {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (view != null) view.testi_grojima(); else pendingFinish = true;
                }
            });
        } else {
            player.reset();
        }
        if (view != null) {
            view.pasiruosti_groti();
            player.prepareAsync();
        }
    }

    void stabdyti_grojima() {
        // Nulling the field lets pradeti_groti build a new player next time.
        if (player != null) {player.release(); player = null;}
    }

    /**
     * Gives a client in the same process the service instance through onBind.
     */
    public class LocalBinder extends Binder {
        ManoService getService() {return ManoService.this;}
    }
}
