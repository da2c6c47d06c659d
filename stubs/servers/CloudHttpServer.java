// Stand-in base for the cloud servers (the account server; the sync server can share it): a minimal
// HTTP/1.1 server on loopback, one request per connection. It writes header names exactly as given,
// which com.sun.net.httpserver does not (CommonHttpUtils reads Set-Ticket and Cloud-Version
// case-sensitively), and unpacks the gzip bodies the client sends. The harness carries the client's
// https connections to it (see com.draberen.common.testing.CloudRoutes in src/test).
package servers;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public abstract class CloudHttpServer {
    private ServerSocket mSocket;

    public static class Request {
        public String method;
        public String path;
        public String query;
        public final Map<String, String> headers = new TreeMap<String, String>(
                String.CASE_INSENSITIVE_ORDER);
        public byte[] body;

        public JSONObject json() throws Exception {
            return body.length == 0 ? new JSONObject()
                    : new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    public static class Response {
        public int status;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] body;

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.body = body;
            headers.put("Content-Type", type);
        }

        public static Response json(int status, JSONObject json) {
            return new Response(status, "application/json",
                    json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    protected abstract Response handle(Request request) throws Exception;

    /** Listens on a free loopback port, which it returns. */
    public int start() throws IOException {
        mSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mSocket.isClosed()) {
                    try {
                        serve(mSocket.accept());
                    } catch (IOException e) {
                        // closed, or one broken connection
                    }
                }
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        return mSocket.getLocalPort();
    }

    public void stop() throws IOException {
        mSocket.close();
    }

    private void serve(Socket socket) throws IOException {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Request request = new Request();
            String[] line = readLine(in).split(" ");
            request.method = line[0];
            int query = line[1].indexOf('?');
            request.path = query < 0 ? line[1] : line[1].substring(0, query);
            request.query = query < 0 ? null : line[1].substring(query + 1);
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                request.headers.put(header.substring(0, colon).trim(),
                        header.substring(colon + 1).trim());
            }
            String length = request.headers.get("Content-Length");
            request.body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
            if (request.body.length > 0
                    && "gzip".equalsIgnoreCase(request.headers.get("Content-Encoding"))) {
                request.body = new GZIPInputStream(new ByteArrayInputStream(request.body))
                        .readAllBytes();
            }
            Response response;
            try {
                response = handle(request);
            } catch (Throwable e) {
                response = Response.json(500, new JSONObject());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(("HTTP/1.1 " + response.status + " Stand-in\r\n").getBytes(
                    StandardCharsets.ISO_8859_1));
            response.headers.put("Content-Length", String.valueOf(response.body.length));
            response.headers.put("Connection", "close");
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                out.write((header.getKey() + ": " + header.getValue() + "\r\n").getBytes(
                        StandardCharsets.ISO_8859_1));
            }
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(request.method)) {
                out.write(response.body);
            }
            OutputStream stream = socket.getOutputStream();
            stream.write(out.toByteArray());
            stream.flush();
        } finally {
            socket.close();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
