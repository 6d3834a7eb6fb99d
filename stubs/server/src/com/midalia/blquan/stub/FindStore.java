// Stand-in for the app's servers' activity, market and game parts: the records they keep (cities,
// categories, activities and their chat groups, market entries and comments, games and scores,
// reports), one FindStore beside each Store and guarded by that Store's lock.
package com.midalia.blquan.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

public class FindStore {

    public static class City {
        public int id;
        public String name;
        /** activities are held there */
        public boolean open;
    }

    public static class Category {
        public int id;
        public String title;
    }

    /** An activity; each has its own chat group. */
    public static class Act {
        public int id;
        public int categoryId;
        public int cityId;
        public String title;
        public String desc;
        /** stored file id of its picture */
        public String imageId;
        /** start, "yyyy-MM-dd HH:mm"; sign-up closes then */
        public String time;
        public String addr;
        public float fee;
        /** "" or a note that the date moved */
        public String delay = "";
        public int groupId;
        /** uids signed up, in order */
        public final Set<String> members = new LinkedHashSet<String>();
    }

    /** One user's entry on the market (posted through /market/join). */
    public static class MarketEntry {
        public int id;
        public String uid;
        public int height;
        public int weight;
        public String summary;
        public String like;
        /** stored file ids of the photos */
        public final List<String> imageIds = new ArrayList<String>();
        public String created;
    }

    /** A comment on a market entry; replyCommentId 0 means a comment on the entry itself. */
    public static class MarketComment {
        public int id;
        public int marketId;
        public String uid;
        public String text;
        public int anonymous;
        public int state = 1;
        public int replyCommentId;
        public String replyUid;
        public String created;
    }

    public static class Game {
        public String id;
        public String name;
        /** share text, "#score#" stands for the score */
        public String share;
        public String summary;
        public String iconId;
    }

    /** A score posted through /game/saveScore. */
    public static class Score {
        public String gameId;
        public String uid;
        public long score;
        public long time;
    }

    public static class Report {
        public String uid;
        public String type;
        public String id;
        public String reason;
        public String created;
    }

    private static final Map<Store, FindStore> ALL = new WeakHashMap<Store, FindStore>();

    /** The FindStore kept beside this Store (made, with its first records, on first use). */
    public static FindStore of(Store store) {
        synchronized (ALL) {
            FindStore f = ALL.get(store);
            if (f == null) {
                f = new FindStore(store);
                ALL.put(store, f);
                f.seed();
            }
            return f;
        }
    }

    final Store store;
    public final List<City> cities = new ArrayList<City>();
    public final List<Category> categories = new ArrayList<Category>();
    public final List<Act> acts = new ArrayList<Act>();
    public final List<MarketEntry> market = new ArrayList<MarketEntry>();
    public final List<MarketComment> marketComments = new ArrayList<MarketComment>();
    public final List<Game> games = new ArrayList<Game>();
    public final List<Score> scores = new ArrayList<Score>();
    public final List<Report> reports = new ArrayList<Report>();
    private FindStore(Store store) {
        this.store = store;
    }

    // ---- activity groups

    /** Signs the user up; the activity's chat group (in PeopleStore) takes them in. */
    void join(Act a, String uid) {
        a.members.add(uid);
        PeopleStore.of(store).joinGroup(a.groupId, uid);
    }

    void quit(Act a, String uid) {
        a.members.remove(uid);
        PeopleStore.of(store).leaveGroup(a.groupId, uid);
    }

    // ---- look-ups

