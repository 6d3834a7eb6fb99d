// Stand-in for the app's servers: what they keep about people and groups (love keys, likes and
// passes, blocked recommendations, groups with their members and settings, group chat messages and
// who has received them). One PeopleStore belongs to each Store; it locks on that Store.
package com.midalia.blquan.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PeopleStore {

    /** Keys a new account starts with. */
    public static final int FIRST_KEYS = 3;

    /** A like (or a pass) one user gave another through midalia:single:sendLike. */
    public static class Like {
        public String fromUid;
        public String toUid;
        public boolean like;
        public String date;
        public long seq;
        /** the liked user spent a key to see who it was */
        public boolean unlocked;
    }

    /** A group: a company group (domain set) or one made for an activity. */
    public static class Group {
        public int id;
        public String name;
        public String icon = "";
        public String summary = "";
        public int activityId;
        /** mail domain of a company group, null for other groups */
        public String domain;
        /** uid -> that member's setting: 0 receive and notify, 1 receive quietly, 2 do not receive */
        public final Map<String, Integer> members = new LinkedHashMap<String, Integer>();
    }

    /** A message sent to a group. */
    public static class GroupMessage {
        public String msgId;
        public int groupId;
        public String fromUid;
        public String body;
        public int msgType;
        public int chatType;
        public int itemType;
        public final java.util.Date sent = new java.util.Date();
    }

    /** One member's copy of a group message; detailId is what the member's receipt names. */
    public static class Delivery {
        public int detailId;
        public String toUid;
        public GroupMessage message;
        public boolean received;
    }

    private static final Map<Store, PeopleStore> ALL = new IdentityHashMap<Store, PeopleStore>();

    /** The PeopleStore of a Store. */
    public static PeopleStore of(Store store) {
        synchronized (ALL) {
            PeopleStore p = ALL.get(store);
            if (p == null) {
                p = new PeopleStore(store);
                ALL.put(store, p);
            }
            return p;
        }
    }

    final Store store;
    private final Map<String, Integer> keys = new HashMap<String, Integer>();
    /** "uid>tagUid": chats a user has unlocked */
    private final Set<String> unlocked = new HashSet<String>();
    private final Map<String, Like> likes = new LinkedHashMap<String, Like>();
    private long likeSeq;
    /** uid -> the users handed to that user by midalia:single:list, with the day they were handed out */
    private final Map<String, Set<String>> shown = new HashMap<String, Set<String>>();
    private final Map<String, String> shownDay = new HashMap<String, String>();
    /** uid -> users that uid no longer wants recommended */
    private final Map<String, Set<String>> blocked = new HashMap<String, Set<String>>();
    private final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
    private final Map<String, Integer> companyGroups = new HashMap<String, Integer>();
    private final List<GroupMessage> messages = new ArrayList<GroupMessage>();
    private final List<Delivery> deliveries = new ArrayList<Delivery>();

    private PeopleStore(Store store) {
        this.store = store;
    }

    static String today() {
        return Store.now().substring(0, 10);
    }

    // ---- keys

    public int keys(String uid) {
        synchronized (store) {
            Integer k = keys.get(uid);
            return k == null ? FIRST_KEYS : k;
        }
    }

    public void setKeys(String uid, int n) {
        synchronized (store) {
            keys.put(uid, n);
        }
    }

    boolean chatUnlocked(String uid, String tagUid) {
        synchronized (store) {
            return unlocked.contains(uid + ">" + tagUid);
        }
    }

    void unlockChat(String uid, String tagUid) {
        synchronized (store) {
            unlocked.add(uid + ">" + tagUid);
        }
    }

    // ---- likes

    public Like like(String fromUid, String toUid) {
        synchronized (store) {
            return likes.get(fromUid + ">" + toUid);
        }
    }

    /** Records a like or a pass; returns the record, new or changed. */
    Like rate(String fromUid, String toUid, boolean like) {
        synchronized (store) {
            Like l = likes.get(fromUid + ">" + toUid);
            if (l == null) {
                l = new Like();
                l.fromUid = fromUid;
                l.toUid = toUid;
                likes.put(fromUid + ">" + toUid, l);
            }
            if (like && !l.like) {
                l.date = Store.now();
                l.seq = ++likeSeq;
            }
            l.like = like;
            return l;
        }
    }

    /** Likes the user received, newest first. */
    List<Like> likesOf(String toUid) {
        synchronized (store) {
            List<Like> out = new ArrayList<Like>();
            for (Like l : likes.values()) {
                if (l.like && l.toUid.equals(toUid)) {
                    out.add(l);
                }
            }
            java.util.Collections.sort(out, new java.util.Comparator<Like>() {
                public int compare(Like a, Like b) {
                    return Long.compare(b.seq, a.seq);
                }
            });
            return out;
        }
    }

    /** Users already handed to uid by midalia:single:list today. */
    Set<String> shownToday(String uid) {
        synchronized (store) {
            if (!today().equals(shownDay.get(uid))) {
                shownDay.put(uid, today());
                shown.put(uid, new HashSet<String>());
            }
            return shown.get(uid);
        }
    }

    void block(String uid, String other) {
        synchronized (store) {
            Set<String> s = blocked.get(uid);
            if (s == null) {
                s = new HashSet<String>();
                blocked.put(uid, s);
            }
            s.add(other);
        }
    }

    boolean blocked(String uid, String other) {
        synchronized (store) {
            Set<String> s = blocked.get(uid);
            return s != null && s.contains(other);
        }
    }

    // ---- groups

    /** Makes a group (for an activity: activityId > 0) and returns its id. */
    public int createGroup(String name, String icon, String summary, int activityId) {
        synchronized (store) {
            Group g = new Group();
            g.id = groups.size() + 1;
            g.name = name == null ? "" : name;
            g.icon = icon == null ? "" : icon;
            g.summary = summary == null ? "" : summary;
            g.activityId = activityId;
            groups.put(g.id, g);
            return g.id;
        }
    }

    public void joinGroup(int groupId, String uid) {
        synchronized (store) {
            Group g = groups.get(groupId);
            if (g != null && !g.members.containsKey(uid)) {
                g.members.put(uid, 0);
            }
        }
    }

    public void leaveGroup(int groupId, String uid) {
        synchronized (store) {
            Group g = groups.get(groupId);
            if (g != null) {
                g.members.remove(uid);
            }
        }
    }

    /** Member uids in the order they joined; empty for no such group. */
    public List<String> members(int groupId) {
        synchronized (store) {
            syncCompanies();
            Group g = groups.get(groupId);
            return g == null ? new ArrayList<String>() : new ArrayList<String>(g.members.keySet());
        }
    }

    public Group group(int groupId) {
        synchronized (store) {
            syncCompanies();
            return groups.get(groupId);
        }
    }

    /** The groups uid belongs to, oldest first. */
    List<Group> groupsOf(String uid) {
        synchronized (store) {
            syncCompanies();
            List<Group> out = new ArrayList<Group>();
            for (Group g : groups.values()) {
                if (g.members.containsKey(uid)) {
                    out.add(g);
                }
            }
            return out;
        }
    }

    /**
     * Puts every verified user with a company mail who has called /group/join (Store.User.joinedGroups)
     * into the group of their mail domain, making the group the first time.
     */
    private void syncCompanies() {
        for (Store.User u : store.users()) {
            if (!u.joinedGroups || u.state != 1 || u.username.indexOf('#') < 0 || u.domain.length() == 0) {
                continue;
            }
            Integer id = companyGroups.get(u.domain);
            if (id == null) {
                String company = store.companyOf(u);
                id = createGroup(company.length() > 0 ? company : u.domain, "", "", 0);
                groups.get(id).domain = u.domain;
                companyGroups.put(u.domain, id);
            }
            joinGroup(id, u.uid);
        }
    }

    // ---- group chat

    GroupMessage groupMessage(String fromUid, String msgId) {
        synchronized (store) {
            for (GroupMessage m : messages) {
                if (m.fromUid.equals(fromUid) && m.msgId.equals(msgId)) {
                    return m;
                }
            }
            return null;
        }
    }

    /** Stores a message and makes a copy for each other member who receives the group's messages. */
    List<Delivery> post(GroupMessage m) {
        synchronized (store) {
            messages.add(m);
            List<Delivery> out = new ArrayList<Delivery>();
            Group g = group(m.groupId);
            for (Map.Entry<String, Integer> e : g.members.entrySet()) {
                if (e.getKey().equals(m.fromUid) || e.getValue() == 2) {
                    continue;
                }
                Delivery d = new Delivery();
                d.detailId = deliveries.size() + 1;
                d.toUid = e.getKey();
                d.message = m;
                deliveries.add(d);
                out.add(d);
            }
            return out;
        }
    }

    /** Copies uid has not confirmed with a receipt yet, oldest first. */
    List<Delivery> pending(String uid) {
        synchronized (store) {
            List<Delivery> out = new ArrayList<Delivery>();
            for (Delivery d : deliveries) {
                if (!d.received && d.toUid.equals(uid)) {
                    out.add(d);
                }
            }
            return out;
        }
    }

    /** Marks uid's copy detailId as received. */
    void received(String uid, int detailId) {
        synchronized (store) {
            if (detailId > 0 && detailId <= deliveries.size()) {
                Delivery d = deliveries.get(detailId - 1);
                if (d.toUid.equals(uid)) {
                    d.received = true;
                }
            }
        }
    }
}
