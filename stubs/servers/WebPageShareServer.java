// Stand-in for the web-page share server https://cloud.example/apps/note-share/index.php,
// run on loopback port 443 over TLS by the tests and reached through the hosts file. POSTs are routed on the
// query parameter r and need a Ticket header (else errInfo 1701): fileExists answers 0 for each picture it has
// not stored; upload keeps the body under imageName when Content-MD5 is its hex MD5 (else 400); create keeps
// the page and answers its id and URL https://cloud.example/s/<id>; publish and cancel mark the page. GET
// /s/<id> serves the page as HTML, its pictures at /s/img/<name>; a cancelled page is gone (404).
package servers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class WebPageShareServer {
    private static final String API = "/apps/note-share/index.php";
    private static final Pattern IMAGE = Pattern.compile("<image w=.*? h=.*? describe=.*? name=(.*?)>");

    /** One page as it was created. */
    public static class Page {
        public final String title;
        public final String content;
        public final int markdown;
        public boolean published;
        public boolean cancelled;

        Page(String title, String content, int markdown) {
            this.title = title;
            this.content = content;
            this.markdown = markdown;
        }
    }

    private HttpsServer mServer;
    private final Map<String, byte[]> mImages = new HashMap<String, byte[]>();
    private final List<Page> mPages = new ArrayList<Page>();
    private final List<String> mRequests = new ArrayList<String>();
    private int mFailUploads;
    private CountDownLatch mHold = new CountDownLatch(0);

    /** Waits up to a minute for port 443 while another stand-in still holds it. */
    public void start(SSLContext context) throws Exception {
        for (int i = 0; mServer == null; i++) {
            try {
                mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            } catch (BindException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        mServer.setHttpsConfigurator(new HttpsConfigurator(context));
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = ex.getRequestBody().readAllBytes();
                if (String.valueOf(ex.getRequestURI().getQuery()).startsWith("r=api/upload")) {
                    synchronized (WebPageShareServer.this) {
                        mRequests.add(ex.getRequestURI().getQuery() + " " + ex.getRequestHeaders().getFirst("Ticket"));
                    }
                    await(mHold);
                }
                Object[] answer;
                synchronized (WebPageShareServer.this) {
                    answer = answer(ex, body);
                }
                byte[] out = answer[1] instanceof byte[] ? (byte[]) answer[1]
                        : ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", (String) answer[2]);
                ex.sendResponseHeaders((Integer) answer[0], out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Each API request as "<query> <ticket>", in order. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(mRequests);
    }

    public synchronized Page page(int id) {
        return mPages.get(id - 1);
    }

    /** Forgets everything: a new server. */
    public synchronized void reset() {
        mImages.clear();
        mPages.clear();
        mRequests.clear();
        mFailUploads = 0;
        mHold.countDown();
    }

    /** A picture the server has already, as from an earlier share. */
    public synchronized void putImage(String name, byte[] bytes) {
        mImages.put(name, bytes);
    }

    /** Uploads get no answer until release(). */
    public synchronized void holdUploads() {
        mHold = new CountDownLatch(1);
    }

    public synchronized void release() {
        mHold.countDown();
    }

    /** The next n uploads are answered 500. */
    public synchronized void failUploads(int n) {
        mFailUploads = n;
    }

    private Object[] answer(HttpExchange ex, byte[] body) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        if (!API.equals(path)) {
            Page page = path.matches("/s/\\d+") ? pageOrNull(Integer.parseInt(path.substring(3))) : null;
            if (page != null && !page.cancelled) {
                return new Object[] { 200, html(page), "text/html; charset=utf-8" };
            }
            byte[] image = path.startsWith("/s/img/") ? mImages.get(path.substring(7)) : null;
            return image != null ? new Object[] { 200, image, "image/jpeg" }
                    : new Object[] { 404, "not found", "text/plain" };
        }
        String ticket = ex.getRequestHeaders().getFirst("Ticket");
        if (!query.startsWith("r=api/upload")) {
            mRequests.add(query + " " + ticket);
        }
        if (ticket == null || ticket.isEmpty()) {
            return json("{\"code\":1701,\"errInfo\":{\"1701\":\"not logged in\"},\"data\":{}}");
        }
        String r = query.replaceAll("^r=([^&]*).*$", "$1");
        if (r.equals("api/upload")) {
            String md5 = String.format("%032x", new BigInteger(1, md5(body)));
            if (mFailUploads > 0) {
                mFailUploads--;
                return new Object[] { 500, "{\"code\":1}", "application/json" };
            }
            if (!md5.equals(ex.getRequestHeaders().getFirst("Content-MD5"))) {
                return new Object[] { 400, "{\"code\":1}", "application/json" };
            }
            mImages.put(query.substring(query.indexOf("imageName=") + 10), body);
            return json("{\"code\":0,\"errInfo\":{},\"data\":{}}");
        }
        JsonObject in = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (r.equals("api/fileExists")) {
            JsonObject data = new JsonObject();
            for (JsonElement name : in.getAsJsonArray("images")) {
                data.addProperty(name.getAsString(), mImages.containsKey(name.getAsString()) ? 1 : 0);
            }
            return json("{\"data\":" + data + "}");
        }
        if (r.equals("api/create")) {
            mPages.add(new Page(in.get("title").getAsString(), in.get("content").getAsString(),
                    in.get("markdown").getAsInt()));
            int id = mPages.size();
            return json("{\"code\":0,\"errInfo\":{},\"data\":{\"url\":\"https://cloud.example/s/" + id
                    + "\",\"is_share\":0,\"id\":\"" + id + "\"}}");
        }
        Page page = pageOrNull(in.get("id").getAsInt());
        if (page == null || !(r.equals("api/publish") || r.equals("api/cancel"))) {
            return new Object[] { 400, "{\"code\":1}", "application/json" };
        }
        page.published |= r.equals("api/publish");
        page.cancelled |= r.equals("api/cancel");
        return json("{\"code\":0,\"errInfo\":{},\"data\":{}}");
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Page pageOrNull(int id) {
        return id >= 1 && id <= mPages.size() ? mPages.get(id - 1) : null;
    }

    private static String html(Page page) {
        StringBuilder sb = new StringBuilder("<html><head><title>" + escape(page.title) + "</title></head><body>");
        Matcher m = IMAGE.matcher(page.content);
        int index = 0;
        while (m.find()) {
            sb.append(escape(page.content.substring(index, m.start())));
            sb.append("<img src=\"/s/img/").append(escape(m.group(1))).append("\">");
            index = m.end();
        }
        return sb.append(escape(page.content.substring(index))).append("</body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    private static Object[] json(String json) {
        return new Object[] { 200, json, "application/json; charset=utf-8" };
    }

    private static byte[] md5(byte[] body) {
        try {
            return MessageDigest.getInstance("MD5").digest(body);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
