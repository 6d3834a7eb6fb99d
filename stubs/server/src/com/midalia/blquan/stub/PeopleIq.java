// Stand-in for the app's XMPP server, people and group part: the IQs midalia:single:list and
// sendLike (cards to like or pass, likes and matches), midalia:reference:list and defriend
// (recommendations), midalia:groupchat:message and offline, midalia:message:receipt (group chat
// with a copy per member kept until that member's receipt), answered from the Store's PeopleStore.
package com.midalia.blquan.stub;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class PeopleIq {

    /** Cards handed out per midalia:single:list, and users per recommendation group. */
    static final int BATCH = 10;

    private static final AtomicInteger PUSHES = new AtomicInteger();

    private PeopleIq() {
    }

    /** Serves the IQ iq (its request child req) of session s into response; false when not one of these. */
    static boolean handle(Xmpp xmpp, Xmpp.Session s, Xmpp.El iq, Xmpp.El response) {
        Xmpp.El req = iq.first();
        String ns = req.ns;
        Store store = xmpp.store;
        PeopleStore people = PeopleStore.of(store);
        Store.User me = store.user(s.uid);
        if (ns.equals("midalia:single:list")) {
            singleList(xmpp, store, people, me, "0".equals(req.childText("type")), response);
            return true;
        }
        if (ns.equals("midalia:single:sendLike")) {
            sendLike(xmpp, s, store, people, me, req, response);
            return true;
        }
        if (ns.equals("midalia:reference:list")) {
            referenceList(store, people, me, response);
            return true;
        }
        if (ns.equals("midalia:reference:defriend")) {
            for (Xmpp.El u : req.children("uid")) {
                if (store.user(u.text().trim()) != null) {
                    people.block(me.uid, u.text().trim());
                }
            }
            response.add("code", "0000");
            return true;
        }
        if (ns.equals("midalia:groupchat:message")) {
            groupMessage(xmpp, s, store, people, iq.attr("id"), req, response);
            return true;
        }
        if (ns.equals("midalia:groupchat:offline")) {
            List<Xmpp.El> out = new ArrayList<Xmpp.El>();
            synchronized (store) {
                for (PeopleStore.Delivery d : people.pending(me.uid)) {
                    out.add(groupchat(s.domain, d, people));
                }
            }
            for (Xmpp.El m : out) {
                s.send(m.xml());
            }
            return true;
        }
        if (ns.equals("midalia:message:receipt")) {
            if ("groupchat".equals(req.childText("type"))) {
                for (Xmpp.El list : req.children("detailId")) {
                    for (String id : list.text().split(",")) {
                        try {
                            people.received(me.uid, Integer.parseInt(id.trim()));
                        } catch (NumberFormatException ignored) {
                            // not a detail id
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /** Users me may be shown: not me, not blocked by the servers or by me, of the other sex when both are known. */
    static boolean candidate(PeopleStore people, Store.User me, Store.User u) {
        return !u.uid.equals(me.uid) && u.state != 2 && !people.blocked(me.uid, u.uid)
                && (me.sex != 0 && me.sex != 1 || u.sex == 1 - me.sex);
    }

    static Xmpp.El userInfo(Store store, Store.User u, String ns, boolean uidAsEmail) {
        Xmpp.El i = new Xmpp.El("userInfo", ns);
        if (uidAsEmail) {
            i.add("email", u.uid);
        } else {
            i.add("uid", u.uid).add("loginEmail", u.username);
        }
        i.add("nickname", u.nickname).add("birthday", u.birthday).add("sex", u.sex)
                .add("companyName", store.companyOf(u)).add(uidAsEmail ? "industry" : "jobIndustry", u.jobIndustry)
                .add("live", u.live).add("home", u.home).add("schoolName", u.schoolName)
                .add("headIcon", u.headIcon).add("thumbnail", u.thumbnail);
        return i;
    }

    /**
     * Up to BATCH users not yet liked or passed by me and not handed out to me today; type 0 takes
     * only users online now. Code 2222 when the whole list is used up (the app asks again at once
     * after a 2222 for online users, so for them an empty batch has code 0000).
     */
    static void singleList(Xmpp xmpp, Store store, PeopleStore people, Store.User me, boolean onlineOnly, Xmpp.El response) {
        List<Xmpp.El> batch = new ArrayList<Xmpp.El>();
        synchronized (store) {
            java.util.Set<String> shown = people.shownToday(me.uid);
            for (Store.User u : store.users()) {
                if (batch.size() >= BATCH) {
                    break;
                }
                if (!candidate(people, me, u) || people.like(me.uid, u.uid) != null || shown.contains(u.uid)
                        || onlineOnly && !xmpp.online(u.uid)) {
                    continue;
                }
                shown.add(u.uid);
                batch.add(userInfo(store, u, response.ns, false));
            }
        }
        response.add("code", batch.isEmpty() && !onlineOnly ? "2222" : "0000");
        response.kids.addAll(batch);
    }

    static void sendLike(Xmpp xmpp, Xmpp.Session s, Store store, PeopleStore people, Store.User me, Xmpp.El req,
            Xmpp.El response) {
        Store.User to = store.user(req.childText("toUid"));
        if (to == null || to.uid.equals(me.uid)) {
            response.add("code", "0001");
            return;
        }
        boolean like = "1".equals(req.childText("likeFlag"));
        boolean wasLiked;
        boolean encounter;
        String text;
        synchronized (store) {
            PeopleStore.Like before = people.like(me.uid, to.uid);
            wasLiked = before != null && before.like;
            people.rate(me.uid, to.uid, like);
            PeopleStore.Like back = people.like(to.uid, me.uid);
            encounter = like && back != null && back.like;
            text = PeopleRoutes.likeText(store, me);
        }
        if (like && !wasLiked) {
            xmpp.sendChat(me.uid, to.uid, s.domain, text, "1", "2");
        }
        response.add("code", "0000").add("encounter", encounter ? 1 : 0);
        if (encounter) {
            response.add("toUid", to.uid);
        }
    }

    /** Groups of users sharing my industry, hometown, school; a group I have not filled in says so. */
    static void referenceList(Store store, PeopleStore people, Store.User me, Xmpp.El response) {
        String[][] kinds = {
                {"同行", "完善行业信息后为你推荐同行"},
                {"老乡", "完善家乡信息后为你推荐老乡"},
                {"校友", "完善学校信息后为你推荐校友"}};
        synchronized (store) {
            for (int k = 0; k < kinds.length; k++) {
                String mine = field(me, k);
                Xmpp.El group = new Xmpp.El("group", response.ns);
                Xmpp.El name = new Xmpp.El("groupName", response.ns);
                name.kids.add(kinds[k][0]);
                group.add(name);
                if (mine.length() == 0) {
                    name.attr("hint", kinds[k][1]);
                } else {
                    int n = 0;
                    for (Store.User u : store.users()) {
                        if (n < BATCH && candidate(people, me, u) && mine.equals(field(u, k))) {
                            group.add(userInfo(store, u, response.ns, true));
                            n++;
                        }
                    }
                }
                response.add(group);
            }
        }
    }

    private static String field(Store.User u, int kind) {
        String v = kind == 0 ? u.jobIndustry : kind == 1 ? u.home : u.schoolName;
        return v == null ? "" : v.trim();
    }

    /** A custom message extension as the app writes it: <name xmlns="name">value</name>. */
    static Xmpp.El ext(String name, Object value) {
        Xmpp.El e = new Xmpp.El(name, name);
        e.kids.add(String.valueOf(value));
        return e;
    }

    /** The groupchat message of one member's copy. */
    static Xmpp.El groupchat(String domain, PeopleStore.Delivery d, PeopleStore people) {
        PeopleStore.GroupMessage gm = d.message;
        PeopleStore.Group g = people.group(gm.groupId);
        Integer state = g == null ? null : g.members.get(d.toUid);
        Xmpp.El m = new Xmpp.El("message", Xmpp.CLIENT).attr("type", "groupchat").attr("id", gm.msgId)
                .attr("from", gm.fromUid + "@" + domain).attr("to", d.toUid + "@" + domain);
        m.add("body", gm.body);
        m.add(ext("detailId", d.detailId)).add(ext("groupId", gm.groupId)).add(ext("state", state == null ? 0 : state))
                .add(ext("msgType", gm.msgType)).add(ext("chatType", gm.chatType)).add(ext("itemType", gm.itemType))
                .add(ext("sendTime", Xmpp.utc(gm.sent, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")));
        return m;
    }

    private static int number(Xmpp.El req, String name, int def) {
        try {
            return Integer.parseInt(req.childText(name));
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Stores a group message, hands each member's copy to their sessions and pushes the sender a receipt. */
    static void groupMessage(Xmpp xmpp, Xmpp.Session s, Store store, PeopleStore people, String msgId, Xmpp.El req,
            Xmpp.El response) {
        int groupId = number(req, "groupId", 0);
        Xmpp.El bodyEl = req.child("body");
        synchronized (store) {
            PeopleStore.Group g = people.group(groupId);
            if (g == null || !g.members.containsKey(s.uid) || msgId == null || bodyEl == null) {
                response.add("code", "0001");
                return;
            }
        }
        List<Xmpp.El> out = new ArrayList<Xmpp.El>();
        List<String> to = new ArrayList<String>();
        if (people.groupMessage(s.uid, msgId) == null) {
            PeopleStore.GroupMessage gm = new PeopleStore.GroupMessage();
            gm.msgId = msgId;
            gm.groupId = groupId;
            gm.fromUid = s.uid;
            gm.msgType = number(req, "msgType", 0);
            gm.chatType = number(req, "chatType", 3);
            gm.itemType = number(req, "itemType", 0);
            gm.body = bodyEl.text();
            if (gm.itemType == 4) {
                // an image comes as base64; members get "smallUrl,bigUrl"
                try {
                    byte[] bytes = Base64.getMimeDecoder().decode(gm.body.trim());
                    String url = store.fileUrl(store.putFile(bytes, "image.jpg"));
                    gm.body = url + "," + url;
                } catch (IllegalArgumentException notBase64) {
                    // left as sent
                }
            }
            synchronized (store) {
                for (PeopleStore.Delivery d : people.post(gm)) {
                    out.add(groupchat(s.domain, d, people));
                    to.add(d.toUid);
                }
            }
        }
        for (int i = 0; i < out.size(); i++) {
            xmpp.route(to.get(i), null, out.get(i));
        }
        Xmpp.El receipt = new Xmpp.El("response", "midalia:message:receipt");
        receipt.add("type", "groupchat").add("msgId", msgId).add("groupId", groupId);
        s.send(new Xmpp.El("iq", Xmpp.CLIENT).attr("type", "result").attr("id", "receipt-" + PUSHES.incrementAndGet())
                .attr("to", s.jid()).add(receipt).xml());
        response.add("code", "0000");
    }
}
