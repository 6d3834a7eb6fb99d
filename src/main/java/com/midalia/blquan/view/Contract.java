/*
 * Announces a mutual match. The current user's avatar and nickname come from the local database,
 * and the matched user's come from a UserInfoRequest on the "jid" extra. Tapping chat opens Chat
 * with that jid and the fetched nickname; both the chat and close buttons then finish this screen.
 */
package com.midalia.blquan.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.request.UserInfoRequest;
import com.midalia.blquan.http.response.UserInfoResponse;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.xmpp.XmppService;

/**
 * 互相喜欢配对成功：显示双方头像，可直接开始聊天
 */
public class Contract extends BaseActivity implements View.OnClickListener {

    private String jid;
    /**
     * Stays empty until the user-info request succeeds, so Chat gets an empty nickname if the
     * button is tapped first or the request fails.
     */
    private String nickname = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_activity_contract);
        jid = getIntent().getStringExtra("jid");

        UserInfo me = DbHelper.getInstance().getUserInfo(XmppService.getMyJid());
        // With no local record for the current jid, the left avatar and name keep whatever the
        // layout defines.
        if (me != null) {
            ImageloaderHelper.setImage((ImageView) findViewById(R.id.left_head), me.getThumbnail(), R.drawable.default_portrait);
            ((TextView) findViewById(R.id.left_name)).setText(me.getNickname());
        }
        UserInfoRequest request = new UserInfoRequest();
        request.reqUid = jid;
        request.send(new HttpListener() {
            @Override
            public void onSuccess(Object response) {
                UserInfoResponse info = (UserInfoResponse) response;
                if (info != null && info.user != null) {
                    nickname = info.user.nickname;
                    ImageloaderHelper.setImage((ImageView) findViewById(R.id.right_head), info.user.thumbnail, R.drawable.default_portrait);
                    ((TextView) findViewById(R.id.right_name)).setText(nickname);
                }
            }

            // A failed request is ignored, so the right side keeps the layout's defaults and no
            // message is shown.
            @Override
            public void onFail(VolleyError error) {
            }
        });
        // Both buttons share onClick below, which tells them apart by view id.
        findViewById(R.id.contract_chat).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.contract_chat) {
            Intent intent = new Intent(this, Chat.class);
            intent.putExtra("friendJid", jid);
            intent.putExtra("nickname", nickname);
            intent.putExtra("chatType", SysConstants.CHAT_TYPE_NORMAL);
            startActivity(intent);
        }
        // Runs for both buttons, so the screen closes after starting the chat as well as on close.
        finish();
    }
}
