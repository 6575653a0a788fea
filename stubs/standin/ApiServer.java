// Stand-in for the app's backend: every /api endpoint the app calls, on one NanoHTTPD server on 127.0.0.1, kept in memory.
// Sign-in and VIP are plain (VIP never active, orders never paid, SMS codes go to this log); feedback and version are real.
// A login from another device signs the user's other devices out: their tokens answer 1010.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.solmenix.archiveshot.BuildConfig;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;

public final class ApiServer extends NanoHTTPD {
    private static final int BG_W = 300, BG_H = 150, PIECE = 50;
    private static ApiServer shared;
    /** The SMS codes issued, by phone (also written to the log). */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** Submitted feedback, in order. */
    public final List<JSONObject> feedback = new ArrayList<>();
    /** Feedback accepted per device a day (test hook). */
    public volatile int feedbackPerDay = 3;
    /** The gap x of each captcha issued, by captchaId; the order numbers created, in order. */
    public final Map<String, Integer> captchas = new HashMap<>();
    public final List<String> orders = new ArrayList<>();
    private final Set<String> captchaTokens = new HashSet<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>(), tokenDevices = new HashMap<>();
    private final Set<String> kicked = new HashSet<>();
    private final Map<String, Integer> feedbackCounts = new HashMap<>();
    private final Random random = new Random();

    /** Port 0 picks a free port. */
    public ApiServer(int port) {
        super("127.0.0.1", port);
    }

    /** One server per JVM on a free port, with api.base.url pointed at it; call it before the app reads BuildConfig. */
    public static synchronized ApiServer shared() throws IOException {
        if (shared == null) {
            shared = new ApiServer(0);
            shared.start(SOCKET_READ_TIMEOUT, true);
            System.setProperty("api.base.url", shared.baseUrl());
        }
        return shared;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/api";
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        String path = session.getUri().replaceFirst("^/api", "");
        JSONObject reply;
        try {
            Map<String, String> files = new HashMap<>();
            if (session.getMethod() == Method.POST) session.parseBody(files);
            JSONObject body = new JSONObject(files.getOrDefault("postData", "{}"));
            String token = session.getHeaders().getOrDefault("authorization", "").replaceFirst("^Bearer ", "");
            reply = handle(path, session.getParms(), body, token, session.getHeaders().getOrDefault("x-device-id", ""));
        } catch (Exception e) {
            reply = reply(9001, "server error: " + e, null);
        }
        log(session.getMethod() + " " + path + " -> " + reply.optInt("code"));
        return newFixedLengthResponse(reply.optInt("code") == 404 ? Response.Status.NOT_FOUND : Response.Status.OK,
                "application/json; charset=utf-8", reply.toString());
    }

