// Stand-in for the app's servers (the HTTP servers of util/AppConfig and its XMPP server):
// the one in-memory store that both the HTTP and the XMPP side of StubServer read and write.
package com.midalia.blquan.stub;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Store {

    /** One account. Field names follow what the app reads (PersonUser, userInfo). */
    public static class User {
        public String uid;
        /** login name as the app sends it: an email with '@' replaced by '#', or a mobile number */
        public String username;
        public String password;
        public int verifyType;
        /** 0 not verified, 1 verified, 2 blocked */
        public int state;
        public String image;
        public String domain;
        public String channel;
        public String resource;
        public String deviceToken;
        /** mobile a code was last texted to through /user/verify/resendSms */
        public String pendingPhone;
        public boolean joinedGroups;
        public String nickname = "";
        public String headIcon = "";
        public String thumbnail = "";
        public String birthday = "";
        public String jobTitle = "";
        public String live = "";
        public int sex = -1;
        public String phoneNum = "";
        public int star;
        public String interests = "";
        public int complete;
        public String jobIndustry = "";
        public String industry = "";
        public String schoolName = "";
        public String home = "";

        /** login name with '@', as an address mail can go to */
        public String address() {
            return username.replace('#', '@');
        }
    }

    /** A mail or text message the servers "sent" (kept so a user, or a test, can read it). */
    public static class Sent {
        public final String to;
        public final String text;
        public final String code;
        public final Date time = new Date();

        Sent(String to, String text, String code) {
            this.to = to;
            this.text = text;
            this.code = code;
        }
    }

    /** A file posted through an upload. */
    public static class StoredFile {
        public final String id;
        public final byte[] bytes;
        public final String name;

        StoredFile(String id, byte[] bytes, String name) {
            this.id = id;
            this.bytes = bytes;
            this.name = name;
        }
    }

    /** A published app version, for /sys/upgrate. */
    public static class Release {
        public final int versionCode;
        public final String url;
        public final String msg;
        public final int force;

        Release(int versionCode, String url, String msg, int force) {
            this.versionCode = versionCode;
            this.url = url;
            this.msg = msg;
            this.force = force;
        }
    }

    /** A forum post. state: 1 shown, 0 deleted by its author, -1 deleted by an admin, -2 not recommended. */
    public static class Post {
        public int id;
        public String uid;
        public String text;
        public String type;
        public int anonymous;
        public int state = 1;
        public int trendId;
        public final List<String> images = new ArrayList<String>();
        public String created;
        public String commentAt;
        /** order of creation and of the last comment, for sorting */
        public long createdSeq;
        public long commentSeq;
    }

    /** A comment on a post; replyCommentId 0 means a comment on the post itself. */
    public static class Comment {
        public int id;
        public int bbsId;
        public String uid;
        public String text;
        public int anonymous;
        public int state = 1;
        public int replyCommentId;
        public String replyUid;
        public String created;
    }

    /** A forum topic, made by the first post that names it. */
    public static class Trend {
        public int id;
        public String text;
        public String uid;
        public int anonymous;
        public String created;
        public long activeSeq;
    }

    /** A banner of the forum feed: adv_type 1 post, 2 topic, 3 web page. */
    public static class Banner {
        public final int type;
        public final String target;
        public final String image;

        Banner(int type, String target, String image) {
            this.type = type;
            this.target = target;
            this.image = image;
        }
    }

    private long tick;
    public final List<Post> posts = new ArrayList<Post>();
    public final List<Comment> comments = new ArrayList<Comment>();
    public final List<Trend> trends = new ArrayList<Trend>();
    public final List<Banner> banners = new ArrayList<Banner>();
    /** uids allowed to delete and un-recommend any post */
    public final java.util.Set<String> admins = new java.util.HashSet<String>();

    /** Puts a banner on the forum feed. */
    public synchronized void banner(int type, String target, String image) {
        banners.add(new Banner(type, target, image));
    }

    public synchronized Post post(int id) {
        for (Post p : posts) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    public synchronized Comment comment(int id) {
        for (Comment c : comments) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    public synchronized Trend trend(int id) {
        for (Trend t : trends) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    public synchronized Post addPost(String uid, String text, String type, int anonymous, String trendText, List<String> images) {
        Post p = new Post();
        p.id = posts.size() + 1;
        p.uid = uid;
        p.text = text == null ? "" : text;
        p.type = type;
        p.anonymous = anonymous;
        p.created = now();
        p.commentAt = p.created;
        p.createdSeq = ++tick;
        p.commentSeq = p.createdSeq;
        p.images.addAll(images);
        if (trendText != null && trendText.trim().length() > 0) {
            Trend t = null;
            for (Trend x : trends) {
                if (x.text.equals(trendText.trim())) {
                    t = x;
                }
            }
            if (t == null) {
                t = new Trend();
                t.id = trends.size() + 1;
                t.text = trendText.trim();
                t.uid = uid;
                t.anonymous = anonymous;
                t.created = p.created;
                trends.add(t);
            }
            t.activeSeq = p.createdSeq;
            p.trendId = t.id;
        }
        posts.add(p);
        return p;
    }

    public synchronized Comment addComment(Post p, String uid, String text, int anonymous, int replyCommentId, String replyUid) {
        Comment c = new Comment();
        c.id = comments.size() + 1;
        c.bbsId = p.id;
        c.uid = uid;
        c.text = text;
        c.anonymous = anonymous;
        c.replyCommentId = replyCommentId;
        c.replyUid = replyUid;
        c.created = now();
        p.commentAt = c.created;
        p.commentSeq = ++tick;
        comments.add(c);
        return c;
    }

    synchronized int commentCount(int bbsId) {
        int n = 0;
        for (Comment c : comments) {
            if (c.bbsId == bbsId && c.state == 1) {
                n++;
            }
        }
        return n;
    }

    private final SecureRandom random = new SecureRandom();
    private int nextUid = 10001;
    private int nextFile = 1;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
    /** mail domain -> company name of the companies admitted (through /user/applyJoin) */
    public final Map<String, String> companies = new LinkedHashMap<String, String>();
    /** address (email or mobile) -> the last verification code sent there */
    private final Map<String, String> codes = new LinkedHashMap<String, String>();
    /** password-reset ticket (the "extra" of /user/getVerifyCode) -> username */
    private final Map<String, String> tickets = new LinkedHashMap<String, String>();
    public final List<Sent> outbox = new ArrayList<Sent>();
    public final List<Map<String, Object>> appeals = new ArrayList<Map<String, Object>>();
    public final List<Map<String, Object>> applications = new ArrayList<Map<String, Object>>();
    public final List<Release> releases = new ArrayList<Release>();
    /** base URL the stored files are served from, set by StubServer */
    volatile String fileBase = "";

    {
        // the service account the app's feedback chat writes to (AppConfig.XIAO_ER_JID)
        User service = new User();
        service.uid = "2";
        service.username = "xiaoer";
        service.domain = "";
        service.nickname = "小二";
        service.state = 1;
        users.put(service.uid, service);
    }

    // ---- users

    public synchronized User user(String uid) {
        return uid == null ? null : users.get(uid.trim());
    }

    public synchronized User byUsername(String username) {
        if (username == null) {
            return null;
        }
        String name = username.trim().replace('@', '#').toLowerCase(Locale.US);
        for (User u : users.values()) {
            if (u.username.toLowerCase(Locale.US).equals(name)) {
                return u;
            }
        }
        return null;
    }

    public synchronized List<User> users() {
        return new ArrayList<User>(users.values());
    }

    public synchronized User addUser(String username, String password, int verifyType) {
        User u = new User();
        u.uid = String.valueOf(nextUid++);
        u.username = username.trim().replace('@', '#');
        u.password = password;
        u.verifyType = verifyType;
        int at = u.username.indexOf('#');
        u.domain = at < 0 ? "" : u.username.substring(at + 1).toLowerCase(Locale.US);
        if (at < 0) {
            u.phoneNum = u.username;
        }
        u.nickname = at < 0 ? u.username : u.username.substring(0, at);
        users.put(u.uid, u);
        return u;
    }

    public synchronized boolean checkPassword(String uid, String password) {
        User u = user(uid);
        return u != null && u.password != null && u.password.equals(password);
    }

    public synchronized String companyOf(User u) {
        String c = companies.get(u.domain);
        return c == null ? "" : c;
    }

    /** Chinese zodiac sign name of a yyyy-MM-dd birthday, "" when it does not parse. */
    public static String constellation(String birthday) {
        if (birthday == null || birthday.length() == 0) {
            return "";
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setLenient(false);
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(birthday));
            int m = c.get(Calendar.MONTH), d = c.get(Calendar.DAY_OF_MONTH);
            String[] names = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座",
                    "处女座", "天秤座", "天蝎座", "射手座"};
            int[] starts = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
            return d < starts[m] ? names[m] : names[(m + 1) % 12];
        } catch (ParseException e) {
            return "";
        }
    }

    // ---- codes and the outbox

    synchronized String newCode() {
        return String.format(Locale.US, "%06d", random.nextInt(1000000));
    }

    /** Makes a fresh code for an address, "sends" it and returns it. */
    synchronized String sendCode(String address, String what) {
        String code = newCode();
        codes.put(address.toLowerCase(Locale.US), code);
        outbox.add(new Sent(address, what + code, code));
        return code;
    }

    synchronized void send(String address, String text) {
        outbox.add(new Sent(address, text, null));
    }

    /** True (and the code is used up) when code is the last one sent to address. */
    synchronized boolean useCode(String address, String code) {
        String key = address == null ? "" : address.toLowerCase(Locale.US);
        String sent = codes.get(key);
        if (sent != null && code != null && sent.equals(code.trim())) {
            codes.remove(key);
            return true;
        }
        return false;
    }

    /** The last code sent to an address, or null. */
    public synchronized String lastCode(String address) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            Sent s = outbox.get(i);
            if (s.to.equalsIgnoreCase(address) && s.code != null) {
                return s.code;
            }
        }
        return null;
    }

    /** The last message sent to an address, or null. */
    public synchronized Sent lastSent(String address) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).to.equalsIgnoreCase(address)) {
                return outbox.get(i);
            }
        }
        return null;
    }

    synchronized String newTicket(String username) {
        String t = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        tickets.put(t, username);
        return t;
    }

    synchronized String ticketUser(String ticket) {
        return ticket == null ? null : tickets.get(ticket);
    }

    synchronized void dropTicket(String ticket) {
        tickets.remove(ticket);
    }

    /** A random 6-digit password, as the app's own register makes. */
    synchronized String newPassword() {
        return newCode();
    }

    // ---- files

    public synchronized StoredFile putFile(byte[] bytes, String name) {
        String ext = ".bin";
        if (bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
            ext = ".jpg";
        } else if (bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N') {
            ext = ".png";
        } else if (name != null && name.lastIndexOf('.') > 0) {
            ext = name.substring(name.lastIndexOf('.'));
        }
        StoredFile f = new StoredFile(nextFile++ + ext, bytes, name);
        files.put(f.id, f);
        return f;
    }

    public synchronized StoredFile file(String id) {
        return files.get(id);
    }

    public String fileUrl(StoredFile f) {
        return fileBase + "/file/" + f.id;
    }

    // ---- versions

    /** Publishes a version: /sys/upgrate offers the newest one above the caller's versionCode. */
    public synchronized void release(int versionCode, String url, String msg, boolean force) {
        releases.add(new Release(versionCode, url, msg, force ? 1 : 0));
    }

    synchronized Release newestAbove(int versionCode) {
        Release best = null;
        for (Release r : releases) {
            if (r.versionCode > versionCode && (best == null || r.versionCode > best.versionCode)) {
                best = r;
            }
        }
        return best;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
