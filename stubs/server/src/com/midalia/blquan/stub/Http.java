// Stand-in for the app's HTTP servers (AppConfig.WEB_SERVER_URL, API_SERVER_URL, BBS_SERVER_URL,
// GAME_SERVER_URL): routes each request of the app to a handler that answers in JSON from the Store.
package com.midalia.blquan.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Http {

    /** The four HTTP bases of AppConfig. */
    public static final String WEB = "web", API = "api", BBS = "bbs", GAME = "game";

    /** One uploaded file of a multipart body. */
    static class Part {
        String field;
        String fileName;
        byte[] bytes;
    }

    /** One request: query, form and multipart fields, and the decoded data= JSON. */
    static class Req {
        String method;
        String path;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final List<Part> files = new ArrayList<Part>();
        JsonObject data;

        /** A parameter, looked up in data= JSON first, then in the query/form/multipart fields. */
        String p(String key) {
            if (data != null && data.has(key) && !data.get(key).isJsonNull()) {
                JsonElement e = data.get(key);
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return params.get(key);
        }

        int i(String key, int def) {
            String v = p(key);
            try {
                return v == null || v.trim().length() == 0 ? def : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean has(String key) {
            String v = p(key);
            return v != null && v.length() > 0;
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    final Store store;
    /** Sends the forum notices (a reply to a user's post or comment) over XMPP. */
    private final Xmpp xmpp;
    private final Map<String, Handler> routes = new HashMap<String, Handler>();
    private final Map<String, HttpServer> servers = new LinkedHashMap<String, HttpServer>();
    private final Map<String, String> urls = new LinkedHashMap<String, String>();
    private final ExecutorService pool = Executors.newCachedThreadPool();

    Http(Store store, Xmpp xmpp) {
        this.store = store;
        this.xmpp = xmpp;
        PeopleRoutes.add(this);
        accountRoutes();
        forumRoutes();
        FindRoutes.add(this);
    }

    /** Binds one server per base on 127.0.0.1; ports[i] 0 takes a free port. */
    void start(int web, int api, int bbs, int game) throws IOException {
        String[] bases = {WEB, API, BBS, GAME};
        int[] ports = {web, api, bbs, game};
        for (int i = 0; i < bases.length; i++) {
            final String base = bases[i];
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", ports[i]), 0);
            s.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    serve(base, ex);
                }
            });
            s.setExecutor(pool);
            s.start();
            servers.put(base, s);
            urls.put(base, "http://127.0.0.1:" + s.getAddress().getPort());
        }
        store.fileBase = urls.get(WEB);
    }

    String url(String base) {
        return urls.get(base);
    }

    void stop() {
        for (HttpServer s : servers.values()) {
            s.stop(0);
        }
        pool.shutdownNow();
    }

    void route(String base, String path, Handler h) {
        routes.put(base + path, h);
    }

    // ---- plumbing

    private void serve(String base, HttpExchange ex) throws IOException {
        try {
            Req r = parse(ex);
            if (base.equals(WEB) && r.path.startsWith("/file/") && r.method.equals("GET")) {
                Store.StoredFile f = store.file(r.path.substring("/file/".length()));
                if (f == null) {
                    reply(ex, 404, "text/plain; charset=UTF-8", "no such file".getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = f.id.endsWith(".jpg") ? "image/jpeg" : f.id.endsWith(".png") ? "image/png"
                            : f.id.endsWith(".amr") ? "audio/amr" : "application/octet-stream";
                    reply(ex, 200, type, f.bytes);
                }
                return;
            }
            Handler h = routes.get(base + r.path);
            Object out;
            int status = 200;
            if (h == null) {
                status = 404;
                out = fail("404", "no such interface: " + r.path);
            } else {
                out = h.handle(r);
            }
            if (out instanceof FindRoutes.Page) {
                reply(ex, status, "text/html; charset=UTF-8", ((FindRoutes.Page) out).html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply(ex, status, "application/json; charset=UTF-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "application/json; charset=UTF-8",
                    GSON.toJson(fail("9999", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath();
        while (r.path.length() > 1 && r.path.endsWith("/")) {
            r.path = r.path.substring(0, r.path.length() - 1);
        }
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0) {
            if (type != null && type.toLowerCase().startsWith("multipart/")) {
                parseMultipart(body, type, r);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), r.params);
            }
        }
        String data = r.params.get("data");
        if (data != null) {
            String d = data.trim();
            // Screens post data=Uri.encode(json) through Volley, which form-encodes it again.
            if (d.startsWith("%7B") || d.startsWith("%7b") || d.startsWith("%5B") || d.startsWith("%5b")) {
                d = decode(d);
            }
            try {
                JsonElement e = JsonParser.parseString(d);
                if (e.isJsonObject()) {
                    r.data = e.getAsJsonObject();
                }
            } catch (RuntimeException ignored) {
                // not JSON: stays a plain parameter
            }
        }
        return r;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.length() == 0) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.put(k, v);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parseMultipart(byte[] body, String type, Req r) {
        String boundary = null;
        for (String piece : type.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) {
                boundary = piece.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLine(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int sep = 4;
            if (headerEnd < 0 || headerEnd > end) {
                headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                sep = 2;
            }
            if (headerEnd >= 0 && headerEnd <= end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headerEnd + sep, Math.max(headerEnd + sep, end));
                String name = headerParam(headers, "name");
                String fileName = headerParam(headers, "filename");
                if (fileName != null) {
                    Part p = new Part();
                    p.field = name;
                    p.fileName = fileName;
                    p.bytes = content;
                    r.files.add(p);
                } else if (name != null) {
                    r.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String key) {
        for (String line : headers.split("\r?\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) {
                continue;
            }
            for (String piece : line.split(";")) {
                piece = piece.trim();
                if (piece.startsWith(key + "=")) {
                    return piece.substring(key.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int skipLine(byte[] b, int from) {
        while (from < b.length && b[from] != '\n') {
            from++;
        }
        return from + 1;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("code", "0000");
        m.put("msg", "");
        return m;
    }

    static Map<String, Object> fail(String code, String msg) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("code", code);
        m.put("msg", msg);
        return m;
    }

    static String swapHalves(String pwd) {
        return pwd.substring(3, 6) + pwd.substring(0, 3);
    }

    Map<String, Object> userJson(Store.User u) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("uid", u.uid);
        m.put("loginEmail", u.address());
        m.put("nickname", u.nickname);
        m.put("headIcon", u.headIcon);
        m.put("thumbnail", u.thumbnail);
        m.put("birthday", u.birthday);
        m.put("jobTitle", u.jobTitle);
        m.put("live", u.live);
        m.put("sex", u.sex);
        m.put("phoneNum", u.phoneNum);
        m.put("star", u.star);
        m.put("constellation", Store.constellation(u.birthday));
        m.put("interests", u.interests);
        m.put("complete", u.complete);
        m.put("state", u.state);
        m.put("jobIndustry", u.jobIndustry);
        m.put("industry", u.industry);
        m.put("schoolName", u.schoolName);
        m.put("companyName", store.companyOf(u));
        m.put("home", u.home);
        return m;
    }

    // ---- account routes

    private void accountRoutes() {
        route(WEB, "/file/upload", new Handler() {
            public Object handle(Req r) {
                if (r.files.isEmpty()) {
                    return fail("0001", "没有上传文件");
                }
                StringBuilder refs = new StringBuilder();
                for (Part p : r.files) {
                    if (refs.length() > 0) {
                        refs.append(',');
                    }
                    refs.append(store.fileUrl(store.putFile(p.bytes, p.fileName)));
                }
                Map<String, Object> m = ok();
                m.put("msg", refs.toString());
                return m;
            }
        });

        route(WEB, "/user/register", new Handler() {
            public Object handle(Req r) {
                String username = r.p("username");
                String password = r.p("password");
                int verifyType = r.i("verifyType", 0);
                if (username == null || username.trim().length() == 0) {
                    return fail("0002", "请填写账号");
                }
                if (password == null || password.length() != 6) {
                    return fail("0002", "密码格式错误");
                }
                if (verifyType == 1 && !r.has("image")) {
                    return fail("0002", "请上传工作证照片");
                }
                String code;
                Store.User u;
                synchronized (store) {
                    u = store.byUsername(username);
                    if (u != null && u.state != 0) {
                        return fail("0003", "该账号已注册，请直接登录");
                    }
                    if (u == null) {
                        u = store.addUser(username, password, verifyType);
                        code = "0000";
                    } else {
                        u.password = password;
                        u.verifyType = verifyType;
                        code = "407";
                    }
                    u.image = r.p("image");
                    u.channel = r.p("channel");
                    u.resource = r.p("resource");
                    if (verifyType == 0 && !store.companies.containsKey(u.domain)) {
                        code = "405";
                    }
                }
                if (verifyType == 0) {
                    store.sendCode(u.address(), "邮箱验证码：");
                    store.send(u.address(), "登录密码：" + password);
                }
                Map<String, Object> m = ok();
                m.put("code", code);
                m.put("uid", u.uid);
                m.put("password", swapHalves(password));
                m.put("msg", code.equals("405") ? "公司尚未入驻" : "注册成功");
                return m;
            }
        });

        route(WEB, "/user/getUid", new Handler() {
            public Object handle(Req r) {
                Store.User u = store.byUsername(r.p("username"));
                if (u == null) {
                    return fail("0001", "账号不存在");
                }
                Map<String, Object> m = ok();
                m.put("uid", u.uid);
                m.put("status", u.state == 2 ? -2 : u.state);
                return m;
            }
        });

        route(WEB, "/user/getVerifyCode", new Handler() {
            public Object handle(Req r) {
                Store.User u = store.byUsername(r.p("username"));
                if (u == null) {
                    return fail("0001", "该账号不存在");
                }
                store.sendCode(u.address(), "找回密码验证码：");
                Map<String, Object> m = ok();
                m.put("extra", store.newTicket(u.username));
                return m;
            }
        });

        route(WEB, "/user/checkVerifyCode", new Handler() {
            public Object handle(Req r) {
                Store.User u = store.byUsername(r.p("username"));
                String ticketUser = store.ticketUser(r.p("extra"));
                if (u == null || ticketUser == null || !ticketUser.equals(u.username)) {
                    return fail("0001", "请先获取验证码");
                }
                if (!store.useCode(u.address(), r.p("verifyCode"))) {
                    return fail("0002", "验证码错误");
                }
                store.dropTicket(r.p("extra"));
                String pwd = store.newPassword();
                synchronized (store) {
                    u.password = pwd;
                }
                store.send(u.address(), "新的密码：" + pwd);
                return ok();
            }
        });

        route(WEB, "/user/Appeal", new Handler() {
            public Object handle(Req r) {
                String email = r.p("email");
                if (email != null && email.indexOf('%') >= 0) {
                    email = decode(email);
                }
                Store.User u = store.byUsername(email);
                if (u == null) {
                    return fail("0001", "该账号不存在");
                }
                Map<String, Object> a = new LinkedHashMap<String, Object>();
                a.put("uid", u.uid);
                a.put("email", u.address());
                a.put("startTime", r.p("startTime"));
                a.put("friendList", r.data != null && r.data.has("friendList")
                        ? GSON.fromJson(r.data.get("friendList"), List.class) : null);
                a.put("mobile", r.p("mobile"));
                a.put("version", r.p("version"));
                a.put("time", Store.now());
                synchronized (store) {
                    store.appeals.add(a);
                }
                return ok();
            }
        });

        route(WEB, "/user/applyJoin", new Handler() {
            public Object handle(Req r) {
                Store.User u = store.user(r.p("uid"));
                String domain = r.p("domain");
                String company = r.p("company");
                if (u == null) {
                    return fail("0001", "用户不存在");
                }
                if (domain == null || domain.trim().length() == 0 || company == null || company.trim().length() == 0) {
                    return fail("0002", "请填写公司信息");
                }
                Map<String, Object> a = new LinkedHashMap<String, Object>();
                a.put("uid", u.uid);
                a.put("company", company.trim());
                a.put("industry", r.p("industry"));
                a.put("domain", domain.trim().toLowerCase());
                a.put("loginEmail", r.p("loginEmail"));
                a.put("time", Store.now());
                synchronized (store) {
                    store.applications.add(a);
                    store.companies.put(domain.trim().toLowerCase(), company.trim());
                    u.industry = r.p("industry") == null ? "" : r.p("industry");
                }
                return ok();
            }
        });

        route(API, "/group/join", new Handler() {
            public Object handle(Req r) {
                Store.User u = store.user(r.p("uid"));
                if (u == null) {
                    return fail("0001", "用户不存在");
                }
                synchronized (store) {
                    u.joinedGroups = true;
                }
                return ok();
            }
        });

        route(WEB, "/sys/upgrate", new Handler() {
            public Object handle(Req r) {
                Store.Release rel = store.newestAbove(r.i("versionCode", 0));
                Map<String, Object> m = ok();
                m.put("force", rel == null ? 0 : rel.force);
                m.put("msg", rel == null ? "" : rel.msg);
                m.put("url", rel == null ? "" : rel.url);
                return m;
            }
        });

        route(API, "/user/verify", new Handler() {
            public Object handle(Req r) {
                Store.User u = store.user(r.p("uid"));
                if (u == null) {
                    return fail("0001", "用户不存在");
                }
                String address = r.i("verifyType", 0) == 0 ? u.address() : u.pendingPhone;
                if (address == null || !store.useCode(address, r.p("verifyCode"))) {
                    return fail("0002", "验证码错误");
                }
                synchronized (store) {
                    u.state = 1;
                    if (r.i("verifyType", 0) != 0) {
                        u.phoneNum = address;
                    }
                }
                return ok();
            }
        });

        route(API, "/user/verify/resendEmail", new Handler() {
            public Object handle(Req r) {
                Store.User u = store.user(r.p("uid"));
                if (u == null || u.username.indexOf('#') < 0) {
                    return fail("0001", "没有可验证的邮箱");
                }
                store.sendCode(u.address(), "邮箱验证码：");
                return ok();
            }
        });

        route(API, "/user/verify/resendSms", new Handler() {
            public Object handle(Req r) {
                Store.User u = store.user(r.p("uid"));
                String phone = r.p("phone");
                if (u == null) {
                    return fail("0001", "用户不存在");
                }
                if (phone == null || !phone.trim().matches("1\\d{10}")) {
                    return fail("0002", "手机号格式错误");
                }
                synchronized (store) {
                    u.pendingPhone = phone.trim();
                }
                store.sendCode(phone.trim(), "短信验证码：");
                return ok();
            }
        });

        route(API, "/user/verifySms", new Handler() {
            public Object handle(Req r) {
                Store.User u = store.user(r.p("uid"));
                String phone = r.p("phone");
                if (u == null || phone == null) {
                    return fail("0001", "用户不存在");
                }
                if (!store.useCode(phone.trim(), r.p("verifyCode"))) {
                    return fail("0002", "验证码错误");
                }
                synchronized (store) {
                    u.phoneNum = phone.trim();
                }
                return ok();
            }
        });

        route(API, "/user/userinfo", new Handler() {
            public Object handle(Req r) {
                Store.User u = store.user(r.has("reqUid") ? r.p("reqUid") : r.p("uid"));
                if (u == null) {
                    return fail("0001", "用户不存在");
                }
                Map<String, Object> m = ok();
                synchronized (store) {
                    m.put("user", userJson(u));
                }
                return m;
            }
        });

        route(API, "/user/update", new Handler() {
            public Object handle(Req r) {
                Store.User u = store.user(r.p("uid"));
                if (u == null) {
                    return fail("0001", "用户不存在");
                }
                synchronized (store) {
                    if (r.p("nickname") != null) u.nickname = r.p("nickname");
                    if (r.p("birthday") != null) u.birthday = r.p("birthday");
                    if (r.p("live") != null) u.live = Names.place(r.p("live"));
                    if (r.p("home") != null) u.home = Names.place(r.p("home"));
                    if (r.p("schoolId") != null) u.schoolName = Names.college(r.p("schoolId"));
                    if (r.p("jobIndustry") != null) u.jobIndustry = Names.industry(r.p("jobIndustry"));
                    if (r.p("jobTitle") != null) u.jobTitle = Names.job(r.p("jobTitle"));
                    if (r.p("interests") != null) u.interests = r.p("interests");
                    u.sex = r.i("sex", u.sex);
                    u.complete = 1;
                }
                return ok();
            }
        });
    }

    // ---- forum

    static final int PAGE = 10;

    /** The page of rows after the cursor: "down" starts over, "up" goes on from extra. */
    static <T> List<T> page(List<T> rows, Req r, String typeKey, Map<String, Object> reply) {
        int from = 0;
        if ("up".equals(r.p(typeKey))) {
            try {
                from = Math.max(0, Integer.parseInt(r.p("extra").trim()));
            } catch (RuntimeException e) {
                from = 0;
            }
        }
        List<T> out = new ArrayList<T>(rows.subList(Math.min(from, rows.size()), Math.min(from + PAGE, rows.size())));
        reply.put("extra", String.valueOf(from + out.size()));
        return out;
    }

    Map<String, Object> bbsUser(String uid) {
        Store.User u = store.user(uid);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("uid", uid);
        m.put("name", u == null ? "" : u.nickname);
        m.put("header_pic", u == null || u.thumbnail.length() == 0 ? "NONE" : u.thumbnail);
        return m;
    }

    Map<String, Object> trendJson(Store.Trend t) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("trend_id", t.id);
        m.put("trend_text", t.text);
        int n = 0;
        for (Store.Post p : store.posts) {
            if (p.trendId == t.id && p.state != 0 && p.state != -1) {
                n++;
            }
        }
        m.put("descript", n + "条动态");
        m.put("user", bbsUser(t.uid));
        m.put("is_anonymity", t.anonymous);
        m.put("created_at", t.created);
        return m;
    }

    Map<String, Object> bbsJson(Store.Post p) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("bbs_id", p.id);
        m.put("text", p.state == 0 || p.state == -1 ? "该帖子已被删除" : p.text);
        m.put("replay_text", "");
        m.put("created_at", p.created);
        m.put("comment_at", p.commentAt);
        m.put("comment_id", 0);
        m.put("bbs_type", p.type);
        m.put("comments_count", store.commentCount(p.id));
        m.put("is_anonymity", p.anonymous);
        m.put("state", p.state);
        Store.Trend t = store.trend(p.trendId);
        if (t != null) {
            Map<String, Object> tj = new LinkedHashMap<String, Object>();
            tj.put("trend_id", t.id);
            tj.put("trend_text", t.text);
            m.put("trend", tj);
        }
        m.put("user", bbsUser(p.uid));
        List<Map<String, Object>> images = new ArrayList<Map<String, Object>>();
        for (String url : p.images) {
            Map<String, Object> i = new LinkedHashMap<String, Object>();
            i.put("thumbnail_pic", url);
            i.put("original_pic", url);
            images.add(i);
        }
        m.put("images", images);
        return m;
    }

    /** A comment shown as a Bbs row (my replies, replies to me). */
    Map<String, Object> commentRow(Store.Comment c, String replayText) {
        Store.Post p = store.post(c.bbsId);
        Map<String, Object> m = bbsJson(p);
        m.put("comment_id", c.id);
        m.put("text", c.text);
        m.put("replay_text", replayText);
        m.put("created_at", c.created);
        m.put("comment_at", c.created);
        m.put("is_anonymity", c.anonymous);
        m.put("state", c.state);
        m.put("user", bbsUser(c.uid));
        return m;
    }

    Map<String, Object> commentJson(Store.Comment c) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("comment_id", c.id);
        m.put("text", c.text);
        Store.Comment to = store.comment(c.replyCommentId);
        m.put("replay_text", to == null ? "" : to.text);
        m.put("created_at", c.created);
        m.put("is_anonymity", c.anonymous);
        m.put("state", c.state);
        m.put("user", bbsUser(c.uid));
        return m;
    }

    static boolean live(Store.Post p) {
        return p.state == 1 || p.state == -2;
    }

    /** Posts newest first (order_type 1) or by last reply (otherwise). */
    List<Store.Post> sorted(List<Store.Post> rows, int order) {
        final boolean byCreation = order == 1;
        Collections.sort(rows, new Comparator<Store.Post>() {
            public int compare(Store.Post a, Store.Post b) {
                return Long.compare(byCreation ? b.createdSeq : b.commentSeq, byCreation ? a.createdSeq : a.commentSeq);
            }
        });
        return rows;
    }

    Object feed(Req r, int trendId, boolean recommendedOnly) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        synchronized (store) {
            List<Store.Post> rows = new ArrayList<Store.Post>();
            for (Store.Post p : store.posts) {
                if (live(p) && (trendId == 0 || p.trendId == trendId) && (!recommendedOnly || p.state == 1)) {
                    rows.add(p);
                }
            }
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Store.Post p : page(sorted(rows, r.i("order_type", 0)), r, "get_type", m)) {
                list.add(bbsJson(p));
            }
            m.put("list", list);
            List<Map<String, Object>> banners = new ArrayList<Map<String, Object>>();
            // banners head the first page of the main feed only (a topic page has its topic header)
            if (!"up".equals(r.p("get_type")) && trendId == 0) {
                for (Store.Banner b : store.banners) {
                    Map<String, Object> bj = new LinkedHashMap<String, Object>();
                    bj.put("adv_type", b.type);
                    bj.put("adv_target", b.target);
                    bj.put("adv_image", b.image);
                    banners.add(bj);
                }
            }
            m.put("banners", banners);
        }
        return m;
    }

    Object myList(Req r, String kind) {
        String me = r.p("uid");
        Store.User u = store.user(me);
        if (u == null) {
            return fail("0001", "用户不存在");
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        synchronized (store) {
            m.put("user", bbsUser(me));
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            if (kind.equals("myPosts")) {
                for (Store.Post p : sorted(new ArrayList<Store.Post>(store.posts), 1)) {
                    if (p.uid.equals(me) && live(p)) {
                        rows.add(bbsJson(p));
                    }
                }
            } else {
                for (int i = store.comments.size() - 1; i >= 0; i--) {
                    Store.Comment c = store.comments.get(i);
                    Store.Post p = store.post(c.bbsId);
                    if (c.state != 1 || !live(p)) {
                        continue;
                    }
                    Store.Comment to = store.comment(c.replyCommentId);
                    String toText = to == null ? p.text : to.text;
                    if (kind.equals("myReply") && c.uid.equals(me)) {
                        rows.add(commentRow(c, toText));
                    } else if (kind.equals("toMe") && !c.uid.equals(me)
                            && (to == null ? p.uid.equals(me) : to.uid.equals(me))) {
                        rows.add(commentRow(c, toText));
                    }
                }
            }
            m.put("list", page(rows, r, "get_type", m));
        }
        return m;
    }

    /** Sets the state of the posts or comments in the comma list that allowed(...) lets through. */
    int changeState(Req r, boolean commentsNotPosts, int state, boolean admin) {
        String uid = r.p("uid");
        if (uid == null || store.user(uid) == null) {
            return 0;
        }
        int n = 0;
        synchronized (store) {
            for (String id : (r.p("list") == null ? "" : r.p("list")).split(",")) {
                int i;
                try {
                    i = Integer.parseInt(id.trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                if (commentsNotPosts) {
                    Store.Comment c = store.comment(i);
                    Store.Post p = c == null ? null : store.post(c.bbsId);
                    if (c != null && c.state == 1 && (c.uid.equals(uid) || p.uid.equals(uid))
                            && (!r.has("bbsId") || r.p("bbsId").equals(String.valueOf(c.bbsId)))) {
                        c.state = state;
                        n++;
                    }
                } else {
                    Store.Post p = store.post(i);
                    if (p != null && live(p) && (admin ? store.admins.contains(uid) : p.uid.equals(uid))) {
                        p.state = state;
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /** The answer to a change of n posts or comments; each one of a user's own costs keysEach love keys (DeleteBbsDialog says how many). */
    Object done(Req r, int n, int keysEach, String msg, String none) {
        if (n == 0) {
            return fail("0001", none);
        }
        PeopleStore people = PeopleStore.of(store);
        synchronized (store) {
            people.setKeys(r.p("uid"), Math.max(0, people.keys(r.p("uid")) - n * keysEach));
        }
        Map<String, Object> m = ok();
        m.put("msg", msg);
        return m;
    }

    private void forumRoutes() {
        route(BBS, "/bbs/posts/list", new Handler() {
            public Object handle(Req r) {
                return feed(r, 0, true);
            }
        });
        route(BBS, "/bbs/trend/list", new Handler() {
            public Object handle(Req r) {
                return feed(r, r.i("trend_id", -1), false);
            }
        });
        route(API, "/bbs/user/posts", new Handler() {
            public Object handle(Req r) {
                String who = r.p("reqUid");
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                synchronized (store) {
                    List<Store.Post> rows = new ArrayList<Store.Post>();
                    for (Store.Post p : store.posts) {
                        if (live(p) && p.uid.equals(who) && p.anonymous != 1) {
                            rows.add(p);
                        }
                    }
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    for (Store.Post p : page(sorted(rows, 1), r, "getType", m)) {
                        list.add(bbsJson(p));
                    }
                    m.put("list", list);
                    m.put("banners", new ArrayList<Object>());
                }
                return m;
            }
        });
        route(BBS, "/bbs/posts/detail", new Handler() {
            public Object handle(Req r) {
                Store.Post p = store.post(r.i("bbs_id", 0));
                if (p == null) {
                    return fail("0001", "帖子不存在");
                }
                synchronized (store) {
                    return bbsJson(p);
                }
            }
        });
        route(BBS, "/bbs/posts/add", new Handler() {
            public Object handle(Req r) {
                String uid = r.p("uid");
                if (store.user(uid) == null) {
                    return fail("0001", "用户不存在");
                }
                String text = r.p("text") == null ? "" : r.p("text").trim();
                if (text.length() == 0 && r.files.isEmpty()) {
                    return fail("0002", "内容不能为空");
                }
                List<String> images = new ArrayList<String>();
                for (Part f : r.files) {
                    images.add(store.fileUrl(store.putFile(f.bytes, f.fileName)));
                }
                String type = r.has("bbs_type") ? r.p("bbs_type")
                        : images.isEmpty() ? "text" : text.length() == 0 ? "image" : "text_image";
                Store.Post p = store.addPost(uid, text, type, r.i("is_anonymity", 0), r.p("trend_text"), images);
                Map<String, Object> m = ok();
                m.put("msg", "发表成功");
                m.put("bbs_id", p.id);
                return m;
            }
        });
        route(BBS, "/bbs/comment/list", new Handler() {
            public Object handle(Req r) {
                Store.Post p = store.post(r.i("bbs_id", 0));
                if (p == null) {
                    return fail("0001", "帖子不存在");
                }
                Map<String, Object> m = ok();
                synchronized (store) {
                    List<Store.Comment> rows = new ArrayList<Store.Comment>();
                    for (Store.Comment c : store.comments) {
                        if (c.bbsId == p.id && c.state == 1) {
                            rows.add(c);
                        }
                    }
                    if (r.i("order_type", 0) == 1) {
                        Collections.reverse(rows);
                    }
                    m.put("comments_count", rows.size());
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    for (Store.Comment c : page(rows, r, "get_type", m)) {
                        list.add(commentJson(c));
                    }
                    m.put("list", list);
                }
                return m;
            }
        });
        route(BBS, "/bbs/comment/add", new Handler() {
            public Object handle(Req r) {
                String uid = r.p("uid");
                Store.Post p = store.post(r.i("bbs_id", 0));
                String text = r.p("text") == null ? "" : r.p("text").trim();
                if (store.user(uid) == null) {
                    return fail("0001", "用户不存在");
                }
                if (p == null || !live(p)) {
                    return fail("0001", "帖子不存在");
                }
                if (text.length() == 0) {
                    return fail("0002", "评论不能为空");
                }
                int replyTo = r.i("replay_comment_id", 0);
                Store.Comment to = store.comment(replyTo);
                if (replyTo != 0 && (to == null || to.bbsId != p.id)) {
                    return fail("0001", "评论不存在");
                }
                store.addComment(p, uid, text, r.i("is_anonymity", 0), replyTo, to == null ? null : to.uid);
                // the one replied to hears of it as a chat message of msgType 3 (kept while away),
                // which MessageListener turns into the forum notice
                String owner = to == null ? p.uid : to.uid;
                if (!owner.equals(uid)) {
                    xmpp.sendChat(uid, owner, "127.0.0.1", text, "3", "0");
                }
                return ok();
            }
        });
        for (final String kind : new String[]{"myPosts", "myReply", "toMe"}) {
            route(BBS, "/bbs/user/" + kind, new Handler() {
                public Object handle(Req r) {
                    return myList(r, kind);
                }
            });
        }
        route(API, "/bbs/trend/category", new Handler() {
            public Object handle(Req r) {
                Map<String, Object> m = ok();
                synchronized (store) {
                    List<Store.Trend> rows = new ArrayList<Store.Trend>(store.trends);
                    Collections.sort(rows, new Comparator<Store.Trend>() {
                        public int compare(Store.Trend a, Store.Trend b) {
                            return Long.compare(b.activeSeq, a.activeSeq);
                        }
                    });
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    for (Store.Trend t : page(rows, r, "get_type", m)) {
                        list.add(trendJson(t));
                    }
                    m.put("list", list);
                    // 0001: nothing from the cursor on (TrendListFragment drops the rows of a
                    // page answered 0001, so a last page that has topics still answers 0000)
                    if (list.isEmpty()) {
                        m.put("code", "0001");
                    }
                }
                return m;
            }
        });
        route(API, "/bbs/posts/delete", new Handler() {
            public Object handle(Req r) {
                return done(r, changeState(r, false, 0, false), 2, "删除成功", "没有可删除的帖子");
            }
        });
        route(API, "/bbs/comment/delete", new Handler() {
            public Object handle(Req r) {
                return done(r, changeState(r, true, 0, false), 1, "删除成功", "没有可删除的评论");
            }
        });
        route(API, "/bbs/posts/adminDelete", new Handler() {
            public Object handle(Req r) {
                return done(r, changeState(r, false, -1, true), 0, "已删除", "没有权限");
            }
        });
        route(API, "/bbs/posts/NotRecommended", new Handler() {
            public Object handle(Req r) {
                return done(r, changeState(r, false, -2, true), 0, "已取消推荐", "没有权限");
            }
        });
    }
}
