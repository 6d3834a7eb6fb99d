package com.midalia.blquan.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.junit.Test;

/** Logs two registered users in with the app's Smack 4.0.7 and routes a chat online and offline. */
public class StubServerXmppTest {

    private static JsonObject register(StubServer server, String username, String password) throws Exception {
        String json = "{\"username\":\"" + username + "\",\"password\":\"" + password + "\",\"verifyType\":0}";
        byte[] body = ("data=" + URLEncoder.encode(URLEncoder.encode(json, "UTF-8"), "UTF-8")).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = (HttpURLConnection) new URL(server.url("web") + "/user/register").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body);
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    private static XMPPTCPConnection login(StubServer server, String uid, String password,
            final LinkedBlockingQueue<Message> inbox) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration(server.host(), server.xmppPort());
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setSendPresence(false);
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
        XMPPTCPConnection c = new XMPPTCPConnection(config);
        c.connect();
        c.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                inbox.add((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));
        c.login(uid + "@" + server.host(), password, "test");
        return c;
    }

    @Test
    public void loginAndChatRouting() throws Exception {
        StubServer server = StubServer.start();
        try {
            JsonObject a = register(server, "alice#corp.example", "123456");
            JsonObject b = register(server, "bob#corp.example", "654321");
            String aliceUid = a.get("uid").getAsString();
            String bobUid = b.get("uid").getAsString();
            String pwd = a.get("password").getAsString();
            assertEquals("123456", pwd.substring(3, 6) + pwd.substring(0, 3));

            LinkedBlockingQueue<Message> aliceInbox = new LinkedBlockingQueue<Message>();
            LinkedBlockingQueue<Message> bobInbox = new LinkedBlockingQueue<Message>();
            try {
                login(server, aliceUid, "wrong", aliceInbox);
                throw new AssertionError("a wrong password logged in");
            } catch (XMPPException expected) {
                // SASL failure
            }
            XMPPTCPConnection alice = login(server, aliceUid, "123456", aliceInbox);
            XMPPTCPConnection bob = login(server, bobUid, "654321", bobInbox);
            assertEquals(aliceUid + "@" + server.host() + "/test", alice.getUser());
            bob.sendPacket(new Presence(Presence.Type.available));

            Message hello = new Message(bobUid + "@" + server.host(), Message.Type.chat);
            hello.setBody("你好 <&>");
            alice.sendPacket(hello);
            Message got = bobInbox.poll(5, TimeUnit.SECONDS);
            assertNotNull(got);
            assertEquals("你好 <&>", got.getBody());
            assertEquals(aliceUid + "@" + server.host() + "/test", got.getFrom());
            assertEquals(hello.getPacketID(), got.getPacketID());

            bob.disconnect();
            for (int i = 0; i < 50 && server.online(bobUid); i++) {
                Thread.sleep(100);
            }
            Message later = new Message(bobUid + "@" + server.host(), Message.Type.chat);
            later.setBody("later");
            alice.sendPacket(later);
            for (int i = 0; i < 50 && server.offlineCount(bobUid) == 0; i++) {
                Thread.sleep(100);
            }

            bobInbox.clear();
            bob = login(server, bobUid, "654321", bobInbox);
            bob.setPacketReplyTimeout(1000); // the offline fetch waits this long after the last message
            OfflineMessageManager offline = new OfflineMessageManager(bob);
            List<Message> stored = offline.getMessages();
            assertEquals(1, stored.size());
            assertEquals("later", stored.get(0).getBody());
            assertNotNull(stored.get(0).getExtension("x", "jabber:x:delay"));
            offline.deleteMessages();
            bob.sendPacket(new Presence(Presence.Type.available));
            bobInbox.clear();
            assertNull(bobInbox.poll(500, TimeUnit.MILLISECONDS));
            assertTrue(bob.isAuthenticated());
            alice.disconnect();
            bob.disconnect();
        } finally {
            server.stop();
        }
    }
}
