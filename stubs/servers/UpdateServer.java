// Stand-in for the update server http://updates.example/notes/update_info and the APK host
// http://downloads.example (Constants.APK_HOST_NAME): one plain HTTP server on loopback, which the
// harness reaches through a hosts file naming both hosts 127.0.0.1. It serves the newest version
// it is given: its info as JSON and its APK under /notes/.
package servers;

import com.draberen.updater.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
    public static final String INFO_PATH = "/notes/update_info";

    private HttpServer mServer;
    private String mInfo;
    private String mApkPath;
    private byte[] mApk;
    private int mInfoRequests;

    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = null;
                String type = null;
                synchronized (UpdateServer.this) {
                    if (INFO_PATH.equals(path)) {
                        mInfoRequests++;
                        body = mInfo == null ? null : mInfo.getBytes(StandardCharsets.UTF_8);
                        type = "application/json";
                    } else if (path.equals(mApkPath)) {
                        body = mApk;
                        type = "application/vnd.android.package-archive";
                    }
                }
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", type);
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The newest version from now on; with no APK there is no version and the info is not found.
     */
    public synchronized void setNewest(int versionCode, String versionName, byte[] apk) {
        if (apk == null) {
            mInfo = null;
            mApkPath = null;
            mApk = null;
            return;
        }
        mApkPath = "/notes/notes-" + versionName + ".apk";
        mApk = apk;
        mInfo = "{\"versionCode\": " + versionCode + ", \"versionName\": \"" + versionName
                + "\", \"url\": \"http://" + Constants.APK_HOST_NAME + mApkPath + "\"}";
    }

    public synchronized int getInfoRequests() {
        return mInfoRequests;
    }
}
