package com.midalia.blquan.stub;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;

/** Signs a new user up for an activity, the market and a game ranking over plain HTTP. */
public class FindRoutesTest {

    private static JsonObject call(String url, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    private static JsonObject get(String url) throws Exception {
        return call(url, null, null);
    }

    private static JsonObject join(StubServer server, String uid, int photos) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        String[][] fields = {{"uid", uid}, {"height", "170"}, {"weight", "60"}, {"summary", "你好"}, {"like", "跑步"}};
        for (String[] f : fields) {
            b.write(("--X\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        for (int i = 0; i < photos; i++) {
            b.write(("--X\r\nContent-Disposition: form-data; name=\"images\"; filename=\"p" + i
                    + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\nphoto" + i + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        b.write("--X--\r\n".getBytes(StandardCharsets.UTF_8));
        return call(server.url("api") + "/market/join", "multipart/form-data; boundary=X", b.toByteArray());
    }

    @Test
    public void activityMarketAndGame() throws Exception {
        StubServer server = StubServer.start();
        try {
            String json = "{\"username\":\"ann#corp.example\",\"password\":\"123456\",\"verifyType\":0}";
            String uid = call(server.url("web") + "/user/register", "application/x-www-form-urlencoded",
                    ("data=" + URLEncoder.encode(json, "UTF-8")).getBytes(StandardCharsets.UTF_8)).get("uid").getAsString();
            String api = server.url("api");

            int before = get(api + "/activity/userList?getType=down&activityId=1&uid=" + uid).get("total").getAsInt();
            assertEquals("0000", get(api + "/activity/join?activityId=1&uid=" + uid).get("code").getAsString());
            JsonObject users = get(api + "/activity/userList?getType=down&activityId=1&uid=" + uid);
            assertEquals(before + 1, users.get("total").getAsInt());
            assertEquals(uid, users.getAsJsonArray("list").get(0).getAsJsonObject().get("uid").getAsString());
            JsonObject acts = get(api + "/activity/list?categoryId=1&cityId=-1&getType=down&uid=" + uid);
            assertEquals(1, acts.getAsJsonArray("list").get(1).getAsJsonObject().get("status").getAsInt());
            JsonObject quit = get(api + "/activity/quit?activityId=1&uid=" + uid);
            assertEquals(FindStore.of(server.store).activityGroups.get(1).intValue(), quit.get("quitGroupID").getAsInt());

            int entries = get(api + "/market/list?getType=down&uid=" + uid).getAsJsonArray("list").size();
            assertEquals("0002", join(server, uid, 3).get("code").getAsString());
            assertEquals("0000", join(server, uid, 4).get("code").getAsString());
            JsonObject market = get(api + "/market/list?getType=down&uid=" + uid);
            assertEquals(entries + 1, market.getAsJsonArray("list").size());
            assertEquals(Integer.parseInt(uid), market.getAsJsonArray("list").get(0).getAsJsonObject().get("uid").getAsInt());

            call(api + "/game/saveScore", "application/x-www-form-urlencoded",
                    ("gameId=1&score=999&uid=" + uid).getBytes(StandardCharsets.UTF_8));
            JsonObject ranking = get(api + "/game/ranking?gameId=1&uid=" + uid);
            assertEquals("1", ranking.get("myOrder").getAsString());
            assertEquals("999", ranking.getAsJsonArray("list").get(0).getAsJsonObject().get("score").getAsString());
        } finally {
            server.stop();
        }
    }
}
