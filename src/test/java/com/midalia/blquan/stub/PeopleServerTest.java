package com.midalia.blquan.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.midalia.blquan.xmpp.listener.IQPacket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

/** Two colleagues share their company group; a group message reaches the other through Smack 4.0.7. */
public class PeopleServerTest {

    private static JsonObject http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** Registers, verifies the mail and joins the groups, as the app does at login; returns the uid. */
    private static String colleague(StubServer server, String username) throws Exception {
        String json = "{\"username\":\"" + username + "\",\"password\":\"123456\",\"verifyType\":0}";
        String uid = http(server.url("web") + "/user/register",
                "data=" + URLEncoder.encode(URLEncoder.encode(json, "UTF-8"), "UTF-8")).get("uid").getAsString();
        String code = server.store.lastCode(username.replace('#', '@'));
        assertEquals("0000", http(server.url("api") + "/user/verify?uid=" + uid + "&verifyType=0&verifyCode=" + code, null)
                .get("code").getAsString());
        http(server.url("api") + "/group/join?uid=" + uid + "&version=1.0", null);
        return uid;
    }

    private static XMPPTCPConnection login(StubServer server, String uid) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration(server.host(), server.xmppPort());
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setSendPresence(false);
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
        XMPPTCPConnection c = new XMPPTCPConnection(config);
        c.connect();
        c.login(uid + "@" + server.host(), "123456", "test");
        c.sendPacket(new Presence(Presence.Type.available));
        return c;
    }

    /** Reads <name xmlns="name">value</name> into a DefaultPacketExtension holding value under name. */
    private static final PacketExtensionProvider TEXT = new PacketExtensionProvider() {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            DefaultPacketExtension e = new DefaultPacketExtension(parser.getName(), parser.getNamespace());
            e.setValue(parser.getName(), parser.nextText());
            return e;
        }
    };

    private static String ext(Message m, String name) {
        return ((DefaultPacketExtension) m.getExtension(name, name)).getValue(name);
    }

    @Test
    public void groupMessageReachesTheOtherMember() throws Exception {
        final LinkedBlockingQueue<String> receipts = new LinkedBlockingQueue<String>();
        ProviderManager.addIQProvider("response", "midalia:message:receipt", new IQProvider() {
            @Override
            public IQ parseIQ(XmlPullParser parser) throws Exception {
                while (!(parser.next() == XmlPullParser.END_TAG && parser.getName().equals("response"))) {
                    if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("msgId")) {
                        receipts.add(parser.nextText());
                    }
                }
                return null;
            }
        });
        for (String name : new String[]{"detailId", "groupId", "state", "msgType", "chatType", "itemType", "sendTime"}) {
            ProviderManager.addExtensionProvider(name, name, TEXT);
        }
        StubServer server = StubServer.start();
        try {
            String alice = colleague(server, "alice#corp.example");
            String bob = colleague(server, "bob#corp.example");
            JsonArray groups = http(server.url("api") + "/group/list?uid=" + alice, null).getAsJsonArray("list");
            assertEquals(1, groups.size());
            assertEquals(1, groups.get(0).getAsJsonObject().get("groupType").getAsInt());
            final int groupId = groups.get(0).getAsJsonObject().get("groupId").getAsInt();
            assertEquals(groupId, http(server.url("api") + "/group/list?uid=" + bob, null).getAsJsonArray("list")
                    .get(0).getAsJsonObject().get("groupId").getAsInt());

            final LinkedBlockingQueue<Message> bobInbox = new LinkedBlockingQueue<Message>();
            XMPPTCPConnection a = login(server, alice);
            XMPPTCPConnection b = login(server, bob);
            b.addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    bobInbox.add((Message) packet);
                }
            }, new PacketTypeFilter(Message.class));
            for (int i = 0; i < 50 && !server.online(bob); i++) {
                Thread.sleep(100);
            }

            final String aliceUid = alice;
            IQPacket send = new IQPacket("midalia:groupchat:message", IQ.Type.SET) {
                @Override
                public String getXML() {
                    return "<body>大家好</body><msgType>0</msgType><chatType>3</chatType><itemType>0</itemType>"
                            + "<groupId>" + groupId + "</groupId><uid>" + aliceUid + "</uid>";
                }
            };
            String msgId = alice + "-" + System.currentTimeMillis();
            send.setPacketID(msgId);
            a.sendPacket(send);

            Message got = bobInbox.poll(5, TimeUnit.SECONDS);
            assertNotNull(got);
            assertEquals(Message.Type.groupchat, got.getType());
            assertEquals(alice + "@" + server.host(), got.getFrom());
            assertEquals(msgId, got.getPacketID());
            assertEquals("大家好", got.getBody());
            assertEquals(String.valueOf(groupId), ext(got, "groupId"));
            assertEquals("3", ext(got, "chatType"));
            assertNotNull(ext(got, "sendTime"));
            assertEquals(msgId, receipts.poll(5, TimeUnit.SECONDS));

            PeopleStore people = PeopleStore.of(server.store);
            assertEquals(1, people.pending(bob).size());
            final String detailId = ext(got, "detailId");
            b.sendPacket(new IQPacket("midalia:message:receipt") {
                @Override
                public String getXML() {
                    return "<type>groupchat</type><detailId>" + detailId + "</detailId>";
                }
            });
            for (int i = 0; i < 50 && !people.pending(bob).isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(0, people.pending(bob).size());
            a.disconnect();
            b.disconnect();
        } finally {
            server.stop();
        }
    }
}
