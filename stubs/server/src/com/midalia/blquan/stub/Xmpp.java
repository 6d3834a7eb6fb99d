// Stand-in for the app's XMPP server (AppConfig.SERVER_HOST / SERVER_PORT).
package com.midalia.blquan.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class Xmpp {
    final Store store;
    private ServerSocket server;

    Xmpp(Store store) {
        this.store = store;
    }

    void start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
