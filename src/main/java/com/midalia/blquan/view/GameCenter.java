/*
 * Lists games fetched from the server's /game/list endpoint and opens GameRanking for the tapped
 * game. loadData builds a GET URL from the user's jid plus common parameters and sends it on a new
 * Volley queue while a loading dialog shows. It parses the JSON into GameCenterObj with the shared
 * Gson and appends the games to the adapter. The click handler reads items back from that same
 * adapter and passes each game's fields as extras.
 */
package com.midalia.blquan.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.model.GameCenterObj;
import com.midalia.blquan.model.GameItem;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.xmpp.XmppService;

import java.util.HashMap;
import java.util.Map;

/**
 * 游戏中心：游戏列表，点击进入该游戏的排行榜
 */
public class GameCenter extends BaseActivity {

    /**
     * Shared by response parsing and by turning each game's mapping into a JSON extra.
     */
    private final Gson gson = new Gson();
    private ArrayAdapter<GameItem> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_center);
        Tools.setTitleBar(this, findViewById(R.id.title_bar), R.drawable.common_icon_back, "游戏中心", 0);
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // getView inflates the row itself so each row shows icon, name and summary rather than
        // ArrayAdapter's default text. Recycled rows arrive as convertView and are only refilled.
        adapter = new ArrayAdapter<GameItem>(this, R.layout.game_center_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.game_center_item, parent, false);
                }
                GameItem item = getItem(position);
                ImageloaderHelper.setImage((ImageView) convertView.findViewById(R.id.icon), item.icon);
                ((TextView) convertView.findViewById(R.id.name)).setText(item.name);
                ((TextView) convertView.findViewById(R.id.jianjie)).setText(item.summary);
                return convertView;
            }
        };
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GameItem item = adapter.getItem(position);
                Intent intent = new Intent(GameCenter.this, GameRanking.class);
                intent.putExtra("gameId", item.id);
                intent.putExtra("name", item.name);
                intent.putExtra("icon", item.icon);
                intent.putExtra("share", item.share);
                // mapping travels as its JSON form, or as a null extra when the game has none, so
                // the receiver must handle both.
                intent.putExtra("mapping", item.mapping == null ? null : gson.toJson(item.mapping));
                startActivity(intent);
            }
        });
        loadData();
    }

    private void loadData() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("uid", XmppService.getMyJid());
        // The uid entry goes in first; the map returned by addCommonParams is what gets encoded
        // into the query string.
        map = Tools.addCommonParams(map);
        String url = AppConfig.API_SERVER_URL + "/game/list" + Tools.parseGetParam(map);
        // A new request queue is created on every call.
        RequestQueue queue = Volley.newRequestQueue(this);
        // Both listener branches hide the dialog, so it closes on success, on a server-side error
        // code and on a network failure alike.
        Tools.showLoadingDialog(this);
        queue.add(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Tools.hideLoadingDialog();
                GameCenterObj obj = gson.fromJson(response, GameCenterObj.class);
                // Needs both the success code and a non-null list. Otherwise the server's msg is
                // shown and the list keeps its current rows.
                if (SysConstants.SYS_RESPONSE_SUCCESS.equals(obj.code) && obj.list != null) {
                    adapter.addAll(obj.list);
                } else {
                    Tools.showMessage(GameCenter.this, obj.msg);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Tools.hideLoadingDialog();
                Tools.showMessage(GameCenter.this, "游戏列表加载失败");
            }
        }));
    }
}
