package com.draberen.common.testing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The test harness's route for the connections the sync library pins to its embedded
 * GeoTrust certificate (CommonHttpUtils; the captcha and avatar downloads of CommonDownloadExcutor
 * go to the same hosts): a URLStreamHandlerFactory,
 * installed once per JVM, that carries https connections for the hosts given to {@link #carry} to
 * a stand-in server on loopback (plain HTTP on the given port; the host name still resolves
 * through the hosts file), as a TLS-terminating network would. The code's URL, headers, socket
 * factory and hostname verifier stay as they are; the carried connection does not use the last
 * two. Every other https URL goes to the JDK's own handler. The routes live in system properties,
 * so every Robolectric sandbox sees the same ones.
 */
public final class CloudRoutes {
    /**
     * System property keys: PREFIX + "installed" marks the factory as set, and PREFIX + host holds
     * that host's port.
     */
    private static final String PREFIX = "cloudroutes.port.";

    private CloudRoutes() {
    }

    /** From now on https://host/... of each host reaches http://host:port/... */
    public static synchronized void carry(int port, String... hosts) throws IOException {
        // URL.setURLStreamHandlerFactory may be called only once per JVM and throws on a second
        // call. A static field would not record that, since each Robolectric sandbox has its own
        // statics, but a system property is shared by all of them.
        if (System.getProperty(PREFIX + "installed") == null) {
            // Made before the factory exists, so it keeps the JDK's https handler.
            final URL jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    // Returning null for every other protocol leaves them on the JDK handlers, so
                    // the plain http URL opened below never comes back here.
                    return "https".equals(protocol) ? new Handler(jdkHttps) : null;
                }
            });
            System.setProperty(PREFIX + "installed", "true");
        }
        for (String host : hosts) {
            // A later call for the same host replaces its port.
            System.setProperty(PREFIX + host, String.valueOf(port));
        }
    }

    private static class Handler extends URLStreamHandler {
        private final URL mJdkHttps;

        Handler(URL jdkHttps) {
            mJdkHttps = jdkHttps;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            // The route is read on every open, so hosts carried after a URL was built still take
            // effect.
            String port = System.getProperty(PREFIX + url.getHost());
            if (port == null) {
                // With a context URL of the same scheme, the new URL takes the context's handler,
                // which is the JDK one. Without it, this handler would be chosen again.
                return new URL(mJdkHttps, url.toExternalForm()).openConnection();
            }
            // getFile keeps the path and query but drops the https port. NO_PROXY keeps a
            // configured proxy off the loopback request.
            return new Carried(url, (HttpURLConnection) new URL("http", url.getHost(),
                    Integer.parseInt(port), url.getFile()).openConnection(Proxy.NO_PROXY));
        }
    }

    /** The client's HttpsURLConnection; it hands every call to the plain connection it carries. */
    private static class Carried extends HttpsURLConnection {
        private final HttpURLConnection mTarget;

        Carried(URL url, HttpURLConnection target) {
            super(url);
            mTarget = target;
        }

        @Override
        public String getCipherSuite() {
            return null;
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() {
            return null;
        }

        @Override
        public void connect() throws IOException {
            mTarget.connect();
        }

        @Override
        public void disconnect() {
            mTarget.disconnect();
        }

        @Override
        public boolean usingProxy() {
            // The target is opened with Proxy.NO_PROXY.
            return false;
        }

        @Override
        public void setRequestMethod(String method) throws java.net.ProtocolException {
            mTarget.setRequestMethod(method);
        }

        @Override
        public String getRequestMethod() {
            return mTarget.getRequestMethod();
        }

        @Override
        public void setDoOutput(boolean doOutput) {
            mTarget.setDoOutput(doOutput);
        }

        @Override
        public void setDoInput(boolean doInput) {
            mTarget.setDoInput(doInput);
        }

        @Override
        public void setInstanceFollowRedirects(boolean follow) {
            mTarget.setInstanceFollowRedirects(follow);
        }

        @Override
        public void setConnectTimeout(int timeout) {
            mTarget.setConnectTimeout(timeout);
        }

        @Override
        public void setReadTimeout(int timeout) {
            mTarget.setReadTimeout(timeout);
        }

        @Override
        public void setRequestProperty(String key, String value) {
            mTarget.setRequestProperty(key, value);
        }

        @Override
        public String getRequestProperty(String key) {
            return mTarget.getRequestProperty(key);
        }

        @Override
        public Map<String, List<String>> getRequestProperties() {
            return mTarget.getRequestProperties();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return mTarget.getOutputStream();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return mTarget.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return mTarget.getErrorStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return mTarget.getResponseCode();
        }

        @Override
        public String getHeaderField(int n) {
            return mTarget.getHeaderField(n);
        }

        @Override
        public String getHeaderFieldKey(int n) {
            return mTarget.getHeaderFieldKey(n);
        }

        @Override
        public String getHeaderField(String name) {
            return mTarget.getHeaderField(name);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return mTarget.getHeaderFields();
        }
    }
}
