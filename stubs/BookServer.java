/*
 * Stand-in for the book server (https://books.example/androidui.php), which can't be reached
 * here. The JDK's built-in HTTPS server on a loopback port of this machine answers
 * GET /androidui.php?book=<Book>&language=<lang> with the book file that ManoService reads, packed
 * from the folder books/<lang>/<Book>/: NN.txt is chapter NN with one verse a line, NN_VV.mp3
 * the audio of its verse VV. 404 where it has no such folder. Its certificate, for
 * books.example, is made by the JDK's keytool at each start. It is reached as an HTTPS proxy:
 * another loopback port takes CONNECT and joins the tunnel to the HTTPS server. Started by the
 * tests and the launcher, which point https.proxyHost/https.proxyPort at it and trust its
 * certificate (getSslContext).
 */
package eu.alrebex.newtestament;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BookServer {
    private static final String SLAPTAZODIS = "knygos";
    private final File books;
    private final SSLContext sslContext;
    private final HttpsServer server;
    private final ServerSocket proxy;

    public BookServer(File books) throws IOException {
        this.books = books;
        sslContext = kurtiSslContext();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/androidui.php", this::atsakyti);
        server.start();
        proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket klientas = proxy.accept();
                    new Thread(() -> tunelis(klientas)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    /** The proxy's port. */
    public int getPort() {
        return proxy.getLocalPort();
    }

    /** Trusts the server's certificate (and holds its key). */
    public SSLContext getSslContext() {
        return sslContext;
    }

    /** A key and self-signed certificate for books.example, made by keytool into a temporary key store. */
    private static SSLContext kurtiSslContext() throws IOException {
        File raktai = File.createTempFile("knygos", ".p12");
        raktai.delete();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keyalg", "RSA", "-alias", "knygos", "-dname", "CN=books.example", "-ext", "SAN=dns:books.example",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", raktai.getPath(),
                    "-storepass", SLAPTAZODIS, "-keypass", SLAPTAZODIS).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(raktai)) {
                ks.load(in, SLAPTAZODIS.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, SLAPTAZODIS.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        } finally {
            raktai.delete();
        }
    }

    /** Reads a request head; on CONNECT joins the client to the HTTPS server, else answers 405. */
    private void tunelis(Socket klientas) {
        try (Socket k = klientas; Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = k.getInputStream();
            StringBuilder antraste = new StringBuilder();
            while (antraste.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) return;
                antraste.append((char) b);
            }
            if (!antraste.toString().startsWith("CONNECT ")) {
                k.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            k.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread atgal = new Thread(() -> persiusti(s, k));
            atgal.start();
            persiusti(k, s);
            atgal.join();
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    /** Copies one direction of the tunnel until its end, then ends that direction at the other side. */
    private static void persiusti(Socket nuo, Socket kur) {
        try {
            nuo.getInputStream().transferTo(kur.getOutputStream());
            kur.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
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
