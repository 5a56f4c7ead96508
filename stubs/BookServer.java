/*
 * Stand-in for the book server (http://books.example/androidui.php), which can't be reached
 * here. The JDK's built-in HTTP server on a loopback port of this machine answers
 * GET /androidui.php?book=<Book>&language=<lang>, also asked as an HTTP proxy (absolute URL in
 * the request line), with the book file of ../shared/PLAN.md packed from the folder
 * books/<lang>/<Book>/: NN.txt is chapter NN with one verse a line, NN_VV.mp3 the audio of
 * its verse VV. 404 where it has no such folder. Started by the tests and the launcher, which
 * point http.proxyHost/http.proxyPort at it.
 */
package eu.alrebex.newtestament;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

public class BookServer {
    private final File books;
    private final HttpServer server;

    public BookServer(File books) throws IOException {
        this.books = books;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/androidui.php", this::atsakyti);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void atsakyti(HttpExchange exchange) throws IOException {
        String book = null, language = null;
        String query = exchange.getRequestURI().getQuery();
        for (String pora : query == null ? new String[0] : query.split("&")) {
            if (pora.startsWith("book=")) book = pora.substring(5);
            if (pora.startsWith("language=")) language = pora.substring(9);
        }
        File folder = new File(new File(books, String.valueOf(language)), String.valueOf(book));
        byte[] failas = folder.isDirectory() ? pakuoti(folder) : null;
        try (OutputStream out = exchange.getResponseBody()) {
            if (failas == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, failas.length);
            out.write(failas);
        }
    }

    /** The book file: SHA-1 of the rest, the chapters' lengths, then each chapter's text and audio. */
    static byte[] pakuoti(File folder) throws IOException {
        ByteArrayOutputStream antraste = new ByteArrayOutputStream(), turinys = new ByteArrayOutputStream();
        for (int skyrius = 1; ; skyrius++) {
            File tekstas = new File(folder, String.format(Locale.US, "%02d.txt", skyrius));
            if (!tekstas.isFile()) break;
            List<String> eilutes = Files.readAllLines(tekstas.toPath(), StandardCharsets.UTF_8);
            StringBuilder ilgiai = new StringBuilder(), eiluciuTekstas = new StringBuilder();
            ByteArrayOutputStream garsas = new ByteArrayOutputStream();
            for (int eilute = 1; eilute <= eilutes.size(); eilute++) {
                byte[] irasas = Files.readAllBytes(new File(folder,
                        String.format(Locale.US, "%02d_%02d.mp3", skyrius, eilute)).toPath());
                ilgiai.append(raidemis(irasas.length, 4));
                eiluciuTekstas.append(eilutes.get(eilute - 1)).append("\r\n");
                garsas.write(irasas);
            }
            byte[] tekstoBaitai = ("\ufeff" + raidemis(eilutes.size(), 2) + "\r\n" + ilgiai + "\r\n"
                    + eiluciuTekstas).getBytes(StandardCharsets.UTF_8);
            rasytiSkaiciu(antraste, tekstoBaitai.length);
            rasytiSkaiciu(antraste, garsas.size());
            turinys.write(tekstoBaitai);
            garsas.writeTo(turinys);
        }
        turinys.writeTo(antraste);
        byte[] duomenys = antraste.toByteArray();
        ByteArrayOutputStream failas = new ByteArrayOutputStream();
        try {
            failas.write(MessageDigest.getInstance("SHA-1").digest(duomenys));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        failas.write(duomenys);
        return failas.toByteArray();
    }

    /** A number in base 26 as letters, a = 0, most significant first. */
    private static String raidemis(int skaicius, int raidziu) {
        char[] raides = new char[raidziu];
        for (int i = raidziu - 1; i >= 0; i--, skaicius /= 26) raides[i] = (char) ('a' + skaicius % 26);
        return new String(raides);
    }

    private static void rasytiSkaiciu(ByteArrayOutputStream out, int skaicius) {
        for (int i = 0; i < 4; i++, skaicius >>>= 8) out.write(skaicius & 0xFF);
    }
}
