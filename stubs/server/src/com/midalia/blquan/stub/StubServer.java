// Stand-in for the app's servers: starts the HTTP stand-in (the four bases of util/AppConfig) and
// the XMPP stand-in (AppConfig.SERVER_HOST / SERVER_PORT) on 127.0.0.1 over one in-memory Store.
package com.midalia.blquan.stub;

import java.io.IOException;

public class StubServer {

    public final Store store = new Store();
    private final Xmpp xmpp = new Xmpp(store);
    private final Http http = new Http(store, xmpp);

    private StubServer() {
    }

    /** Starts everything on free ports. */
    public static StubServer start() throws IOException {
        return start(0, 0, 0, 0, 0);
    }

    /** Starts on the given ports (0 = a free one). */
    public static StubServer start(int web, int api, int bbs, int game, int xmppPort) throws IOException {
        StubServer s = new StubServer();
        s.http.start(web, api, bbs, game);
        s.xmpp.start(xmppPort);
        return s;
    }

    /** Base URL without a trailing slash, as AppConfig holds it: which is "web", "api", "bbs" or "game". */
    public String url(String which) {
        return http.url(which);
    }

    /** The host for AppConfig.SERVER_HOST (also the XMPP domain the app puts in JIDs). */
    public String host() {
        return "127.0.0.1";
    }

    public int xmppPort() {
        return xmpp.port();
    }

    /** True while the user (uid) is connected over XMPP and has sent an available presence. */
    public boolean online(String uid) {
        return xmpp.online(uid);
    }

    /** Cuts the user's XMPP connections, as a lost network would. */
    public void drop(String uid) {
        xmpp.drop(uid);
    }

    /** Chat messages the XMPP side keeps for a user who was away. */
    public int offlineCount(String uid) {
        return xmpp.offlineCount(uid);
    }

    public void stop() {
        http.stop();
        xmpp.stop();
    }

    /** Args: webPort apiPort bbsPort gamePort xmppPort (all optional, default 0 = free port). */
    public static void main(String[] args) throws IOException {
        int[] p = new int[5];
        for (int i = 0; i < p.length && i < args.length; i++) {
            p[i] = Integer.parseInt(args[i]);
        }
        StubServer s = start(p[0], p[1], p[2], p[3], p[4]);
        System.out.println("WEB_SERVER_URL=" + s.url(Http.WEB));
        System.out.println("API_SERVER_URL=" + s.url(Http.API));
        System.out.println("BBS_SERVER_URL=" + s.url(Http.BBS));
        System.out.println("GAME_SERVER_URL=" + s.url(Http.GAME));
        System.out.println("SERVER_HOST=" + s.host());
        System.out.println("SERVER_PORT=" + s.xmppPort());
    }
}
