// Stand-in for the app's HTTP servers, people and group part: love keys (/userinfo/key, deductKey,
// addKey), who liked me (/like/list) and groups (/group/list, check, setting, members, posts),
// answered from the Store and its PeopleStore.
package com.midalia.blquan.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PeopleRoutes {

    private PeopleRoutes() {
    }

    static Map<String, Object> keyReply(String code, String msg, int key) {
        Map<String, Object> m = Http.fail(code, msg);
        m.put("key", key);
        return m;
    }

    /** "有人喜欢了你" told without naming the liker: company and sex only. */
    static String likeText(Store store, Store.User from) {
        String company = store.companyOf(from);
        String who = from.sex == 1 ? "男生" : from.sex == 0 ? "女生" : "TA";
        return (company.length() > 0 ? company + "的一位" : "一位") + who + "喜欢了你";
    }

    static void add(final Http http) {
        final Store store = http.store;
        final PeopleStore people = PeopleStore.of(store);

        http.route(Http.WEB, "/userinfo/key", new Http.Handler() {
            public Object handle(Http.Req r) {
                Store.User u = store.user(r.p("uid"));
                if (u == null) {
                    return keyReply("0001", "用户不存在", 0);
                }
                return keyReply("0000", "", people.keys(u.uid));
            }
        });

        http.route(Http.WEB, "/userinfo/deductKey", new Http.Handler() {
            public Object handle(Http.Req r) {
                Store.User u = store.user(r.p("uid"));
                Store.User tag = store.user(r.p("tagUid"));
                if (u == null || tag == null) {
                    return keyReply("0001", "用户不存在", 0);
                }
                synchronized (store) {
                    int have = people.keys(u.uid);
                    if (r.i("type", 0) == 0) {
                        // see who liked me
                        PeopleStore.Like l = people.like(tag.uid, u.uid);
                        if (l == null || !l.like) {
                            return keyReply("0001", "TA没有喜欢过你", have);
                        }
                        if (l.unlocked) {
                            return keyReply("0000", "", have);
                        }
                        if (have <= 0) {
                            return keyReply("0002", "爱情钥匙不足，请查看钥匙获取规则", have);
                        }
                        l.unlocked = true;
                    } else {
                        // unlock a chat
                        if (people.chatUnlocked(u.uid, tag.uid)) {
                            return keyReply("0000", "", have);
                        }
                        if (have <= 0) {
                            return keyReply("0002", "爱情钥匙不足，请查看钥匙获取规则", have);
                        }
                        people.unlockChat(u.uid, tag.uid);
                    }
                    people.setKeys(u.uid, have - 1);
                    return keyReply("0000", "已使用1把爱情钥匙", have - 1);
                }
            }
        });

        http.route(Http.WEB, "/userinfo/addKey", new Http.Handler() {
            public Object handle(Http.Req r) {
                Store.User u = store.user(r.p("uid"));
                if (u == null) {
                    return keyReply("0001", "用户不存在", 0);
                }
                synchronized (store) {
                    people.setKeys(u.uid, people.keys(u.uid) + 1);
                    return keyReply("0000", "分享成功，获得1把爱情钥匙", people.keys(u.uid));
                }
            }
        });

        http.route(Http.WEB, "/like/list", new Http.Handler() {
            public Object handle(Http.Req r) {
                Store.User me = store.user(r.p("uid"));
                if (me == null) {
                    return Http.fail("0001", "用户不存在");
                }
                Map<String, Object> m = Http.ok();
                synchronized (store) {
                    List<PeopleStore.Like> rows = people.likesOf(me.uid);
                    m.put("total", rows.size());
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    for (PeopleStore.Like l : Http.page(rows, r, "get_type", m)) {
                        Store.User from = store.user(l.fromUid);
                        PeopleStore.Like back = people.like(me.uid, l.fromUid);
                        Map<String, Object> i = new LinkedHashMap<String, Object>();
                        i.put("uid", Integer.parseInt(from.uid));
                        i.put("email", from.username);
                        i.put("thumbnail", from.thumbnail);
                        i.put("status", back != null && back.like ? 2 : l.unlocked ? 1 : 0);
                        i.put("date", l.date);
                        i.put("nickname", from.nickname);
                        i.put("content", likeText(store, from));
                        list.add(i);
                    }
                    m.put("list", list);
                }
                return m;
            }
        });

        http.route(Http.API, "/group/list", new Http.Handler() {
            public Object handle(Http.Req r) {
                Store.User me = store.user(r.p("uid"));
                if (me == null) {
                    return Http.fail("0001", "用户不存在");
                }
                Map<String, Object> m = Http.ok();
                synchronized (store) {
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    for (PeopleStore.Group g : people.groupsOf(me.uid)) {
                        boolean active = g.members.size() > 1;
                        Map<String, Object> i = new LinkedHashMap<String, Object>();
                        i.put("groupId", g.id);
                        i.put("groupName", g.domain != null && store.companies.containsKey(g.domain)
                                ? store.companies.get(g.domain) : g.name);
                        i.put("groupIcon", g.icon);
                        i.put("summary", g.domain == null ? g.summary
                                : active ? g.members.size() + "位同事在群里" : "同事加入后群就会激活");
                        i.put("activityId", g.activityId);
                        i.put("state", g.members.get(me.uid));
                        i.put("groupType", active ? 1 : 0);
                        list.add(i);
                    }
                    m.put("list", list);
                }
                return m;
            }
        });

        http.route(Http.API, "/group/check", new Http.Handler() {
            public Object handle(Http.Req r) {
                Store.User me = store.user(r.p("uid"));
                if (me == null) {
                    return Http.fail("0001", "用户不存在");
                }
                Map<String, Object> m = Http.ok();
                synchronized (store) {
                    String notice = "";
                    if (me.state != 1) {
                        notice = "验证公司邮箱后即可加入公司群";
                    } else if (me.complete == 0 || me.nickname.length() == 0) {
                        notice = "完善个人资料，让群里的同事认识你";
                    }
                    m.put("checkMsg", notice);
                }
                return m;
            }
        });

        http.route(Http.API, "/group/setting", new Http.Handler() {
            public Object handle(Http.Req r) {
                String uid = r.p("uid");
                int state = r.i("state", -1);
                synchronized (store) {
                    PeopleStore.Group g = people.group(r.i("groupId", 0));
                    if (g == null || uid == null || !g.members.containsKey(uid)) {
                        return Http.fail("0001", "你不在这个群里");
                    }
                    if (state < 0 || state > 2) {
                        return Http.fail("0002", "设置有误");
                    }
                    g.members.put(uid, state);
                }
                return Http.ok();
            }
        });

        http.route(Http.API, "/group/members", new Http.Handler() {
            public Object handle(Http.Req r) {
                String uid = r.p("uid");
                Map<String, Object> m = Http.ok();
                synchronized (store) {
                    PeopleStore.Group g = people.group(r.i("groupId", 0));
                    if (g == null || uid == null || !g.members.containsKey(uid)) {
                        Map<String, Object> f = Http.fail("0001", "你不在这个群里");
                        f.put("extra", r.p("extra"));
                        f.put("list", new ArrayList<Object>());
                        return f;
                    }
                    List<String> all = new ArrayList<String>(g.members.keySet());
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    for (String id : Http.page(all, r, "getType", m)) {
                        Store.User u = store.user(id);
                        Map<String, Object> i = new LinkedHashMap<String, Object>();
                        i.put("uid", u.uid);
                        i.put("nickName", u.nickname);
                        i.put("headIcon", u.headIcon);
                        i.put("jobTitle", u.jobTitle);
                        i.put("sex", u.sex);
                        list.add(i);
                    }
                    m.put("list", list);
                    if (Integer.parseInt((String) m.get("extra")) >= all.size()) {
                        m.put("code", "0001");
                    }
                }
                return m;
            }
        });

        http.route(Http.API, "/group/posts", new Http.Handler() {
            public Object handle(Http.Req r) {
                String uid = r.p("uid");
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                synchronized (store) {
                    PeopleStore.Group g = people.group(r.i("groupId", 0));
                    List<Store.Post> rows = new ArrayList<Store.Post>();
                    if (g != null && uid != null && g.members.containsKey(uid)) {
                        for (Store.Post p : store.posts) {
                            if (Http.live(p) && p.anonymous != 1 && g.members.containsKey(p.uid)) {
                                rows.add(p);
                            }
                        }
                    }
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    for (Store.Post p : Http.page(http.sorted(rows, 1), r, "getType", m)) {
                        list.add(http.bbsJson(p));
                    }
                    m.put("list", list);
                    m.put("banners", new ArrayList<Object>());
                }
                return m;
            }
        });
    }
}
