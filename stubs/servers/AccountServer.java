// Stand-in for the cloud account server (api-account.example, api-account.vendor.example,
// accounts.vendor.example, api-account.accounts.example: sign in, account info, SMS codes, register,
// e-mail change, sign out) and for the per-user agreement record on the sync host
// (api-sync-cloud.example/{uid}.json). It keeps the users registered through it, checks their
// passwords and the SMS codes it issued, and hands out tickets; a ticket older than its lifetime is
// replaced through Set-Ticket. Errors are HTTP 200 with {"errno": N}; a path it does not serve is 404.
// The SMS texts it "sends" are kept for the phone's owner to read (lastSms).
package servers;

import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class AccountServer extends CloudHttpServer {
    private static final int MAX_LOGIN_FAILURES = 3;

    private static class User {
        String uid;
        String cellphone;
        String email;
        String password;
        String agree;
        String secret;
        String token;
        int failures;
    }

    private final Map<String, User> mUsers = new HashMap<String, User>();
    private final Map<String, String> mTickets = new HashMap<String, String>();
    private final Map<String, Long> mTicketTimes = new HashMap<String, Long>();
    private final Map<String, String> mSms = new HashMap<String, String>();
    private final Random mRandom = new Random();
    private long mTicketLifetime = Long.MAX_VALUE;
    private String mCaptcha;
    private int mCaptchas;

    /** A user registered earlier; returns the uid. */
    public synchronized String addUser(String cellphone, String email, String password,
            String agree) {
        User user = new User();
        user.uid = String.valueOf(10000 + mUsers.size());
        user.cellphone = cellphone;
        user.email = email;
        user.password = password;
        user.agree = agree;
        mUsers.put(user.uid, user);
        return user.uid;
    }

    public synchronized String lastSms(String cellphone) {
        return mSms.get(cellphone);
    }

    public synchronized String captcha() {
        return mCaptcha;
    }

    public synchronized boolean isTicketValid(String ticket) {
        return mTickets.containsKey(ticket);
    }

    /** A sign-in of the user elsewhere; returns its ticket. */
    public synchronized String newTicket(String uid) {
        return newTicket(mUsers.get(uid));
    }

    public synchronized String ticketOf(String uid) {
        for (Map.Entry<String, String> ticket : mTickets.entrySet()) {
            if (ticket.getValue().equals(uid)) {
                return ticket.getKey();
            }
        }
        return null;
    }

    public synchronized String emailOf(String uid) {
        return mUsers.get(uid).email;
    }

    public synchronized void setTicketLifetime(long millis) {
        mTicketLifetime = millis;
    }

    @Override
    protected synchronized Response handle(Request request) throws Exception {
        JSONObject in = request.json();
        String call = request.method + " " + request.path;
        String ticket = request.headers.get("Ticket");
        User user = ticket == null ? null : mUsers.get(mTickets.get(ticket));
        Response response;
        if (call.equals("POST /v2/tickets/")) {
            response = login(in);
        } else if (call.equals("POST /v2/cellphone/")) {
            response = cellphone(in);
        } else if (call.equals("POST /v2/users/")) {
            response = register(in);
        } else if (call.startsWith("GET /captcha/")) {
            BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.drawString(mCaptcha, 20, 20);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return new Response(200, "image/png", png.toByteArray());
        } else if (!request.path.startsWith("/v2/") && !request.path.endsWith(".json")) {
            return Response.json(404, new JSONObject().put("code", 404));
        } else if (user == null) {
            response = error(1602);
        } else {
            response = withTicket(request, user, in);
        }
        if (user != null && System.currentTimeMillis() - mTicketTimes.get(ticket) >= mTicketLifetime
                && mTickets.containsKey(ticket)) {
            mTickets.remove(ticket);
            response.headers.put("Set-Ticket", newTicket(user) + "; Path=/");
        }
        return response;
    }

    private Response withTicket(Request request, User user, JSONObject in) throws Exception {
        String call = request.method + " " + request.path;
        String users = "/v2/users/" + user.uid + "/";
        if (call.equals("GET /v2/w/")) {
            JSONObject data = new JSONObject().put("uid", user.uid)
                    .put("cellphone", user.cellphone == null ? "" : user.cellphone)
                    .put("email", user.email == null ? "" : user.email).put("nickname", "")
                    .put("active", user.cellphone == null ? 0 : 1).put("avatar_url", "")
                    .put("avatar", "");
            return ok(data);
        } else if (call.equals("DELETE /v2/tickets/")) {
            mTickets.remove(request.headers.get("Ticket"));
            return ok(null);
        } else if (call.equals("GET /v2/w/protection/")) {
            user.secret = Long.toHexString(mRandom.nextLong());
            return ok(new JSONObject().put("secret", user.secret));
        } else if (call.equals("POST " + users + "token/")) {
            if (!in.optString("secret").equals(user.secret)) {
                return error(1402);
            }
            sendSms(user.cellphone);
            return ok(null);
        } else if (call.equals("PUT " + users + "token/")) {
            if (!checkSms(user.cellphone, in.optString("cellphone_code"))) {
                return error(1302);
            }
            user.token = Long.toHexString(mRandom.nextLong());
            return ok(user.token);
        } else if (call.equals("PUT " + users + "email/")) {
            String email = in.getJSONObject("user").getString("email");
            if (user.token == null || !user.token.equals(in.getJSONObject("ext").optString("token"))) {
                return error(1402);
            } else if (find(null, email) != null) {
                return error(1209);
            }
            user.email = email;
            user.token = null;
            return ok(null);
        } else if (request.path.equals("/" + user.uid + ".json")) {
            // the agreement record on the sync host: PUT records the time of agreeing
            if (request.method.equals("PUT")) {
                user.agree = String.valueOf(System.currentTimeMillis() / 1000);
            }
            return Response.json(200, new JSONObject().put("agree", user.agree));
        }
        return Response.json(404, new JSONObject().put("code", 404));
    }

    private Response login(JSONObject in) throws Exception {
        String cellphone = in.optString("cellphone", null);
        User user = find(cellphone, in.optString("email", null));
        if (user == null) {
            return error(cellphone != null ? 1205 : 1208);
        }
        if (user.failures >= MAX_LOGIN_FAILURES && !in.optString("captcha").equals(mCaptcha)) {
            return captcha(1502);
        }
        if (!user.password.equals(in.optString("password"))) {
            user.failures++;
            return user.failures >= MAX_LOGIN_FAILURES ? captcha(1501) : error(1107);
        }
        user.failures = 0;
        return ok(new JSONObject().put("user", new JSONObject().put("uid", user.uid))
                .put("ticket", newTicket(user)));
    }

    private Response cellphone(JSONObject in) throws Exception {
        String cellphone = in.getString("cellphone");
        if ("make".equals(in.optString("action"))) {
            if (find(cellphone, null) != null) {
                return error(1206);
            } else if (find(null, in.optString("email", null)) != null) {
                return error(1209);
            }
            sendSms(cellphone);
            return ok(null);
        }
        return checkSms(cellphone, in.optString("cellphone_code")) ? ok(null) : error(1302);
    }

    private Response register(JSONObject in) throws Exception {
        JSONObject account = in.getJSONObject("user");
        JSONObject ext = in.getJSONObject("ext");
        String cellphone = account.getString("cellphone");
        if (!checkSms(cellphone, ext.optString("cellphone_code"))) {
            return error(1302);
        } else if (find(cellphone, null) != null) {
            return error(1206);
        } else if (find(null, account.getString("email")) != null) {
            return error(1209);
        }
        mSms.remove(cellphone);
        User user = mUsers.get(addUser(cellphone, account.getString("email"),
                account.getString("password"), "0"));
        return ok(new JSONObject().put("user", new JSONObject().put("uid", user.uid))
                .put("ticket", ext.optBoolean("login") ? newTicket(user) : JSONObject.NULL));
    }

    private User find(String cellphone, String email) {
        for (User user : mUsers.values()) {
            if ((cellphone != null && cellphone.equals(user.cellphone))
                    || (email != null && email.equalsIgnoreCase(user.email))) {
                return user;
            }
        }
        return null;
    }

    private void sendSms(String cellphone) {
        mSms.put(cellphone, String.valueOf(100000 + mRandom.nextInt(900000)));
    }

    private boolean checkSms(String cellphone, String code) {
        return code.equals(mSms.get(cellphone));
    }

    private String newTicket(User user) {
        String ticket = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
        mTickets.put(ticket, user.uid);
        mTicketTimes.put(ticket, System.currentTimeMillis());
        return ticket;
    }

    private Response captcha(int errno) throws Exception {
        mCaptcha = String.valueOf(1000 + mRandom.nextInt(9000));
        return Response.json(200, new JSONObject().put("errno", errno).put("data",
                new JSONObject().put("captcha", "https://api-account.example/captcha/"
                        + (++mCaptchas) + ".png")));
    }

    private static Response ok(Object data) throws Exception {
        JSONObject json = new JSONObject().put("errno", 0);
        if (data != null) {
            json.put("data", data);
        }
        return Response.json(200, json);
    }

    private static Response error(int errno) throws Exception {
        return Response.json(200, new JSONObject().put("errno", errno));
    }
}