    private JSONObject handle(String path, Map<String, String> query, JSONObject body, String token, String deviceId)
            throws Exception {
        JSONObject user = users.get(accessTokens.get(token));
        String phone = body.optString("phone");
        switch (path) {
            case "/auth/captcha/generate": {
                String id = UUID.randomUUID().toString();
                int gapX = PIECE + random.nextInt(BG_W - 2 * PIECE), sliderY = random.nextInt(BG_H - PIECE);
                captchas.put(id, gapX);
                return ok(new JSONObject().put("captchaId", id).put("sliderY", sliderY)
                        .put("bgWidth", BG_W).put("bgHeight", BG_H)
                        .put("backgroundImage", png(BG_W, BG_H, gapX, sliderY)).put("sliderImage", png(PIECE, PIECE, -1, 0)));
            }
            case "/auth/captcha/verify": {
                Integer gapX = captchas.remove(body.optString("captchaId"));
                if (gapX == null || Math.abs(body.optInt("sliderX", -100) - gapX) > 5) return reply(3008, "captcha failed", null);
                String captchaToken = UUID.randomUUID().toString();
                captchaTokens.add(captchaToken);
                return ok(new JSONObject().put("captchaToken", captchaToken));
            }
            case "/auth/sms/request":
                if (!phone.matches("1\\d{10}")) return reply(3001, "invalid phone", null);
                return sendSms(phone, body);
            case "/user/phone/send-verify-code":
                if (user == null) return reply(1008, "token invalid", null);
                if (user.optString("phone").isEmpty()) return reply(3001, "no phone bound", null);
                return sendSms(user.getString("phone"), body);
            case "/auth/login/sms": {
                JSONObject error = checkSms(phone, body.optString("smsCode"));
                if (error != null) return error;
                JSONObject found = find(phone);
                return found == null ? reply(1004, "user not found", null) : login(found, deviceId);
            }
            case "/auth/login/password": {
                JSONObject found = find(body.optString("identifier"));
                if (found == null) return reply(1004, "user not found", null);
                return found.getString("password").equals(body.optString("password"))
                        ? login(found, deviceId) : reply(1002, "wrong password", null);
            }
            case "/auth/register": {
                String name = body.optString("displayName"), password = body.optString("password");
                if (!phone.matches("1\\d{10}")) return reply(3001, "invalid phone", null);
                if (name.isEmpty()) return reply(2001, "display name required", null);
                if (!validPassword(password)) return reply(1001, "invalid password", null);
                if (find(phone) != null) return reply(2003, "phone already registered", null);
                if (find(name) != null) return reply(2002, "display name taken", null);
                JSONObject error = checkSms(phone, body.optString("smsCode"));
                if (error != null) return error;
                return login(addUser(phone, name, password), deviceId);
            }
            case "/auth/password/reset": {
                JSONObject found = find(phone);
                if (found == null) return reply(1004, "user not found", null);
                if (!validPassword(body.optString("newPassword"))) return reply(1001, "invalid password", null);
                JSONObject error = checkSms(phone, body.optString("smsCode"));
                if (error != null) return error;
                found.put("password", body.getString("newPassword"));
                return login(found, deviceId);
            }
            case "/auth/token/refresh": {
                if (kicked.remove(body.optString("refreshToken"))) return reply(1010, "signed in on another device", null);
                JSONObject found = users.get(refreshTokens.get(body.optString("refreshToken")));
                return found == null ? reply(1008, "refresh token invalid", null) : login(found, deviceId);
            }
            case "/feedback/submit": {
                String key = deviceId + "|" + java.time.LocalDate.now();
                if (feedbackCounts.getOrDefault(key, 0) >= feedbackPerDay) return reply(9002, "too many feedback submissions today", null);
                feedbackCounts.merge(key, 1, Integer::sum);
                feedback.add(body.put("deviceId", deviceId).put("userId", user == null ? "" : user.getString("userId"))
                        .put("time", System.currentTimeMillis()));
                log("feedback " + body);
                return ok(null);
            }
            case "/app/version":
                return ok(new JSONObject()
                        .put("latestVersionCode", Integer.getInteger("api.version.code", BuildConfig.VERSION_CODE))
                        .put("latestVersionName", System.getProperty("api.version.name", BuildConfig.VERSION_NAME))
                        .put("releaseNotes", System.getProperty("api.version.notes", "")));
        }
        if (!path.startsWith("/user/") && !path.startsWith("/vip/") && !path.equals("/auth/logout")) {
            return reply(404, "not found", null);
        }
        if (kicked.contains(token)) return reply(1010, "signed in on another device", null);
        if (user == null) return reply(1008, "token invalid", null);
        String userId = user.getString("userId");
        switch (path) {
            case "/auth/logout":
                accessTokens.remove(token);
                refreshTokens.remove(body.optString("refreshToken"));
                return ok(null);
            case "/user/profile":
                return ok(profile(user));
            case "/user/phone/bind": {
                String old = user.optString("phone");
                if (!old.isEmpty() && !old.equals(phone)) {
                    if (body.optString("oldSmsCode").isEmpty()) return reply(2005, "verify the old phone first", null);
                    JSONObject error = checkSms(old, body.optString("oldSmsCode"));
                    if (error != null) return error;
                }
                JSONObject owner = find(phone);
                if (owner != null && owner != user) return reply(2003, "phone already registered", null);
                JSONObject error = checkSms(phone, body.optString("smsCode"));
                if (error != null) return error;
                user.put("phone", phone);
                return ok(profile(user));
            }
            case "/user/password/change":
                if (!user.getString("password").equals(body.optString("oldPassword"))) return reply(1003, "old password wrong", null);
                if (!validPassword(body.optString("newPassword"))) return reply(1001, "invalid password", null);
                user.put("password", body.getString("newPassword"));
                return ok(null);
            case "/user/delete":
                users.remove(userId);
                accessTokens.values().removeIf(userId::equals);
                refreshTokens.values().removeIf(userId::equals);
                return ok(null);
            case "/vip/status":
                return ok(new JSONObject().put("active", false));
            case "/vip/pricing":
                return ok(new JSONObject().put("amountCents", 2990));
            case "/vip/order/create": {
                if (!"ALIPAY".equals(query.get("payChannel"))) return reply(4005, "pay channel unsupported", null);
                String orderNo = "VIP" + System.currentTimeMillis() + random.nextInt(1000);
                orders.add(orderNo);
                return ok(new JSONObject().put("orderNo", orderNo).put("alipaySandbox", true)
                        .put("orderString", "out_trade_no=" + orderNo + "&total_amount=29.90&subject=VIP"));
            }
            case "/vip/order/query":
                return ok(new JSONObject().put("orderNo", query.get("orderNo")).put("payStatus", "WAIT_BUYER_PAY"));
            default:
                return reply(404, "not found", null);
        }
    }

