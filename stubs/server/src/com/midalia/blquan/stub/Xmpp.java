// Stand-in for the app's XMPP server (AppConfig.SERVER_HOST / SERVER_PORT): STARTTLS (required) with its
// own certificate, then SASL PLAIN against the Store's passwords, resource binding, chat routing with
// XEP-0013 offline storage, and the app's own <request xmlns="midalia:..."> IQs, all answered from the Store.
package com.midalia.blquan.stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class Xmpp {

    static final String CLIENT = "jabber:client";
    static final String STREAMS = "http://etherx.jabber.org/streams";
    static final String TLS = "urn:ietf:params:xml:ns:xmpp-tls";
    static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String OFFLINE = "http://jabber.org/protocol/offline";
    /**
     * The server's key and certificate (for 127.0.0.1, run from the checkout's root), made with: keytool -genkeypair
     * -keystore stubs/server/xmpp.p12 -storetype PKCS12 -storepass stand-in -alias xmpp -keyalg EC -groupname secp256r1
     * -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -validity 36500
     */
    public static final String KEY_STORE = "stubs/server/xmpp.p12";
    public static final String KEY_STORE_PASSWORD = "stand-in";

    /** A parsed XML element: the unit stanzas are read into and written from. */
    static class El {
        final String name;
        final String ns;
        final Map<String, String> attrs = new LinkedHashMap<String, String>();
        final List<Object> kids = new ArrayList<Object>();

        El(String name, String ns) {
            this.name = name;
            this.ns = ns;
        }

        El attr(String k, String v) {
            if (v == null) {
                attrs.remove(k);
            } else {
                attrs.put(k, v);
            }
            return this;
        }

        String attr(String k) {
            return attrs.get(k);
        }

        El add(El child) {
            kids.add(child);
            return this;
        }

        /** Adds a child element in this element's namespace holding text. */
        El add(String child, Object text) {
            El c = new El(child, ns);
            if (text != null) {
                c.kids.add(String.valueOf(text));
            }
            return add(c);
        }

        El child(String childName) {
            for (Object k : kids) {
                if (k instanceof El && ((El) k).name.equals(childName)) {
                    return (El) k;
                }
            }
            return null;
        }

        El first() {
            for (Object k : kids) {
                if (k instanceof El) {
                    return (El) k;
                }
            }
            return null;
        }

        List<El> children(String childName) {
            List<El> out = new ArrayList<El>();
            for (Object k : kids) {
                if (k instanceof El && ((El) k).name.equals(childName)) {
                    out.add((El) k);
                }
            }
            return out;
        }

        String text() {
            StringBuilder b = new StringBuilder();
            for (Object k : kids) {
                if (k instanceof String) {
                    b.append(k);
                }
            }
            return b.toString();
        }

        String childText(String childName) {
            El c = child(childName);
            return c == null ? null : c.text().trim();
        }

        String xml() {
            StringBuilder b = new StringBuilder();
            write(b, CLIENT);
            return b.toString();
        }

        void write(StringBuilder b, String parentNs) {
            b.append('<').append(name);
            if (ns != null && !ns.equals(parentNs)) {
                b.append(" xmlns=\"").append(esc(ns)).append('"');
            }
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                b.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
            }
            if (kids.isEmpty()) {
                b.append("/>");
                return;
            }
            b.append('>');
            for (Object k : kids) {
                if (k instanceof El) {
                    ((El) k).write(b, ns);
                } else {
                    b.append(esc((String) k));
                }
            }
            b.append("</").append(name).append('>');
        }
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** A chat message kept for a user who was not available. */
    static class Offline {
        final String toUid;
        final El message;
        final Date stamp = new Date();
        final String node;
        Session fetchedBy;

        Offline(String toUid, El message, String node) {
            this.toUid = toUid;
            this.message = message;
            this.node = node;
        }
    }

    final Store store;
    private ServerSocket server;
    private SSLContext tls;
    private final Map<String, List<Session>> bound = new HashMap<String, List<Session>>();
    private final List<Session> sessions = new ArrayList<Session>();
    private final List<Offline> offline = new ArrayList<Offline>();
    private final AtomicInteger ids = new AtomicInteger();

    Xmpp(Store store) {
        this.store = store;
    }

    void start(int port) throws IOException {
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEY_STORE_PASSWORD.toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Session session = new Session(server.accept());
                        synchronized (Xmpp.this) {
                            sessions.add(session);
                        }
                        Thread c = new Thread(session, "xmpp-session");
                        c.setDaemon(true);
                        c.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "xmpp-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        List<Session> all;
        synchronized (this) {
            all = new ArrayList<Session>(sessions);
        }
        for (Session s : all) {
            s.close();
        }
    }

    /** True while the user has a session that announced itself available. */
    public synchronized boolean online(String uid) {
        List<Session> l = bound.get(uid);
        if (l != null) {
            for (Session s : l) {
                if (s.available) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Closes the user's connections as a lost network would. */
    public void drop(String uid) {
        List<Session> l;
        synchronized (this) {
            l = bound.containsKey(uid) ? new ArrayList<Session>(bound.get(uid)) : new ArrayList<Session>();
        }
        for (Session s : l) {
            try {
                // a reset, not a clean end of stream: the client hears of it at once
                s.socket.setSoLinger(true, 0);
            } catch (IOException ignored) {
            }
            s.close();
        }
    }

    /** Number of chat messages stored for a user who has not fetched them yet. */
    public synchronized int offlineCount(String uid) {
        int n = 0;
        for (Offline o : offline) {
            if (o.toUid.equals(uid)) {
                n++;
            }
        }
        return n;
    }

    static String local(String jid) {
        if (jid == null) {
            return "";
        }
        int at = jid.indexOf('@');
        return at < 0 ? "" : jid.substring(0, at);
    }

    static String resourceOf(String jid) {
        int slash = jid == null ? -1 : jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    static String utc(Date d, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** A text chat message that the server sends on a user's behalf, with the app's msgType and chatType. */
    void sendChat(String fromUid, String toUid, String domain, String body, String msgType, String chatType) {
        El m = new El("message", CLIENT).attr("type", "chat")
                .attr("id", fromUid + "-" + System.currentTimeMillis()).attr("to", toUid + "@" + domain)
                .attr("from", fromUid + "@" + domain);
        m.add("body", body);
        m.add(PeopleIq.ext("msgType", msgType)).add(PeopleIq.ext("chatType", chatType)).add(PeopleIq.ext("itemType", "0"));
        route(toUid, null, m);
    }

    /** Sends a message to the user's available sessions (or the one named), else stores it. */
    void route(String toUid, String toResource, El msg) {
        List<Session> targets = new ArrayList<Session>();
        synchronized (this) {
            List<Session> l = bound.get(toUid);
            if (l != null) {
                for (Session s : l) {
                    if (s.resource.equals(toResource) || (toResource == null || !hasResource(l, toResource)) && s.available) {
                        targets.add(s);
                    }
                }
            }
            if (targets.isEmpty()) {
                String type = msg.attr("type");
                if (type == null || type.equals("chat") || type.equals("normal")) {
                    offline.add(new Offline(toUid, msg, String.valueOf(System.currentTimeMillis()) + "-" + ids.incrementAndGet()));
                }
                return;
            }
        }
        String xml = msg.xml();
        for (Session s : targets) {
            s.send(xml);
        }
    }

    private static boolean hasResource(List<Session> l, String resource) {
        for (Session s : l) {
            if (s.resource.equals(resource)) {
                return true;
            }
        }
        return false;
    }

    El delayed(Offline o, String domain, boolean flexible) {
        El m = new El(o.message.name, o.message.ns);
        m.attrs.putAll(o.message.attrs);
        m.kids.addAll(o.message.kids);
        m.add(new El("delay", "urn:xmpp:delay").attr("from", domain)
                .attr("stamp", utc(o.stamp, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")));
        m.add(new El("x", "jabber:x:delay").attr("from", domain).attr("stamp", utc(o.stamp, "yyyyMMdd'T'HH:mm:ss")));
        if (flexible) {
            m.add(new El("offline", OFFLINE).add(new El("item", OFFLINE).attr("node", o.node)));
        }
        return m;
    }

    /** One client connection. */
    class Session implements Runnable {
        final Socket socket;
        Writer out;
        String domain = "127.0.0.1";
        String uid;
        String resource = "";
        boolean bound;
        boolean secure;
        volatile boolean available;
        volatile boolean closed;

        Session(Socket socket) {
            this.socket = socket;
        }

        String jid() {
            return uid + "@" + domain + "/" + resource;
        }

        synchronized void send(String xml) {
            if (closed) {
                return;
            }
            try {
                out.write(xml);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            synchronized (Xmpp.this) {
                available = false;
                sessions.remove(this);
                if (bound) {
                    List<Session> l = Xmpp.this.bound.get(uid);
                    if (l != null) {
                        l.remove(this);
                        if (l.isEmpty()) {
                            Xmpp.this.bound.remove(uid);
                        }
                    }
                }
            }
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                XMLInputFactory f = XMLInputFactory.newInstance();
                f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
                f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
                XMLStreamReader r = f.createXMLStreamReader(socket.getInputStream(), "UTF-8");
                int depth = 0;
                int stanzaDepth = -1;
                while (r.hasNext()) {
                    int ev = r.next();
                    if (ev == XMLStreamConstants.START_ELEMENT) {
                        depth++;
                        if ("stream".equals(r.getLocalName()) && STREAMS.equals(r.getNamespaceURI())) {
                            String to = r.getAttributeValue(null, "to");
                            if (to != null && to.length() > 0) {
                                domain = to;
                            }
                            stanzaDepth = depth + 1;
                            openStream();
                        } else if (depth == stanzaDepth) {
                            El e = read(r);
                            depth--;
                            if (e.name.equals("starttls") && TLS.equals(e.ns) && !secure) {
                                // the client opens its stream again inside TLS
                                send("<proceed xmlns='" + TLS + "'/>");
                                SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
                                s.setUseClientMode(false);
                                synchronized (this) {
                                    out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                                }
                                r = f.createXMLStreamReader(s.getInputStream(), "UTF-8");
                                secure = true;
                                depth = 0;
                            } else {
                                handle(e);
                            }
                        }
                    } else if (ev == XMLStreamConstants.END_ELEMENT) {
                        depth--;
                        if ("stream".equals(r.getLocalName()) && STREAMS.equals(r.getNamespaceURI())) {
                            send("</stream:stream>");
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                // connection gone
            } catch (XMLStreamException e) {
                // connection gone or the client sent broken XML
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                close();
            }
        }

        private El read(XMLStreamReader r) throws XMLStreamException {
            El e = new El(r.getLocalName(), r.getNamespaceURI());
            for (int i = 0; i < r.getAttributeCount(); i++) {
                String prefix = r.getAttributePrefix(i);
                String key = prefix == null || prefix.length() == 0 ? r.getAttributeLocalName(i)
                        : prefix + ":" + r.getAttributeLocalName(i);
                e.attrs.put(key, r.getAttributeValue(i));
            }
            while (true) {
                int ev = r.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    e.add(read(r));
                } else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA
                        || ev == XMLStreamConstants.SPACE) {
                    e.kids.add(r.getText());
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    return e;
                }
            }
        }

        private void openStream() {
            StringBuilder b = new StringBuilder();
            b.append("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'")
                    .append(" xmlns:stream='http://etherx.jabber.org/streams' from='").append(esc(domain))
                    .append("' id='").append(Integer.toHexString(ids.incrementAndGet() * 7919 + hashCode()))
                    .append("' version='1.0'><stream:features>");
            if (!secure) {
                b.append("<starttls xmlns='").append(TLS).append("'><required/></starttls>");
            } else if (uid == null) {
                b.append("<mechanisms xmlns='").append(SASL).append("'><mechanism>PLAIN</mechanism></mechanisms>");
            } else {
                b.append("<bind xmlns='").append(BIND).append("'/><session xmlns='").append(SESSION).append("'/>");
            }
            b.append("</stream:features>");
            send(b.toString());
        }

        private void handle(El e) {
            if (e.name.equals("auth") && SASL.equals(e.ns) && secure) {
                auth(e);
            } else if (uid == null) {
                send("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                close();
            } else if (e.name.equals("iq")) {
                iq(e);
            } else if (e.name.equals("message")) {
                message(e);
            } else if (e.name.equals("presence")) {
                presence(e);
            }
        }

        private void auth(El e) {
            String text = e.text().trim();
            String[] parts = {};
            if (!"PLAIN".equals(e.attr("mechanism"))) {
                send("<failure xmlns='" + SASL + "'><invalid-mechanism/></failure>");
                return;
            }
            try {
                parts = new String(Base64.getMimeDecoder().decode(text.equals("=") ? "" : text),
                        StandardCharsets.UTF_8).split("\u0000", -1);
            } catch (IllegalArgumentException ignored) {
                // bad base64: fails below
            }
            if (parts.length == 3) {
                String authcid = parts[1];
                String id = authcid.indexOf('@') >= 0 ? authcid.substring(0, authcid.indexOf('@')) : authcid;
                if (store.checkPassword(id, parts[2])) {
                    uid = id;
                    send("<success xmlns='" + SASL + "'/>");
                    return;
                }
            }
            send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
        }

        private El reply(El iq, String type) {
            El r = new El("iq", CLIENT).attr("type", type).attr("id", iq.attr("id"));
            if (bound) {
                r.attr("to", jid());
            }
            if (iq.attr("to") != null) {
                r.attr("from", iq.attr("to"));
            }
            return r;
        }

        private void error(El iq, String condition) {
            El r = reply(iq, "error");
            if (iq.first() != null) {
                r.add(iq.first());
            }
            r.add(new El("error", CLIENT).attr("type", "cancel").add(new El(condition, STANZAS)));
            send(r.xml());
        }

        private void iq(El e) {
            String type = e.attr("type");
            String to = e.attr("to");
            if (!bound && to == null && e.first() != null && !BIND.equals(e.first().ns)) {
                error(e, "not-authorized");
                return;
            }
            if (local(to).length() > 0) {
                // addressed to a user: pass it on
                String toUid = local(to);
                Session target = null;
                synchronized (Xmpp.this) {
                    List<Session> l = Xmpp.this.bound.get(toUid);
                    if (l != null) {
                        for (Session s : l) {
                            if (target == null || s.resource.equals(resourceOf(to))) {
                                target = s;
                            }
                        }
                    }
                }
                if (target != null) {
                    target.send(e.attr("from", jid()).xml());
                } else if ("get".equals(type) || "set".equals(type)) {
                    error(e, "service-unavailable");
                }
                return;
            }
            if (!"get".equals(type) && !"set".equals(type)) {
                return;
            }
            El q = e.first();
            String ns = q == null ? "" : q.ns;
            if (BIND.equals(ns)) {
                String res = q.childText("resource");
                resource = res == null || res.length() == 0 ? "r" + ids.incrementAndGet() : res;
                synchronized (Xmpp.this) {
                    List<Session> l = Xmpp.this.bound.get(uid);
                    if (l == null) {
                        l = new ArrayList<Session>();
                        Xmpp.this.bound.put(uid, l);
                    }
                    for (Iterator<Session> it = l.iterator(); it.hasNext(); ) {
                        Session old = it.next();
                        if (old.resource.equals(resource)) {
                            it.remove();
                            old.bound = false;
                            old.close();
                        }
                    }
                    l.add(this);
                    bound = true;
                }
                send(reply(e, "result").add(new El("bind", BIND).add("jid", jid())).xml());
            } else if (SESSION.equals(ns) || "urn:xmpp:ping".equals(ns)) {
                send(reply(e, "result").xml());
            } else if ("jabber:iq:roster".equals(ns)) {
                El r = reply(e, "result");
                if ("get".equals(type)) {
                    r.add(new El("query", ns));
                }
                send(r.xml());
            } else if ("http://jabber.org/protocol/disco#info".equals(ns)) {
                El query = new El("query", ns);
                query.add(new El("identity", ns).attr("category", "server").attr("type", "im"));
                for (String feature : new String[]{ns, "urn:xmpp:ping", OFFLINE, "msgoffline", "jabber:iq:register"}) {
                    query.add(new El("feature", ns).attr("var", feature));
                }
                send(reply(e, "result").add(query).xml());
            } else if (OFFLINE.equals(ns)) {
                offlineIq(e, q);
            } else if ("jabber:iq:register".equals(ns)) {
                register(e, q);
            } else if (q != null && q.name.equals("request") && ns != null && ns.startsWith("midalia:")) {
                El response = new El("response", ns);
                if (PeopleIq.handle(Xmpp.this, this, e, response) || midalia(ns, q, response)) {
                    send(reply(e, "result").add(response).xml());
                } else {
                    error(e, "feature-not-implemented");
                }
            } else {
                error(e, "service-unavailable");
            }
        }

        private void offlineIq(El e, El q) {
            if (q.child("fetch") != null) {
                List<El> out = new ArrayList<El>();
                synchronized (Xmpp.this) {
                    for (Offline o : offline) {
                        if (o.toUid.equals(uid)) {
                            o.fetchedBy = this;
                            out.add(delayed(o, domain, true).attr("to", jid()));
                        }
                    }
                }
                for (El m : out) {
                    send(m.xml());
                }
            }
            if (q.child("purge") != null) {
                synchronized (Xmpp.this) {
                    for (Iterator<Offline> it = offline.iterator(); it.hasNext(); ) {
                        Offline o = it.next();
                        if (o.toUid.equals(uid) && o.fetchedBy != null) {
                            it.remove();
                        }
                    }
                }
            }
            send(reply(e, "result").xml());
        }

        private void register(El e, El q) {
            if ("get".equals(e.attr("type"))) {
                El query = new El("query", q.ns);
                query.add("username", uid).add("password", null);
                send(reply(e, "result").add(query).xml());
                return;
            }
            String username = q.childText("username");
            String password = q.childText("password");
            if (q.child("remove") != null || password == null || password.length() == 0
                    || (username != null && username.length() > 0 && !username.equals(uid))) {
                error(e, "not-allowed");
                return;
            }
            Store.User u = store.user(uid);
            synchronized (store) {
                u.password = password;
            }
            send(reply(e, "result").xml());
        }

        private void message(El e) {
            String to = e.attr("to");
            String toUid = local(to);
            e.attr("from", jid());
            if (toUid.length() == 0 || "groupchat".equals(e.attr("type")) || "error".equals(e.attr("type"))) {
                return;
            }
            if (store.user(toUid) == null) {
                El err = new El("message", CLIENT).attr("type", "error").attr("from", to).attr("to", jid())
                        .attr("id", e.attr("id"));
                err.add(new El("error", CLIENT).attr("type", "cancel").add(new El("item-not-found", STANZAS)));
                send(err.xml());
                return;
            }
            El body = e.child("body");
            if ("4".equals(e.childText("itemType")) && body != null) {
                // an image comes as base64; the receiver gets "smallUrl,bigUrl"
                try {
                    String url = store.fileUrl(store.putFile(Base64.getMimeDecoder().decode(body.text().trim()), "image.jpg"));
                    body.kids.clear();
                    body.kids.add(url + "," + url);
                } catch (IllegalArgumentException notBase64) {
                    // left as sent
                }
            }
            route(toUid, resourceOf(to), e);
        }

        private void presence(El e) {
            String type = e.attr("type");
            String to = e.attr("to");
            if (local(to).length() > 0) {
                e.attr("from", jid());
                List<Session> l;
                synchronized (Xmpp.this) {
                    l = Xmpp.this.bound.get(local(to));
                    l = l == null ? new ArrayList<Session>() : new ArrayList<Session>(l);
                }
                for (Session s : l) {
                    s.send(e.xml());
                }
                return;
            }
            if (type == null || type.equals("available")) {
                available = true;
                // what the client did not fetch through XEP-0013 comes now, with its delay stamp
                List<El> out = new ArrayList<El>();
                synchronized (Xmpp.this) {
                    for (Iterator<Offline> it = offline.iterator(); it.hasNext(); ) {
                        Offline o = it.next();
                        if (o.toUid.equals(uid) && o.fetchedBy == null) {
                            out.add(delayed(o, domain, false).attr("to", jid()));
                            it.remove();
                        }
                    }
                }
                for (El m : out) {
                    send(m.xml());
                }
            } else if (type.equals("unavailable")) {
                available = false;
            }
        }

        /** Fills response for one of the app's IQs; false when the namespace is not served. */
        private boolean midalia(String ns, El req, El response) {
            Store.User me = store.user(uid);
            if (ns.equals("midalia:userinfo:detail")) {
                List<String> uids = new ArrayList<String>();
                for (El u : req.children("uid")) {
                    if (u.text().trim().length() > 0) {
                        uids.add(u.text().trim());
                    }
                }
                if (uids.isEmpty()) {
                    uids.add(uid);
                }
                synchronized (store) {
                    for (String id : uids) {
                        Store.User u = store.user(id);
                        if (u != null) {
                            response.add(userInfo(u, ns));
                        }
                    }
                }
                return true;
            }
            if (ns.equals("midalia:userinfo:save")) {
                El info = req.child("userInfo");
                if (info != null) {
                    synchronized (store) {
                        for (El f : info.children("nickname")) me.nickname = f.text().trim();
                        for (El f : info.children("birthday")) me.birthday = f.text().trim();
                        // Settings sends ids for these, as /user/update gets them
                        for (El f : info.children("home")) me.home = Names.place(f.text().trim());
                        for (El f : info.children("schoolName")) me.schoolName = Names.college(f.text().trim());
                        for (El f : info.children("live")) me.live = Names.place(f.text().trim());
                        for (El f : info.children("sex")) {
                            try {
                                me.sex = Integer.parseInt(f.text().trim());
                            } catch (NumberFormatException ignored) {
                                // keeps the old value
                            }
                        }
                    }
                }
                response.add("code", "0000");
                return true;
            }
            if (ns.equals("midalia:portrait:upload")) {
                byte[] bytes;
                try {
                    bytes = Base64.getMimeDecoder().decode(req.childText("portrait") == null ? "" : req.childText("portrait"));
                } catch (IllegalArgumentException ex) {
                    bytes = new byte[0];
                }
                if (bytes.length == 0) {
                    response.add("code", "0001");
                    return true;
                }
                String url = store.fileUrl(store.putFile(bytes, "portrait.jpg"));
                synchronized (store) {
                    me.headIcon = url;
                    me.thumbnail = url;
                }
                response.add("code", "0000").add("headIcon", url).add("thumbnail", url);
                return true;
            }
            if (ns.equals("midalia:userinfo:getToken")) {
                synchronized (store) {
                    me.deviceToken = req.childText("deviceToken");
                }
                response.add("code", "0000");
                return true;
            }
            if (ns.equals("midalia:account:verify")) {
                String address = "1".equals(req.childText("verifyType")) ? me.pendingPhone : me.address();
                boolean right = address != null && store.useCode(address, req.childText("verifyCode"));
                if (right) {
                    synchronized (store) {
                        me.state = 1;
                        if (address.equals(me.pendingPhone)) {
                            me.phoneNum = address;
                        }
                    }
                }
                response.add("code", right ? "0000" : "0001");
                return true;
            }
            if (ns.equals("midalia:account:resendEmail")) {
                boolean email = me.username.indexOf('#') >= 0;
                if (email) {
                    store.sendCode(me.address(), "邮箱验证码：");
                }
                response.add("code", email ? "0000" : "0001");
                return true;
            }
            return false;
        }

        private El userInfo(Store.User u, String ns) {
            El i = new El("userInfo", ns);
            i.add("uid", u.uid).add("email", u.uid).add("loginEmail", u.username).add("state", u.state)
                    .add("nickname", u.nickname).add("headIcon", u.headIcon).add("thumbnail", u.thumbnail)
                    .add("star", u.star).add("sex", u.sex).add("phoneNum", u.phoneNum).add("complete", u.complete)
                    .add("live", u.live).add("birthday", u.birthday).add("companyName", store.companyOf(u))
                    .add("home", u.home).add("schoolName", u.schoolName);
            return i;
        }
    }
}
