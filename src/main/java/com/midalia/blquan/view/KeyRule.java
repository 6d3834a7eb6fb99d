/*
 * Shows the current user's key count on a screen whose title bar has a back arrow. A positive
 * "count" extra from the launching Intent is shown directly. Otherwise the count is fetched with a
 * POST to the server's /userinfo/key endpoint, whose only form field "data" carries the
 * URI-encoded JSON of the user's jid. The reply, parsed as ResponseObj, either fills the keyCount
 * view or shows the server's message.
 */
package com.midalia.blquan.view;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.midalia.blquan.R;
import com.midalia.blquan.http.Volley;
import com.midalia.blquan.model.ResponseObj;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.xmpp.XmppService;

import java.util.HashMap;
import java.util.Map;

public class KeyRule extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_rule);
        View title_bar = findViewById(R.id.title_bar);
        Tools.setTitleBar(KeyRule.this, title_bar, R.drawable.common_icon_back, getResources().getString(R.string.key_rule), 0);
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A missing extra defaults to 0, so zero or negative counts fall through to the network
        // fetch; a count of 5 is shown as "5" with no request.
        int count = getIntent().getIntExtra("count", 0);
        if(count > 0){
            TextView keyCount = (TextView)findViewById(R.id.keyCount);
            keyCount.setText(String.valueOf(count));
        } else {
            loadData();
        }
    }

    private void loadData(){
        final Gson gson = new Gson();

        // The loading dialog is hidden on every outcome: a success reply, a parse failure and a
        // Volley error.
        Tools.showLoadingDialog(this);

        StringRequest postRequest = new StringRequest(Request.Method.POST, AppConfig.WEB_SERVER_URL+"/userinfo/key",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Tools.hideLoadingDialog();
                            Log.d("debug_log", response);
                            // Malformed JSON, or a reply without a code, throws here and is caught
                            // below, which shows the generic system error instead of the server
                            // message.
                            ResponseObj obj = gson.fromJson(response, ResponseObj.class);
                            if(obj.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)){
                                TextView keyCount = (TextView)findViewById(R.id.keyCount);
                                keyCount.setText(String.valueOf(obj.key));
                            } else
                                Tools.showMessage(KeyRule.this, obj.msg);
                        } catch (Exception e) {
                            Tools.showMessage(KeyRule.this, R.string.sys_error);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Tools.hideLoadingDialog();
                        Tools.showMessage(KeyRule.this, R.string.sys_error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams while building the body, so the jid is read when the
                // request is sent rather than when loadData runs.
                Map<String, String> map = new HashMap<String, String>();
                TempObject temp = new TempObject();
                temp.uid = XmppService.getMyJid();
                // The JSON such as {"uid":"..."} is URI-encoded before it is placed in the form
                // field named "data".
                String data = Uri.encode(gson.toJson(temp));
                map.put("data", data);
                return map;
            }
        };
        Volley.add(postRequest);
    }
    /**
     * Gson serializes the single field uid as the JSON key "uid".
     */
    protected class TempObject {
        String uid;
    }
}
