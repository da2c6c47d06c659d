package servers;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The harness's part of GUIDE "Servers". The JVM resolves the code's host names through src/test/resources/hosts
 * (surefire argLine -Djdk.net.hosts.file, with -Dsun.net.inetaddr.ttl=-1); each name is resolved once here, on the
 * test's thread, because the JDK reads that file through an interruptible channel and Volley's RequestQueue.start()
 * interrupts dispatcher threads. A test CA is made once per build with the JDK's keytool
 * (target/standin-tls.p12, valid for every host in the hosts file) and trusted by the JVM for the run; stand-in
 * servers on port 443 serve TLS with {@link #sslContext()}.
 */
public final class StandInNetwork {

    private static final String PASSWORD = "standin";
    private static SSLContext sContext;

    private StandInNetwork() {
    }

    public static synchronized SSLContext sslContext() throws Exception {
        if (sContext == null) {
            sContext = makeContext();
        }
        // Set each time: another harness in this JVM may have set its own.
        SSLContext.setDefault(sContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(sContext.getSocketFactory());
        return sContext;
    }

    private static SSLContext makeContext() throws Exception {
        List<String> hosts = new ArrayList<String>();
        for (String line : Files.readAllLines(new File("src/test/resources/hosts").toPath())) {
            String[] names = line.trim().split("\\s+");
            for (int i = 1; i < names.length && !line.startsWith("#"); i++) {
                hosts.add(names[i]);
                InetAddress.getAllByName(names[i]);
            }
        }
        File store = new File("target/standin-tls.p12");
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=Stand-in test CA", "-ext", "bc:c",
                    "-ext", "san=ip:127.0.0.1,dns:" + String.join(",dns:", hosts),
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }
}
