// Test harness for the TLS stand-in servers (SnsServer, ReportServer): a test CA made with the
// JDK's keytool under target/sns-tls, a server certificate it signs for the servers' host names,
// and the JVM's default trust set to that CA for the run.
package servers;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class SnsTls {
    public static final String HOSTS = "api.weibo.com,api.twitter.com,reports.example";
    private static final char[] PASS = "changeit".toCharArray();

    /** The server side: the key and the chain up to the test CA. Trusts the CA in this JVM. */
    public static synchronized SSLContext serverContext() throws Exception {
        File dir = new File("target/sns-tls");
        File crt = new File(dir, "server.crt");
        if (!crt.exists()) {
            dir.mkdirs();
            String kt = System.getProperty("java.home") + "/bin/keytool -storetype PKCS12 -storepass changeit ";
            String gen = " -keyalg RSA -keysize 2048 -validity 30 -genkeypair -alias ";
            run(dir, kt + "-keystore ca.p12" + gen + "ca -dname CN=NotesTestCA -ext bc:c");
            run(dir, kt + "-keystore server.p12" + gen + "server -dname CN=api.weibo.com");
            run(dir, kt + "-keystore server.p12 -certreq -alias server -file server.csr");
            run(dir, kt + "-keystore ca.p12 -gencert -alias ca -infile server.csr -outfile server.crt"
                    + " -validity 30 -ext san=dns:" + HOSTS.replace(",", ",dns:"));
        }
        KeyStore ca = load(new File(dir, "ca.p12"));
        KeyStore server = load(new File(dir, "server.p12"));
        Certificate caCert = ca.getCertificate("ca");
        Certificate leaf = CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream(crt));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", (PrivateKey) server.getKey("server", PASS), PASS,
                new Certificate[] { leaf, caCert });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        return serverContext;
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(file);
        ks.load(in, PASS);
        in.close();
        return ks;
    }

    private static void run(File dir, String command) throws Exception {
        Process p = new ProcessBuilder(command.split(" ")).directory(dir).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("failed: " + command);
        }
    }
}
