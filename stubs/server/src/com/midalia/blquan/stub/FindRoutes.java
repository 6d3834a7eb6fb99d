// Stand-in for the app's servers' activity, market and game parts (and the pages the app shows or
// shares from them): the "find" endpoints on API_SERVER_URL, the game pages on GAME_SERVER_URL
// and the share pages on BBS_SERVER_URL, all answered from FindStore and the Store.
package com.midalia.blquan.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class FindRoutes {

    /** An HTML page: served as text/html rather than as JSON. */
    static class Page {
        final String html;

        Page(String html) {
            this.html = html;
        }
    }

    private final Http h;
    private final Store store;
    private final FindStore find;

    private FindRoutes(Http h) {
        this.h = h;
        this.store = h.store;
        this.find = FindStore.of(h.store);
    }

    static void add(Http h) {
        FindRoutes f = new FindRoutes(h);
        f.activityRoutes();
        f.marketRoutes();
        f.gameRoutes();
        f.otherRoutes();
    }

    // ---- helpers

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Page page(String title, String body) {
        return new Page("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
                + "</title></head><body style=\"font-family:sans-serif;margin:16px\">" + body + "</body></html>");
    }

    static String img(String url) {
        return url.length() == 0 ? "" : "<p><img src=\"" + esc(url) + "\" style=\"max-width:100%\"></p>";
    }

    String headIcon(Store.User u) {
        return u == null ? "" : u.thumbnail.length() > 0 ? u.thumbnail : u.headIcon;
    }

    String nickname(String uid) {
        Store.User u = store.user(uid);
        return u == null ? "" : u.nickname;
    }

    /** The city the user's "live" names (any city, open or not), or null. */
    FindStore.City cityOf(Store.User u) {
        if (u == null || u.live == null) {
            return null;
        }
        for (String part : u.live.split("[ ,]+")) {
            for (FindStore.City c : find.cities) {
                if (part.equals(c.name) || part.equals(String.valueOf(c.id))) {
                    return c;
                }
            }
        }
        return null;
    }

    // ---- activities

    Map<String, Object> actJson(FindStore.Act a, String uid) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", a.id);
        m.put("title", a.title);
        m.put("desc", a.desc);
        m.put("img", find.url(a.imageId));
        m.put("time", a.time);
        m.put("addr", a.addr);
        m.put("fee", a.fee);
        m.put("userCount", a.members.size());
        m.put("status", FindStore.closed(a) ? 2 : a.members.contains(uid) ? 1 : 0);
        m.put("delay", a.delay == null ? "" : a.delay);
        return m;
    }

    private void activityRoutes() {
        h.route(Http.API, "/activity/cityList", new Http.Handler() {
            public Object handle(Http.Req r) {
                Map<String, Object> m = Http.ok();
                synchronized (store) {
                    FindStore.City mine = cityOf(store.user(r.p("uid")));
                    // 1: the user's city holds activities; 2: no known city, all are shown; 3: not open there
                    m.put("state", mine == null ? 2 : mine.open ? 1 : 3);
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    for (FindStore.City c : find.cities) {
                        if (c.open) {
                            Map<String, Object> cm = new LinkedHashMap<String, Object>();
                            cm.put("id", c.id);
                            cm.put("name", c.name);
                            list.add(cm);
                        }
                    }
                    m.put("list", list);
                }
                return m;
            }
        });

        h.route(Http.API, "/activity/category", new Http.Handler() {
            public Object handle(Http.Req r) {
                Map<String, Object> m = Http.ok();
                synchronized (store) {
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    for (FindStore.Category c : find.categories) {
                        Map<String, Object> cm = new LinkedHashMap<String, Object>();
                        cm.put("id", c.id);
                        cm.put("title", c.title);
                        list.add(cm);
                    }
                    m.put("list", list);
                }
                return m;
            }
        });

        h.route(Http.API, "/activity/list", new Http.Handler() {
            public Object handle(Http.Req r) {
                String uid = r.p("uid");
                int categoryId = r.i("categoryId", 0);
                int cityId = r.i("cityId", 0);
                Map<String, Object> m = Http.ok();
                synchronized (store) {
                    if (cityId == 0) {
                        // 0: the user's own city when it holds activities, otherwise every city
                        FindStore.City mine = cityOf(store.user(uid));
                        cityId = mine != null && mine.open ? mine.id : -1;
                    }
                    List<FindStore.Act> rows = new ArrayList<FindStore.Act>();
                    for (int i = find.acts.size() - 1; i >= 0; i--) {
                        FindStore.Act a = find.acts.get(i);
                        if ((categoryId == 0 || a.categoryId == categoryId) && (cityId < 0 || a.cityId == cityId)) {
                            rows.add(a);
                        }
                    }
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    for (FindStore.Act a : Http.page(rows, r, "getType", m)) {
                        list.add(actJson(a, uid));
                    }
                    m.put("list", list);
                }
                return m;
            }
        });

        h.route(Http.API, "/activity/userList", new Http.Handler() {
            public Object handle(Http.Req r) {
                Map<String, Object> m = Http.ok();
                synchronized (store) {
                    FindStore.Act a = find.act(r.i("activityId", 0));
                    if (a == null) {
                        return Http.fail("0001", "活动不存在");
                    }
                    List<String> rows = new ArrayList<String>(a.members);
                    Collections.reverse(rows);
                    m.put("total", rows.size());
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    for (String uid : Http.page(rows, r, "getType", m)) {
                        Store.User u = store.user(uid);
                        Map<String, Object> um = new LinkedHashMap<String, Object>();
                        um.put("uid", uid);
                        um.put("nickname", u == null ? "" : u.nickname);
                        um.put("headerIcon", headIcon(u));
                        um.put("jobTitle", u == null ? "" : u.jobTitle);
                        um.put("industry", u == null ? "" : u.industry);
                        list.add(um);
                    }
                    m.put("list", list);
                }
                return m;
            }
        });

        h.route(Http.API, "/activity/join", new Http.Handler() {
            public Object handle(Http.Req r) {
                String uid = r.p("uid");
                synchronized (store) {
                    FindStore.Act a = find.act(r.i("activityId", 0));
                    if (store.user(uid) == null) {
                        return Http.fail("0001", "用户不存在");
                    }
                    if (a == null) {
                        return Http.fail("0001", "活动不存在");
                    }
                    if (!a.members.contains(uid.trim()) && FindStore.closed(a)) {
                        return Http.fail("0002", "报名已截止");
                    }
                    // signing up also puts the user in the activity's chat group
                    find.join(a, uid.trim());
                }
                return Http.ok();
            }
        });

        h.route(Http.API, "/activity/quit", new Http.Handler() {
            public Object handle(Http.Req r) {
                String uid = r.p("uid");
                synchronized (store) {
                    FindStore.Act a = find.act(r.i("activityId", 0));
                    if (a == null) {
                        return Http.fail("0001", "活动不存在");
                    }
                    if (uid == null || !a.members.contains(uid.trim())) {
                        return Http.fail("0002", "您还没有报名该活动");
                    }
                    find.quit(a, uid.trim());
                    Map<String, Object> m = Http.ok();
                    m.put("quitGroupID", a.groupId);
                    return m;
                }
            }
        });

        h.route(Http.API, "/admin/activity/share", new Http.Handler() {
            public Object handle(Http.Req r) {
                synchronized (store) {
                    FindStore.Act a = find.act(r.i("id", 0));
                    if (a == null) {
                        return page("活动不存在", "<p>活动不存在</p>");
                    }
                    StringBuilder b = new StringBuilder();
                    b.append("<h2>").append(esc(a.title)).append("</h2>").append(img(find.url(a.imageId)));
                    if (a.delay != null && a.delay.length() > 0) {
                        b.append("<p style=\"color:#e53935\">").append(esc(a.delay)).append("</p>");
                    }
                    b.append("<p>时间：").append(esc(a.time)).append("</p>");
                    b.append("<p>地点：").append(esc(a.addr)).append("</p>");
                    b.append("<p>费用：").append(a.fee > 0 ? a.fee + "元/人" : "免费").append("</p>");
                    b.append("<p>已报名").append(a.members.size()).append("人")
                            .append(FindStore.closed(a) ? "（报名已截止）" : "").append("</p>");
                    b.append("<p>").append(esc(a.desc)).append("</p>");
                    if (r.i("detail", 0) == 1 && !a.members.isEmpty()) {
                        b.append("<h3>报名的人</h3><ul>");
                        for (String uid : a.members) {
                            b.append("<li>").append(esc(nickname(uid))).append("</li>");
                        }
                        b.append("</ul>");
                    }
                    return page(a.title, b.toString());
                }
            }
        });
    }

    // ---- market

    Map<String, Object> marketJson(FindStore.MarketEntry e) {
        Store.User u = store.user(e.uid);
        String nickname = u == null ? "" : u.nickname;
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("marketId", e.id);
        m.put("commentCount", find.commentCount(e.id));
        m.put("site", h.url(Http.API) + "/market/page?marketId=" + e.id);
        m.put("img", e.imageIds.isEmpty() ? "" : find.url(e.imageIds.get(0)));
        m.put("title", nickname + " " + e.height + "cm");
        m.put("desc", e.summary);
        m.put("uid", Integer.parseInt(e.uid));
        m.put("nickname", nickname);
        return m;
    }

    Map<String, Object> marketCommentJson(FindStore.MarketComment c) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("comment_id", c.id);
        m.put("marketId", c.marketId);
        m.put("comment_count", find.commentCount(c.marketId));
        m.put("text", c.text);
        FindStore.MarketComment to = find.marketComment(c.replyCommentId);
        m.put("replay_text", to == null ? "" : to.text);
        m.put("created_at", c.created);
        m.put("state", c.state);
        m.put("is_anonymity", c.anonymous);
        m.put("user", h.bbsUser(c.uid));
        return m;
    }

    private void marketRoutes() {
        h.route(Http.API, "/market/list", new Http.Handler() {
            public Object handle(Http.Req r) {
                Map<String, Object> m = Http.ok();
                synchronized (store) {
                    List<FindStore.MarketEntry> rows = new ArrayList<FindStore.MarketEntry>(find.market);
                    Collections.sort(rows, new Comparator<FindStore.MarketEntry>() {
                        public int compare(FindStore.MarketEntry a, FindStore.MarketEntry b) {
                            int c = b.created.compareTo(a.created);
                            return c != 0 ? c : b.id - a.id;
                        }
                    });
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    for (FindStore.MarketEntry e : Http.page(rows, r, "getType", m)) {
                        list.add(marketJson(e));
                    }
                    m.put("list", list);
                    // 0001: nothing after this page
                    if (Integer.parseInt((String) m.get("extra")) >= rows.size()) {
                        m.put("code", "0001");
                    }
                }
                return m;
            }
        });

        h.route(Http.API, "/market/page", new Http.Handler() {
            public Object handle(Http.Req r) {
                synchronized (store) {
                    FindStore.MarketEntry e = find.entry(r.i("marketId", 0));
                    if (e == null) {
                        return page("不存在", "<p>该报名不存在</p>");
                    }
                    String name = nickname(e.uid);
                    StringBuilder b = new StringBuilder();
                    b.append("<h2>").append(esc(name)).append("</h2>");
                    b.append("<p>身高：").append(e.height).append("cm　体重：").append(e.weight).append("kg</p>");
                    b.append("<h3>自我介绍</h3><p>").append(esc(e.summary)).append("</p>");
                    b.append("<h3>业余常做的事</h3><p>").append(esc(e.like)).append("</p>");
                    for (String id : e.imageIds) {
                        b.append(img(find.url(id)));
                    }
                    return page(name, b.toString());
                }
            }
        });

        h.route(Http.API, "/market/comment/list", new Http.Handler() {
            public Object handle(Http.Req r) {
                Map<String, Object> m = Http.ok();
                synchronized (store) {
                    FindStore.MarketEntry e = find.entry(r.i("marketId", 0));
                    if (e == null) {
                        return Http.fail("0001", "该报名不存在");
                    }
                    List<FindStore.MarketComment> rows = new ArrayList<FindStore.MarketComment>();
                    for (int i = find.marketComments.size() - 1; i >= 0; i--) {
                        FindStore.MarketComment c = find.marketComments.get(i);
                        if (c.marketId == e.id && c.state == 1) {
                            rows.add(c);
                        }
                    }
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    for (FindStore.MarketComment c : Http.page(rows, r, "get_type", m)) {
                        list.add(marketCommentJson(c));
                    }
                    m.put("list", list);
                }
                return m;
            }
        });

        h.route(Http.API, "/market/comment/add", new Http.Handler() {
            public Object handle(Http.Req r) {
                String uid = r.p("uid");
                String text = r.p("text") == null ? "" : r.p("text").trim();
                synchronized (store) {
                    FindStore.MarketEntry e = find.entry(r.i("marketId", 0));
                    if (store.user(uid) == null) {
                        return Http.fail("0001", "用户不存在");
                    }
                    if (e == null) {
                        return Http.fail("0001", "该报名不存在");
                    }
                    if (text.length() == 0) {
                        return Http.fail("0002", "评论不能为空");
                    }
                    int replyTo = r.i("replayCommentId", 0);
                    String replyUid = null;
                    if (replyTo > 0) {
                        FindStore.MarketComment to = find.marketComment(replyTo);
                        if (to == null || to.marketId != e.id || to.state != 1) {
                            return Http.fail("0001", "回复的评论不存在");
                        }
                        replyUid = to.uid;
                    }
                    find.addComment(e.id, uid.trim(), text, r.i("isAnonymity", 0) == 1 ? 1 : 0, replyTo, replyUid);
                }
                Map<String, Object> m = Http.ok();
                m.put("msg", "评论成功");
                return m;
            }
        });

        h.route(Http.API, "/market/join", new Http.Handler() {
            public Object handle(Http.Req r) {
                String uid = r.p("uid");
                int height = r.i("height", 0);
                int weight = r.i("weight", 0);
                String summary = r.p("summary") == null ? "" : r.p("summary").trim();
                String like = r.p("like") == null ? "" : r.p("like").trim();
                // the same rules as the app's MarketJoin.checkData
                if (store.user(uid) == null) {
                    return Http.fail("0001", "用户不存在");
                }
                if (height <= 100 || height > 300) {
                    return Http.fail("0002", "请准确填写您的身高");
                }
                if (weight <= 25 || weight > 300) {
                    return Http.fail("0002", "请准确填写您的体重");
                }
                if (summary.length() == 0) {
                    return Http.fail("0002", "请填写自我介绍");
                }
                if (like.length() == 0) {
                    return Http.fail("0002", "请填写您业余常做的事");
                }
                if (r.files.size() < 4) {
                    return Http.fail("0002", "请至少上传4张照片");
                }
                if (r.files.size() > 9) {
                    return Http.fail("0002", "最多上传9张照片");
                }
                List<String> ids = new ArrayList<String>();
                for (Http.Part p : r.files) {
                    ids.add(store.putFile(p.bytes, p.fileName).id);
                }
                synchronized (store) {
                    find.addEntry(uid.trim(), height, weight, summary, like, ids);
                }
                return Http.ok();
            }
        });
    }

    // ---- games

    String gamePage(FindStore.Game g) {
        return h.url(Http.GAME) + "/source/" + g.id + "/5e5b8674/partner";
    }

    private void gameRoutes() {
        h.route(Http.API, "/game/list", new Http.Handler() {
            public Object handle(Http.Req r) {
                Map<String, Object> m = Http.ok();
                m.put("extra", "");
                synchronized (store) {
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    for (FindStore.Game g : find.games) {
                        Map<String, Object> gm = new LinkedHashMap<String, Object>();
                        gm.put("id", g.id);
                        gm.put("name", g.name);
                        gm.put("share", g.share);
                        gm.put("icon", find.url(g.iconId));
                        gm.put("summary", g.summary);
                        gm.put("url", gamePage(g));
                        gm.put("mapping", null);
                        list.add(gm);
                    }
                    m.put("list", list);
                }
                return m;
            }
        });

        h.route(Http.API, "/game/ranking", new Http.Handler() {
            public Object handle(Http.Req r) {
                String uid = r.p("uid");
                synchronized (store) {
                    FindStore.Game g = find.game(r.p("gameId"));
                    if (g == null) {
                        return Http.fail("0001", "游戏不存在");
                    }
                    List<FindStore.Score> best = weekBest(g.id);
                    Map<String, Object> m = Http.ok();
                    m.put("myOrder", "未上榜");
                    m.put("gameName", g.name);
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    for (int i = 0; i < best.size(); i++) {
                        FindStore.Score s = best.get(i);
                        Store.User u = store.user(s.uid);
                        if (s.uid.equals(uid)) {
                            m.put("myOrder", String.valueOf(i + 1));
                        }
                        if (i < 50) {
                            Map<String, Object> sm = new LinkedHashMap<String, Object>();
                            sm.put("uid", s.uid);
                            sm.put("nickname", u == null ? "" : u.nickname);
                            sm.put("portrait", headIcon(u));
                            sm.put("order", i + 1);
                            sm.put("score", String.valueOf(s.score));
                            list.add(sm);
                        }
                    }
                    m.put("list", list);
                    return m;
                }
            }
        });

        h.route(Http.API, "/game/saveScore", new Http.Handler() {
            public Object handle(Http.Req r) {
                String uid = r.p("uid");
                long score;
                try {
                    score = Long.parseLong(r.p("score").trim());
                } catch (RuntimeException e) {
                    return Http.fail("0002", "分数格式错误");
                }
                synchronized (store) {
                    if (store.user(uid) == null) {
                        return Http.fail("0001", "用户不存在");
                    }
                    if (find.game(r.p("gameId")) == null) {
                        return Http.fail("0001", "游戏不存在");
                    }
                    find.addScore(r.p("gameId"), uid.trim(), score);
                }
                return Http.ok();
            }
        });

        synchronized (store) {
            for (final FindStore.Game g : find.games) {
                h.route(Http.GAME, "/source/" + g.id + "/5e5b8674/partner", new Http.Handler() {
                    public Object handle(Http.Req r) {
                        return page(g.name, "<div style=\"text-align:center\"><h2>" + esc(g.name) + "</h2><p>"
                                + esc(g.summary) + "</p><p>点“开始”后，十秒内点按钮的次数就是得分</p>"
                                + "<p id=\"left\">10</p><p><button id=\"btn\" style=\"font-size:32px;padding:32px 48px\">开始</button></p>"
                                + "<p id=\"score\">0</p><p><a href=\"meiriq://share\">分享给朋友</a></p></div>"
                                + "<script>var n=0,left=10,timer=null,btn=document.getElementById('btn');"
                                + "btn.onclick=function(){if(left<=0){location.reload();return;}"
                                + "if(timer===null){timer=setInterval(tick,1000);btn.innerHTML='点我';return;}"
                                + "n++;document.getElementById('score').innerHTML=n;};"
                                + "function tick(){left--;document.getElementById('left').innerHTML=left;"
                                + "if(left<=0){clearInterval(timer);btn.innerHTML='再来一次';"
                                + "location.href='meiriq://gameover?score='+n;}}</script>");
                    }
                });
                h.route(Http.GAME, "/source/" + g.id + "/5e5b8674/share", new Http.Handler() {
                    public Object handle(Http.Req r) {
                        synchronized (store) {
                            StringBuilder b = new StringBuilder();
                            b.append("<h2>").append(esc(g.name)).append("</h2>").append(img(find.url(g.iconId)));
                            b.append("<p>").append(esc(g.summary)).append("</p><h3>本周排行</h3><ol>");
                            List<FindStore.Score> best = weekBest(g.id);
                            for (int i = 0; i < best.size() && i < 10; i++) {
                                b.append("<li>").append(esc(nickname(best.get(i).uid))).append("　")
                                        .append(best.get(i).score).append("</li>");
                            }
                            b.append("</ol><p><a href=\"").append(esc(gamePage(g))).append("\">我也来玩</a></p>");
                            return page(g.name, b.toString());
                        }
                    }
                });
            }
        }
    }

    /** Each player's best score of this week for a game, best first (earlier first on a tie). */
    List<FindStore.Score> weekBest(String gameId) {
        long since = FindStore.weekStart();
        Map<String, FindStore.Score> best = new LinkedHashMap<String, FindStore.Score>();
        for (FindStore.Score s : find.scores) {
            if (s.gameId.equals(gameId) && s.time >= since) {
                FindStore.Score b = best.get(s.uid);
                if (b == null || s.score > b.score) {
                    best.put(s.uid, s);
                }
            }
        }
        List<FindStore.Score> rows = new ArrayList<FindStore.Score>(best.values());
        Collections.sort(rows, new Comparator<FindStore.Score>() {
            public int compare(FindStore.Score a, FindStore.Score b) {
                return a.score != b.score ? Long.compare(b.score, a.score) : Long.compare(a.time, b.time);
            }
        });
        return rows;
    }

    // ---- reports and the forum's share pages

    private void otherRoutes() {
        h.route(Http.API, "/report/add", new Http.Handler() {
            public Object handle(Http.Req r) {
                String uid = r.p("uid");
                String type = r.p("type");
                String id = r.p("id") == null ? "" : r.p("id").trim();
                String reason = r.p("reason") == null ? "" : r.p("reason").trim();
                synchronized (store) {
                    if (store.user(uid) == null) {
                        return Http.fail("0001", "用户不存在");
                    }
                    boolean found;
                    if ("user".equals(type)) {
                        found = store.user(id) != null;
                    } else if ("bbs".equals(type)) {
                        found = store.post(r.i("id", 0)) != null;
                    } else if ("comment".equals(type)) {
                        found = store.comment(r.i("id", 0)) != null;
                    } else {
                        return Http.fail("0002", "举报类别错误");
                    }
                    if (!found) {
                        return Http.fail("0001", "举报的对象不存在");
                    }
                    if (reason.length() == 0) {
                        return Http.fail("0002", "请选择举报原因");
                    }
                    FindStore.Report rep = new FindStore.Report();
                    rep.uid = uid.trim();
                    rep.type = type;
                    rep.id = id;
                    rep.reason = reason;
                    rep.created = Store.now();
                    find.reports.add(rep);
                }
                return Http.ok();
            }
        });

        h.route(Http.BBS, "/bbs/share/me", new Http.Handler() {
            public Object handle(Http.Req r) {
                synchronized (store) {
                    Store.User u = store.user(r.p("uid"));
                    if (u == null) {
                        return page("用户不存在", "<p>用户不存在</p>");
                    }
                    StringBuilder b = new StringBuilder();
                    b.append(img(headIcon(u))).append("<h2>").append(esc(u.nickname)).append("</h2>");
                    String company = store.companyOf(u);
                    if (company.length() > 0 || u.jobTitle.length() > 0) {
                        b.append("<p>").append(esc(company)).append(" ").append(esc(u.jobTitle)).append("</p>");
                    }
                    if (u.live.length() > 0) {
                        b.append("<p>现居：").append(esc(u.live)).append("</p>");
                    }
                    int n = 0;
                    for (Store.Post p : store.posts) {
                        if (p.uid.equals(u.uid) && p.state == 1 && p.anonymous == 0) {
                            n++;
                        }
                    }
                    b.append("<p>发表了").append(n).append("条动态</p>");
                    return page(u.nickname, b.toString());
                }
            }
        });

        h.route(Http.BBS, "/bbs/share/posts", new Http.Handler() {
            public Object handle(Http.Req r) {
                synchronized (store) {
                    Store.Post p = store.post(r.i("bbs_id", 0));
                    if (p == null || !(p.state == 1 || p.state == -2)) {
                        return page("帖子不存在", "<p>该帖子不存在或已被删除</p>");
                    }
                    StringBuilder b = new StringBuilder();
                    b.append("<p><b>").append(p.anonymous == 1 ? "匿名" : esc(nickname(p.uid))).append("</b>　")
                            .append(esc(p.created)).append("</p>");
                    Store.Trend t = store.trend(p.trendId);
                    if (t != null) {
                        b.append("<p>#").append(esc(t.text)).append("#</p>");
                    }
                    b.append("<p>").append(esc(p.text)).append("</p>");
                    for (String url : p.images) {
                        b.append(img(url));
                    }
                    b.append("<p>").append(store.commentCount(p.id)).append("条评论</p>");
                    return page("分享的帖子", b.toString());
                }
            }
        });
    }
}
