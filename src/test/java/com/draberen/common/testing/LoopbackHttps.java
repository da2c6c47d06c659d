package com.draberen.common.testing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The host's network for https: each connection is carried, below TLS, to the stand-in server that
 * a test routed its host to on loopback, as the device's network carries the pinned connections to
 * the real servers. The app's socket factory, pin and host name check are taken and left unused.
 * Other https hosts keep the JDK's handler.
 * As on the device, a PUT may carry a body without setDoOutput.
 */
public class LoopbackHttps extends URLStreamHandler implements URLStreamHandlerFactory {
    private static final String ROUTE = "loopback.https.";
    private static URL sJdkHttps;

    /** Carries https connections for host to the stand-in listening on port (host resolves to loopback). */
    public static synchronized void route(String host, int port) {
        // Routes live in system properties: the factory can be set once per JVM, and Robolectric
        // may load this class again.
        if (System.getProperty(ROUTE) == null) {
            try {
                // Made before the factory exists, so it keeps the JDK's https handler for hosts
                // that have no stand-in here (the TLS stand-ins of other tests).
                sJdkHttps = new URL("https://localhost/");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            URL.setURLStreamHandlerFactory(new LoopbackHttps());
            System.setProperty(ROUTE, "installed");
        }
        System.setProperty(ROUTE + host, String.valueOf(port));
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "https".equals(protocol) ? this : null;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (System.getProperty(ROUTE + url.getHost()) == null) {
            return new URL(sJdkHttps, url.toExternalForm()).openConnection();
        }
        return new Connection(url);
    }

    private static class Connection extends HttpsURLConnection {
        private HttpURLConnection mInner;
        private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
        private boolean mSent;

        Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (mInner != null) {
                return;
            }
            String port = System.getProperty(ROUTE + url.getHost());
            mInner = (HttpURLConnection) new URL("http", url.getHost(), Integer.parseInt(port), url.getFile())
                    .openConnection();
            mInner.setRequestMethod(method);
            mInner.setInstanceFollowRedirects(false);
            mInner.setConnectTimeout(getConnectTimeout());
            mInner.setReadTimeout(getReadTimeout());
            for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
                for (String value : header.getValue()) {
                    mInner.addRequestProperty(header.getKey(), value);
                }
            }
            connected = true;
        }

        private HttpURLConnection response() throws IOException {
            connect();
            if (!mSent) {
                mSent = true;
                if (mBody.size() > 0) {
                    mInner.setDoOutput(true);
                    mInner.getOutputStream().write(mBody.toByteArray());
                }
                mInner.getResponseCode();
            }
            return mInner;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            connect();
            return mBody;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return response().getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return mInner == null ? null : mInner.getErrorStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return response().getResponseCode();
        }

        @Override
        public String getHeaderField(int n) {
            try {
                return response().getHeaderField(n);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public String getHeaderFieldKey(int n) {
            try {
                return response().getHeaderFieldKey(n);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public String getHeaderField(String name) {
            try {
                return response().getHeaderField(name);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public void disconnect() {
            if (mInner != null) {
                mInner.disconnect();
            }
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getCipherSuite() {
            return "TLS_AES_128_GCM_SHA256";
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() {
            return new Certificate[0];
        }
    }
}