    Act act(int id) {
        for (Act a : acts) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    MarketEntry entry(int id) {
        for (MarketEntry e : market) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    MarketEntry entryOf(String uid) {
        for (MarketEntry e : market) {
            if (e.uid.equals(uid)) {
                return e;
            }
        }
        return null;
    }

    MarketComment marketComment(int id) {
        for (MarketComment c : marketComments) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    int commentCount(int marketId) {
        int n = 0;
        for (MarketComment c : marketComments) {
            if (c.marketId == marketId && c.state == 1) {
                n++;
            }
        }
        return n;
    }

    Game game(String id) {
        for (Game g : games) {
            if (g.id.equals(id)) {
                return g;
            }
        }
        return null;
    }

    /** URL of a stored file, "" when there is none. */
    String url(String fileId) {
        Store.StoredFile f = fileId == null ? null : store.file(fileId);
        return f == null ? "" : store.fileUrl(f);
    }

    // ---- changes

    /** Sign-up closes when the activity starts. */
    static boolean closed(Act a) {
        try {
            return !new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(a.time).after(new Date());
        } catch (java.text.ParseException e) {
            return true;
        }
    }

    Act addAct(int categoryId, int cityId, String title, String desc, String imageId, String time, String addr, float fee) {
        Act a = new Act();
        a.id = acts.size() + 1;
        a.categoryId = categoryId;
        a.cityId = cityId;
        a.title = title;
        a.desc = desc;
        a.imageId = imageId;
        a.time = time;
        a.addr = addr;
        a.fee = fee;
        a.groupId = PeopleStore.of(store).createGroup(title, url(imageId), desc, a.id);
        acts.add(a);
        return a;
    }

    public MarketEntry addEntry(String uid, int height, int weight, String summary, String like, List<String> imageIds) {
        MarketEntry e = entryOf(uid);
        if (e == null) {
            e = new MarketEntry();
            e.id = market.size() + 1;
            e.uid = uid;
            market.add(e);
        }
        e.height = height;
        e.weight = weight;
        e.summary = summary;
        e.like = like;
        e.imageIds.clear();
        e.imageIds.addAll(imageIds);
        e.created = Store.now();
        return e;
    }

    public MarketComment addComment(int marketId, String uid, String text, int anonymous, int replyCommentId, String replyUid) {
        MarketComment c = new MarketComment();
        c.id = marketComments.size() + 1;
        c.marketId = marketId;
        c.uid = uid;
        c.text = text;
        c.anonymous = anonymous;
        c.replyCommentId = replyCommentId;
        c.replyUid = replyUid;
        c.created = Store.now();
        marketComments.add(c);
        return c;
    }

    /** Keeps a score; rankings count the best one of the week. */
    void addScore(String gameId, String uid, long score) {
        Score s = new Score();
        s.gameId = gameId;
        s.uid = uid;
        s.score = score;
        s.time = System.currentTimeMillis();
        scores.add(s);
    }

    /** The week's rankings start on Friday at 00:00. */
    static long weekStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        return c.getTimeInMillis();
    }

    // ---- the records the servers start with

    private String png(int rgb) {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 200, 200);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return store.putFile(out.toByteArray(), "seed.png").id;
    }

    private static String inDays(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(c.getTime());
    }

    private Store.User seedUser(String username, String nickname, int sex, String job, String industry, String live) {
        Store.User u = store.addUser(username, store.newPassword(), 0);
        u.state = 1;
        u.complete = 1;
        u.nickname = nickname;
        u.sex = sex;
        u.jobTitle = job;
        u.jobIndustry = industry;
        u.industry = industry;
        u.live = live;
        u.birthday = "1990-05-20";
        return u;
    }

    private void seed() {
        synchronized (store) {
            String[][] cityRows = {{"北京", "1"}, {"上海", "1"}, {"广州", "1"}, {"深圳", "1"}, {"杭州", "0"}, {"成都", "0"}};
            for (int i = 0; i < cityRows.length; i++) {
                City c = new City();
                c.id = i + 1;
                c.name = cityRows[i][0];
                c.open = cityRows[i][1].equals("1");
                cities.add(c);
            }
            String[] catRows = {"户外运动", "桌游聚会", "读书分享", "美食"};
            for (int i = 0; i < catRows.length; i++) {
                Category c = new Category();
                c.id = i + 1;
                c.title = catRows[i];
                categories.add(c);
            }

            Store.User a = seedUser("xiaoyu#seed.example", "小雨", 0, "产品经理", "互联网", "广东 深圳");
            Store.User b = seedUser("dawei#seed.example", "大伟", 1, "工程师", "制造业", "北京 北京");
            Store.User c = seedUser("lingling#seed.example", "玲玲", 0, "设计师", "广告", "上海 上海");

            Act hike = addAct(1, 4, "周末梧桐山徒步", "早上九点在山脚集合，全程约五小时，请穿运动鞋并自带饮水。",
                    png(0x4CAF50), inDays(5, 9), "深圳 梧桐山风景区北门", 0);
            join(hike, a.uid);
            join(hike, c.uid);
            Act werewolf = addAct(2, 4, "狼人杀之夜", "新手老手都欢迎，主持人现场讲规则。", png(0x3F51B5), inDays(3, 19),
                    "深圳 南山区科技园桌游吧", 30);
            join(werewolf, a.uid);
            join(addAct(3, 1, "读书会：一本好书", "每人带一本最近读过的书，五分钟分享。", png(0xFF9800), inDays(8, 14),
                    "北京 朝阳区三里屯书店", 0), b.uid);
            Act food = addAct(4, 2, "本帮菜探店", "四到六人一桌，AA制。", png(0xE91E63), inDays(6, 18), "上海 黄浦区", 80);
            food.delay = "已延期一周";
            join(food, c.uid);
            join(addAct(1, 3, "珠江夜跑", "十公里，配速六分钟。", png(0x009688), inDays(-2, 20), "广州 海心沙", 0), b.uid);

            addEntry(a.uid, 165, 48, "在深圳做产品，喜欢安静也喜欢热闹。", "徒步、摄影、看展",
                    listOf(png(0xF48FB1), png(0xCE93D8), png(0x90CAF9), png(0xA5D6A7)));
            addEntry(b.uid, 180, 72, "工程师一枚，靠谱，会做饭。", "跑步、做饭、桌游",
                    listOf(png(0x80CBC4), png(0xFFE082), png(0xBCAAA4), png(0xB0BEC5)));
            addComment(2, a.uid, "会做什么菜呀？", 0, 0, null);
            addComment(2, b.uid, "红烧肉和各种家常菜", 0, 1, a.uid);

            Game click = new Game();
            click.id = "1";
            click.name = "疯狂点点";
            click.share = "我在疯狂点点里十秒点了#score#下，你能超过我吗？";
            click.summary = "十秒内点得越多分越高";
            click.iconId = png(0xFFC107);
            games.add(click);
            Game tap = new Game();
            tap.id = "2";
            tap.name = "手速大比拼";
            tap.share = "手速大比拼我拿了#score#分，来挑战吧！";
            tap.summary = "比比谁的手指更快";
            tap.iconId = png(0x03A9F4);
            games.add(tap);
            addScore("1", a.uid, 58);
            addScore("1", b.uid, 71);
            addScore("2", c.uid, 64);
        }
    }

    private static List<String> listOf(String... ids) {
        List<String> l = new ArrayList<String>();
        for (String id : ids) {
            l.add(id);
        }
        return l;
    }
}
