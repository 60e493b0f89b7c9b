/*
 * Stand-in for the ad server at https://ads-server.example/AdaClient/, an ad service that is not
 * rebuilt: a small JDK HTTPS server on 127.0.0.1:443, with a throwaway key that the JDK's keytool
 * makes at start and that this JVM is told to trust. The host name reaches it through the hosts
 * file stubs/hosts, given to the JVM as -Djdk.net.hosts.file. AdControlForAP answers an ad built
 * from the request, ad.png is its image (stubs/ads_server/ad.png), and apbn_click is recorded.
 */
package ads_server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AdServerStandIn {

    private static final String BASE_URL = "https://ads-server.example/AdaClient/";

    /** Seconds until the banner asks again. */
    private static final int INTERVAL = 5;

    private final HttpsServer mServer;

    private final byte[] mImage;

    private final List<String> mRequests = new ArrayList<String>();

    private final Map<String, Integer> mAdsByPublisher = new HashMap<String, Integer>();

    /** Starts the server; the working directory is a module folder beside stubs/. */
    public static AdServerStandIn start() throws IOException, GeneralSecurityException, InterruptedException {
        return new AdServerStandIn();
    }

    private AdServerStandIn() throws IOException, GeneralSecurityException, InterruptedException {
        mImage = Files.readAllBytes(Paths.get("../stubs/ads_server/ad.png"));
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        mServer.createContext("/AdaClient/", this::handle);
        mServer.start();
    }

    /** A key and certificate for ads-server.example, made by keytool; the JVM's trust store becomes it. */
    private static SSLContext tls() throws IOException, GeneralSecurityException, InterruptedException {
        Path folder = Files.createTempDirectory("ads-server");
        Path store = folder.resolve("ads-server.p12");
        folder.toFile().deleteOnExit();
        store.toFile().deleteOnExit();
        String password = "ads-server";
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "ads-server", "-keyalg", "RSA", "-validity", "1",
                "-dname", "CN=ads-server.example", "-ext", "SAN=dns:ads-server.example",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", password)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        // Readies the JDK's TLS now: once Robolectric puts Conscrypt first, its EC parameters break the JDK's set-up.
        context.createSSLEngine();
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        return context;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Path and query of each request so far, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(mRequests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (this) {
            mRequests.add(query == null ? path : path + "?" + query);
        }
        byte[] body = null;
        if (path.endsWith("/AdControlForAP")) {
            body = ad(parse(query)).getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/ad.png")) {
            body = mImage;
        } else if (path.endsWith("/apbn_click")) {
            body = "OK".getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The next ad for the publisher: CtId counts its ads, ChId tells test ads from live ones. */
    private synchronized String ad(Map<String, String> query) {
        String publisherId = query.getOrDefault("pid", "");
        int count = mAdsByPublisher.getOrDefault(publisherId, 0) + 1;
        mAdsByPublisher.put(publisherId, count);
        String ctId = publisherId + "-" + count;
        String chId = "1".equals(query.get("testmode")) ? "test" : "live";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Ad>"
                + "<AdUrl>" + BASE_URL + "ad.png</AdUrl>"
                + "<FwdUrl>" + BASE_URL + "landing?ctid=" + ctId + "</FwdUrl>"
                + "<CtId>" + ctId + "</CtId>"
                + "<ChId>" + chId + "</ChId>"
                + "<Interval>" + INTERVAL + "</Interval></Ad>";
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        }
        return values;
    }
}
