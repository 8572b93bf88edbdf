/*
 * Tests file downloads, a TLS byte stream and token decoding against real local peers.
 * xtFileDownloader fetches from an in-process HTTP server on a loopback port, and xtSSLStream
 * talks to a TLS echo server whose self-signed certificate keytool makes for each run. That
 * certificate becomes the JVM's default trust store through javax.net.ssl system properties, and
 * xtSSLStream's cached SSL context is cleared so a new stream picks it up; untrust closes the
 * server and clears those properties again. Downloader and stream are both driven by polling with
 * a bounded number of attempts rather than by blocking calls, and JwtDecoder is checked on tokens
 * built by hand.
 */
package io.bravaria;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import io.bravaria.xtSSLStream.ConnectStatus;
import io.bravaria.xtSSLStream.TransferStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/** Jobs 32-34: downloads, the TLS stream, token decoding. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /**
     * The served body, also hashed to get the expected SHA-1.
     */
    private static final byte[] BODY = "tile atlas v7".getBytes(StandardCharsets.UTF_8);

    /**
     * Polls every 20 ms, at most 500 times, while the status stays 1, and returns the last status
     * read, which is still 1 if ten seconds pass without change; the two progress slots passed in
     * are not checked.
     */
    private static int pollUntilSettled(xtFileDownloader d) throws InterruptedException {
        int status = 1;
        for (int i = 0; i < 500 && status == 1; i++) {
            Thread.sleep(20);
            status = d.pollStatus(new int[2]);
        }
        return status;
    }

    @Test
    public void downloadsIntoPlaceWithSha1CheckedAndReportsErrors() throws Exception {
        xtActivity activity = TestApp.launch();
        SystemBridgeTest.sys("init", activity);
        // Both static fields are cleared so the downloader works out its temporary directory anew
        // from the activity launched here.
        TestApp.field(xtSystem.class, "cacheDirResolved").set(null, false);
        TestApp.field(xtFileDownloader.class, "tempDir").set(null, null);
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 uses the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/atlas", ex -> {
            ex.sendResponseHeaders(200, BODY.length);
            ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.createContext("/gone", ex -> {
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Lowercase hex with two digits per byte, so the 20-byte digest gives 40 characters.
            StringBuilder sha1 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(BODY)) {
                sha1.append(String.format("%02x", b));
            }
            File good = new File(activity.getFilesDir(), "atlas.bin");
            xtFileDownloader d = new xtFileDownloader(BODY.length, base + "/atlas", good.getPath(), sha1.toString());
            d.start();
            // A download whose content matches the digest settles at 3 and leaves the body at the
            // target path.
            assertEquals(3, pollUntilSettled(d));
            assertArrayEquals(BODY, Files.readAllBytes(good.toPath()));

            File bad = new File(activity.getFilesDir(), "bad.bin");
            // The expected digest has its first hex digit replaced with '0'; this run must end at
            // 6 and leave no file at the target.
            d = new xtFileDownloader(BODY.length, base + "/atlas", bad.getPath(), "0" + sha1.substring(1));
            d.start();
            assertEquals(6, pollUntilSettled(d));
            assertFalse(bad.exists());

            // Size 0 and no digest; the 404 answer ends at 5.
            d = new xtFileDownloader(0, base + "/gone", bad.getPath(), null);
            d.start();
            assertEquals(5, pollUntilSettled(d));

            // A string that is no URL reports 4 even before start, and start does not change that.
            d = new xtFileDownloader(0, "no url at all", bad.getPath(), null);
            assertEquals(4, d.pollStatus(new int[2]));
            d.start();
            assertEquals(4, d.pollStatus(new int[2]));

            d = new xtFileDownloader(0, base + "/atlas", bad.getPath(), null);
            d.start();
            // Stopping right after start reports 2 at once, and 200 ms later it is still 2.
            d.stop();
            assertEquals(2, d.pollStatus(new int[2]));
            Thread.sleep(200);
            assertEquals(2, d.pollStatus(new int[2]));
        } finally {
            server.stop(0);
        }
    }

    /** A PKCS12 store with a self-signed certificate for localhost, made by keytool. */
    private static File makeLocalhostStore() throws Exception {
        // Only a unique name is wanted, so the empty file is removed and keytool creates the store
        // itself.
        File store = File.createTempFile("localhost", ".p12");
        assertTrue(store.delete());
        // An EC key pair valid for two days, with localhost as both common name and DNS
        // alternative name; that name is why hostname checks pass for localhost alone.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret1", "-alias", "srv",
                "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2")
                .redirectErrorStream(true).start();
        // Reads all merged output so keytool cannot stall on a full pipe, then requires exit code
        // 0.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        store.deleteOnExit();
        return store;
    }

    /**
     * Echoes each connection back until closed or idle for 20 s, and adds how each ended to ends:
     * "eof" after the peer's close_notify, else the error.
     */
    private static SSLServerSocket startEchoServer(File store, BlockingQueue<String> ends) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            ks.load(in, "secret1".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret1".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // The server presents this certificate; trust managers and random source are left to the
        // defaults.
        ctx.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // If no connection arrives for 20 s, accept throws and the outer catch ends the thread,
        // closing the server through try-with-resources.
        server.setSoTimeout(20000);
        Thread t = new Thread(() -> {
            try (server) {
                while (true) {
                    Socket s = server.accept();
                    try (s) {
                        // A connection that sends nothing for 5 s fails its read and is recorded
                        // as an error.
                        s.setSoTimeout(5000);
                        byte[] buf = new byte[256];
                        // Each chunk read is written straight back; read returns -1 at a clean end
                        // of stream, which leads to "eof".
                        for (int n; (n = s.getInputStream().read(buf)) > 0; ) {
                            s.getOutputStream().write(buf, 0, n);
                        }
                        ends.add("eof");
                    } catch (IOException handshakeOrReadFailed) {
                        ends.add(handshakeOrReadFailed.toString());
                    }
                }
            } catch (IOException closedOrIdle) {
            }
        });
        // A daemon thread, so a server still waiting in accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return server;
    }

    /**
     * Starts a connection and calls pollConnectStatus, without pausing, up to 500 times while the
     * status equals the CONNECTING ordinal, then returns the last status seen.
     */
    private static int connect(xtSSLStream stream, String host, int port) throws InterruptedException {
        stream.beginConnect(host, port);
        int status = 0;
        for (int i = 0; i < 500 && status == ConnectStatus.CONNECTING.ordinal(); i++) {
            status = stream.pollConnectStatus();
        }
        return status;
    }

    /**
     * Suffixes of the javax.net.ssl trust-store properties, in the same order as the values set in
     * trustedEchoServer.
     */
    private static final String[] TRUST = {"trustStore", "trustStorePassword", "trustStoreType"};

    /** Makes a new localhost store the default trust store and starts the echo server with it. */
    private static SSLServerSocket trustedEchoServer(BlockingQueue<String> ends) throws Exception {
        File store = makeLocalhostStore();
        String[] values = {store.getPath(), "secret1", "PKCS12"};
        for (int i = 0; i < TRUST.length; i++) {
            System.setProperty("javax.net.ssl." + TRUST[i], values[i]);
        }
        // Clears the cached context so the next stream builds one from the properties just set.
        TestApp.field(xtSSLStream.class, "StaticSSLContext").set(null, null);
        return startEchoServer(store, ends);
    }

    /**
     * Closes the server and removes the trust properties, so later tests see the default trust
     * store again.
     */
    private static void untrust(SSLServerSocket server) throws IOException {
        server.close();
        for (String p : TRUST) {
            System.clearProperty("javax.net.ssl." + p);
        }
    }

    @Test
    public void tlsStreamEchoesOverVerifiedConnectionAndFailsOtherwise() throws Exception {
        TestApp.launch();
        SSLServerSocket server = trustedEchoServer(new LinkedBlockingQueue<>());
        try {
            xtSSLStream stream = new xtSSLStream();
            assertEquals(ConnectStatus.CONNECTED.ordinal(), connect(stream, "localhost", server.getLocalPort()));
            byte[] msg = "PING 42".getBytes(StandardCharsets.UTF_8);
            int[] rc = new int[1];
            // A send reports OK and the count of bytes written in rc[0], here all seven.
            assertEquals(TransferStatus.OK.ordinal(), stream.send(msg, msg.length, rc));
            assertEquals(msg.length, rc[0]);
            byte[] echo = new byte[64];
            byte[] part = new byte[64];
            int got = 0;
            // The echo may come back over several reads, so up to 100 receives are made and only
            // DATAREADY results, with their length in rc[0], are appended.
            for (int i = 0; i < 100 && got < msg.length; i++) {
                if (stream.receive(part, part.length, rc) == TransferStatus.DATAREADY.ordinal()) {
                    System.arraycopy(part, 0, echo, got, rc[0]);
                    got += rc[0];
                }
            }
            assertEquals("PING 42", new String(echo, 0, got, StandardCharsets.UTF_8));
            stream.close();

            // The certificate names localhost, not 127.0.0.1.
            assertEquals(ConnectStatus.ERROR.ordinal(), connect(stream, "127.0.0.1", server.getLocalPort()));
        } finally {
            untrust(server);
        }
        // Binds a free loopback port and closes it at once, leaving a port where nothing listens.
        int closedPort;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = free.getLocalPort();
        }
        int status = connect(new xtSSLStream(), "127.0.0.1", closedPort);
        // Either REFUSED or ERROR is accepted for the closed port.
        assertTrue(status == ConnectStatus.REFUSED.ordinal() || status == ConnectStatus.ERROR.ordinal());
    }

    /** On the JDK's provider, whose server fails a read that ends without close_notify (the build sets requireCloseNotify). */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void tlsStreamCloseSendsCloseNotify() throws Exception {
        TestApp.launch();
        BlockingQueue<String> ends = new LinkedBlockingQueue<>();
        SSLServerSocket server = trustedEchoServer(ends);
        try {
            xtSSLStream stream = new xtSSLStream();
            // After a verified connection, close must end the server's read cleanly, which the
            // server records as "eof" within five seconds.
            assertEquals(ConnectStatus.CONNECTED.ordinal(), connect(stream, "localhost", server.getLocalPort()));
            stream.close();
            assertEquals("eof", ends.poll(5, TimeUnit.SECONDS));
        } finally {
            untrust(server);
        }
    }

    /**
     * URL-safe Base64 without padding, the encoding of each token part.
     */
    private static String b64(String s) {
        return b64(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    @Test
    public void jwtDecodesThreePartsAndRejectsMalformedTokens() throws Exception {
        String head = b64("{\"alg\":\"RS256\"}");
        String body = b64("{\"sub\":\"1077\",\"name\":\"Zoë\"}");
        // These three bytes encode to "-_8B" in the URL-safe alphabet, using both characters that
        // differ from standard Base64.
        String sig = b64(new byte[] {(byte) 0xFB, (byte) 0xFF, 1});
        // A valid token is header, payload and signature joined by dots.
        JwtDecoder.DecodedToken t = JwtDecoder.decodeToken(head + "." + body + "." + sig);
        assertEquals("RS256", t.header.getString("alg"));
        // The non-ASCII name checks that the payload is decoded as UTF-8.
        assertEquals("Zoë", t.payload.getString("name"));
        assertArrayEquals(new byte[] {(byte) 0xFB, (byte) 0xFF, 1}, t.signature);

        // Malformed in turn: two parts, four parts, the same signature in the standard alphabet
        // ("+/8B"), padding on the payload, a five-character signature, a length no Base64 text
        // can have because 5 mod 4 is 1, a header whose raw bytes do not form a JSON object, a
        // payload that is a JSON array rather than an object, and no token at all.
        String[] bad = {
            head + "." + body,
            head + "." + body + "." + sig + "." + sig,
            head + "." + body + ".+/8B",
            head + "." + body + "=." + sig,
            head + "." + body + ".abcde",
            b64(new byte[] {'"', (byte) 0xC3, 0x28, '"'}) + "." + body + "." + sig,
            head + "." + b64("[1,2]") + "." + sig,
            null,
        };
        for (String token : bad) {
            // The token doubles as the failure message, so a case that wrongly decodes is named;
            // null must give null rather than throw.
            assertNull(token, JwtDecoder.decodeToken(token));
        }
    }
}