    private JSONObject sendSms(String phone, JSONObject body) {
        if (!captchaTokens.remove(body.optString("captchaToken"))) return reply(3007, "captcha required", null);
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        log("SMS code for " + phone + ": " + code);
        return ok(null);
    }

    /** Null when the code is the one issued to the phone (it is used up then), else the error reply. */
    private JSONObject checkSms(String phone, String code) {
        String issued = smsCodes.get(phone);
        if (issued == null) return reply(3002, "sms code not requested", null);
        if (!issued.equals(code)) return reply(3003, "invalid sms code", null);
        smsCodes.remove(phone);
        return null;
    }

    private JSONObject find(String phoneOrName) {
        for (JSONObject u : users.values()) {
            if (u.optString("phone").equals(phoneOrName) || u.optString("displayName").equals(phoneOrName)) return u;
        }
        return null;
    }

    /** A user made directly (test hook), as /auth/register would. */
    public synchronized JSONObject addUser(String phone, String displayName, String password) throws Exception {
        JSONObject created = new JSONObject().put("userId", "u" + UUID.randomUUID().toString().substring(0, 8))
                .put("displayName", displayName).put("phone", phone).put("password", password);
        users.put(created.getString("userId"), created);
        return created;
    }

    private JSONObject login(JSONObject user, String deviceId) throws Exception {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString(), userId = user.getString("userId");
        for (Map<String, String> tokens : List.of(accessTokens, refreshTokens)) {
            tokens.entrySet().removeIf(e -> e.getValue().equals(userId) && !deviceId.equals(tokenDevices.get(e.getKey()))
                    && kicked.add(e.getKey()));
        }
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        tokenDevices.put(access, deviceId);
        tokenDevices.put(refresh, deviceId);
        return ok(profile(user).put("accessToken", access).put("refreshToken", refresh));
    }

    private static JSONObject profile(JSONObject user) throws Exception {
        return new JSONObject().put("userId", user.getString("userId"))
                .put("displayName", user.getString("displayName")).put("phone", user.optString("phone"));
    }

    private static boolean validPassword(String password) {
        return password.matches("(?=.*[A-Za-z])(?=.*\\d).{8,20}");
    }

    /** A plain PNG: a light background with a dark gap square at (gapX, gapY), or a plain piece when gapX < 0. */
    private static String png(int w, int h, int gapX, int gapY) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(gapX < 0 ? new Color(0xF5A623) : new Color(0xB3D4F5));
        g.fillRect(0, 0, w, h);
        if (gapX >= 0) {
            g.setColor(new Color(0x445566));
            g.fillRect(gapX, gapY, PIECE, PIECE);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static JSONObject ok(JSONObject data) {
        return reply(0, "ok", data);
    }

    private static JSONObject reply(int code, String message, JSONObject data) {
        try {
            return new JSONObject().put("code", code).put("message", message).put("data", data == null ? new JSONObject() : data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String line) {
        System.out.println("[ApiServer] " + line);
    }
}
