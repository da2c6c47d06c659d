/*
 * Builds an AsyncHttpClient whose TLS sockets come from an SSLContext that has GeoTrustManager as
 * its only trust manager. The context's JSSE socket factory is adapted to the Apache
 * SSLSocketFactory type that AsyncHttpClient accepts. Layered sockets have their host name checked
 * before use.
 */
package com.mitara.notes.http;

import com.loopj.android.http.AsyncHttpClient;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The share server's client: an AsyncHttpClient whose https connections trust only the
 * certificate that GeoTrustManager pins; the host name is still checked.
 */
public class SecureAsyncHttpClient extends AsyncHttpClient {

    public SecureAsyncHttpClient() {
        super();
        try {
            // Any failure while building the context ends construction with an
            // IllegalStateException, so the client never falls back to default trust.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {
                new GeoTrustManager()
            }, new SecureRandom());
            setSSLSocketFactory(new PinnedSSLSocketFactory(context.getSocketFactory()));
        } catch (Exception e) {
            throw new IllegalStateException("SecureAsyncHttpClient: no pinned TLS", e);
        }
    }

    /**
     * Delegates socket creation to the pinned JSSE factory while keeping Apache's host name
     * verifier.
     */
    private static class PinnedSSLSocketFactory extends SSLSocketFactory {
        private final javax.net.ssl.SSLSocketFactory mFactory;

        PinnedSSLSocketFactory(javax.net.ssl.SSLSocketFactory factory) throws Exception {
            super((KeyStore) null);
            mFactory = factory;
        }

        @Override
        public Socket createSocket() throws IOException {
            return mFactory.createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            SSLSocket sslSocket = (SSLSocket) mFactory.createSocket(socket, host, port, autoClose);
            // The inherited verifier throws an IOException when the host does not match the
            // certificate, so the socket is never returned.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }
    }
}
