/*
 * Dialog that spends a key to unlock content identified by type and tagUid. onCreate fetches the
 * user's key count, writes it into the rule text and stores it in key. The unlock button sends
 * MinusKeyRequest, with its result going to the caller's unlockListener, only when key is above 0.
 */
package com.midalia.blquan.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.midalia.blquan.R;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.request.KeyCountRequest;
import com.midalia.blquan.http.request.MinusKeyRequest;
import com.midalia.blquan.http.response.LoveLockResponse;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.KeyRule;

/**
 * 解锁弹出框
 */
public class UnlockChatDialog extends Dialog implements View.OnClickListener {

    private HttpListener unlockListener;

    /**
     * Stays 0 until KeyCountRequest succeeds, so tapping unlock before then shows the shortage
     * message.
     */
    protected int key;

    private int type;
    private String tagUid;

    public HttpListener getUnlockListener() {
        return unlockListener;
    }

    public void setUnlockListener(HttpListener unlockListener) {
        this.unlockListener = unlockListener;
    }

    public UnlockChatDialog(Context context, HttpListener unlockListener, int type) {
        // Without a tagUid an empty string is sent.
        this(context, unlockListener, type, "");
    }

    public UnlockChatDialog(Context context, HttpListener unlockListener, String tagUid) {
        // Passing only tagUid fixes type at 1.
        this(context, unlockListener, 1, tagUid);
    }

    public UnlockChatDialog(Context context, HttpListener unlockListener, int type, String tagUid) {
        super(context, R.style.light_dim_custom_dialog);
        this.unlockListener = unlockListener;
        this.type = type;
        this.tagUid = tagUid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_unlock_chat);

        TextView tips = (TextView) findViewById(R.id.tips);
        // Only type 0 replaces the tip; other types keep the layout's text.
        if (type == 0) {
            tips.setText("需要1把爱情钥匙才能查看");
        }

        final TextView ruleView = (TextView) findViewById(R.id.look_rule);
        ruleView.getPaint().setUnderlineText(true);
        KeyCountRequest request = new KeyCountRequest();
        request.send(new HttpListener() {
            @Override
            public void onSuccess(Object obj) {
                if (obj != null) {
                    LoveLockResponse response = (LoveLockResponse) obj;
                    String res = ruleView.getText().toString();
                    key = response.key;
                    // Every "?" in the rule text becomes the count, so with 3 keys each "?" reads
                    // 3.
                    res = res.replace("?", "" + key);
                    ruleView.setText(res);
                }
            }

            @Override
            public void onFail(VolleyError error) {
            }
        });

        ruleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), KeyRule.class);
                // Passes the last fetched count to KeyRule, or 0 if it has not loaded yet.
                intent.putExtra("count", key);
                getContext().startActivity(intent);
            }
        });
        findViewById(R.id.unlock).setOnClickListener(this);
    }

    private void unlock() {
        MinusKeyRequest request = new MinusKeyRequest();
        request.type = type;
        request.tagUid = tagUid;
        // The dialog closes right after sending; the outcome is handled only by unlockListener.
        request.send(unlockListener);
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.unlock:
                if (key > 0) {
                    unlock();
                } else {
                    Tools.showMessage(getContext(), "爱情钥匙不足，请查看钥匙获取规则");
                }
                break;
        }
    }
}
