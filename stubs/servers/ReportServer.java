// Stand-in for the feedback report server https://reports.example/v2/api, run on loopback
// by the tests or the start harness. POST /v2/api/report keeps the report's JSON under a new ticket and answers
// {"code":0,"data":{"tid":N}}; PUT /v2/api/log?tid=N keeps the multipart part "Log-File" under ticket N.
// Replies carry Cache-Control: no-store so that Volley caches nothing.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class ReportServer {

    private final HttpServer mServer;
    private final List<String> mReports = new ArrayList<String>();
    private final Map<Integer, byte[]> mLogs = new HashMap<Integer, byte[]>();
    private int mFailLogs;

    /** Serves on address, over TLS when ssl is given, until stop(). */
    public ReportServer(InetSocketAddress address, SSLContext ssl) throws IOException {
        if (ssl != null) {
            HttpsServer server = HttpsServer.create(address, 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            mServer = server;
        } else {
            mServer = HttpServer.create(address, 0);
        }
        mServer.createContext("/v2/api/report", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = ex.getRequestBody().readAllBytes();
                if (!"POST".equals(ex.getRequestMethod())) {
                    reply(ex, 405, "{\"code\":1}");
                    return;
                }
                int tid;
                synchronized (ReportServer.this) {
                    mReports.add(new String(body, StandardCharsets.UTF_8));
                    tid = mReports.size();
                }
                reply(ex, 200, "{\"code\":0,\"data\":{\"tid\":" + tid + "}}");
            }
        });
        mServer.createContext("/v2/api/log", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                String query = ex.getRequestURI().getQuery();
                synchronized (ReportServer.this) {
                    if (mFailLogs > 0) {
                        mFailLogs--;
                        reply(ex, 500, "{\"code\":1}");
                        return;
                    }
                    int part = body.indexOf("name=\"Log-File\"");
                    int tid = query != null && query.startsWith("tid=") ? Integer.parseInt(query.substring(4)) : 0;
                    if (!"PUT".equals(ex.getRequestMethod()) || type == null || !type.contains("boundary=")
                            || part < 0 || tid < 1 || tid > mReports.size()) {
                        reply(ex, 400, "{\"code\":1}");
                        return;
                    }
                    int start = body.indexOf("\r\n\r\n", part) + 4;
                    int end = body.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
                    mLogs.put(tid, body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
                }
                reply(ex, 200, "{\"code\":0}");
            }
        });
        mServer.start();
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The reports' JSON bodies; ticket N is entry N - 1. */
    public synchronized List<String> getReports() {
        return new ArrayList<String>(mReports);
    }

    /** The log file stored under a ticket, or null. */
    public synchronized byte[] getLog(int tid) {
        return mLogs.get(tid);
    }

    /** The next n log uploads are answered 500, as a server in trouble would. */
    public synchronized void failLogs(int n) {
        mFailLogs = n;
    }

    public void stop() {
        mServer.stop(0);
    }
}
