/*
 * Guides a user through account verification, either by a code typed on screen or by a
 * confirmation email. Button clicks call XmppService to send the code, resend the email or request
 * the user's own info. Replies arrive as local broadcasts, which InnerReceiver handles. For the
 * verify and resend actions it reads the first "code" element of an XML reply. For the user-info
 * action it reads the stored state from DbHelper. When that state is verified, dismiss() detaches
 * the fragment and finishes the host activity.
 */
package com.midalia.blquan.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.midalia.blquan.R;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.Register;
import com.midalia.blquan.xmpp.XmppService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class VisitorGuideFragment extends Fragment implements View.OnClickListener{

    /**
     * The view is kept across onCreateView calls, so it is inflated once per fragment instance. It
     * is cleared only in onDestroy.
     */
    private View rootView = null;
    private EditText verifyCodeEdit = null;
    private InnerReceiver receiver;
    /**
     * Posted 60000 ms after a resend click to make the resend button clickable again. The null
     * check covers a run after onDestroy has cleared the view.
     */
    private Runnable resendTask = new Runnable() {

        @Override
        public void run() {
            if (rootView != null) {
                rootView.findViewById(R.id.resend_email).setClickable(true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new receiver is registered on every view creation and unregistered in onDestroyView,
        // so each registration has a matching removal.
        receiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter("Account_Verify");
        filter.addAction("Account_ResendEmail");
        filter.addAction("Userinfo_UpdateMyUserInfo");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        // Only the first call inflates the layout and wires listeners. Later calls reuse the
        // cached view with its listeners and typed text intact.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_visitor_guide,container, false);
            rootView.setClickable(true);
            initViews();
        }
        // A reused view can still be attached to the container of the previous view pass. Android
        // refuses to add a child that already has a parent, so the view is detached from that
        // container before it is returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Uses the same receiver instance that onCreateView registered; the field is then nulled
        // until the next onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        receiver = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Drops any pending re-enable of the resend button before the view reference is released.
        rootView.removeCallbacks(resendTask);
        rootView = null;
        verifyCodeEdit = null;
        super.onDestroy();
    }

    private void initViews() {
        View backView    = rootView.findViewById(R.id.back);
        backView.setOnClickListener(this);

        verifyCodeEdit  = (EditText) rootView.findViewById(R.id.code);

        View emailView       = rootView.findViewById(R.id.email_verify_pass);
        View resendView      = rootView.findViewById(R.id.resend_email);
        View confirmView     = rootView.findViewById(R.id.confirm);
        emailView.setOnClickListener(this);
        resendView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }

    /**
     * 切换本Fragment的attach/detach状态
     */
    private void attachOrDetachFragment() {
        // Toggles the state: a detached fragment is attached and an attached one detached, both
        // with the top slide animations. The commit is queued and runs later on the main thread.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.push_top_in, R.anim.pop_top_out);
        if (isDetached()) {
            transaction.attach(this);
        } else {
            transaction.detach(this);
        }
        transaction.commit();
    }
    /**
     * 请求自己的用户信息，以检查邮箱是否已通过验证
     */
    private void emailVerify() {
        // The uid comes from the "login_info" preferences under "user_uid" and is sent as a
        // one-element list. The fragment later reacts to "Userinfo_UpdateMyUserInfo" by reading
        // the stored state.
        String uid = PreferenceUtils.getPrefStringByKey(getActivity(), "login_info", "user_uid");
        ArrayList<String> userJids = new ArrayList<String>();
        userJids.add(uid);
        XmppService.userinfoDetail(userJids, 0);
    }

    /**
     * 重新发验证邮件
     */
    private void resendEmail() {
        XmppService.resendEmail();
    }

    /**
     * 发送验证码与服务器XMPP账号进行验证
     */
    private void verify() {
        // Trimming makes whitespace-only input count as empty. For example, "  " becomes "" and
        // shows the verify_prompt message instead of calling XmppService.verify.
        String verifyCode = verifyCodeEdit.getText().toString().trim();
        if (!verifyCode.equals("")) {
            XmppService.verify(verifyCode, 0);
        } else {
            Tools.showMessage(getActivity(), R.string.verify_prompt);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Returns to the Register screen and finishes the current activity, so the back
                // stack does not lead back here.
                Intent intent = new Intent(getActivity(), Register.class);
                startActivity(intent);
                getActivity().finish();
                break;
            case R.id.email_verify_pass:
                emailVerify();
                break;
            case R.id.resend_email:
                // The button is disabled before the email request goes out and is re-enabled by
                // resendTask 60 s later. This blocks repeat sends within that minute.
                v.setClickable(false);
                rootView.postDelayed(resendTask ,60000L);
                resendEmail();
                break;
            case R.id.confirm:
                verify();
                break;
            default:
                break;
        }
    }

    /**
     * Detaches first, then posts the activity switch to the view's message queue. The finish and
     * the new start therefore run after the receiver callback returns. The new intent carries the
     * extra "guide" = 1.
     */
    public void dismiss() {
        attachOrDetachFragment();
        rootView.post(new Runnable() {

            @Override
            public void run() {
                getActivity().finish();
                Intent intent = new Intent(getActivity(), MainFragment.class);
                intent.putExtra("guide", 1);
                startActivity(intent);
            }
        });
    }


    /**
     * A new pull parser is created for each broadcast. For the two XML actions, the loop walks
     * events until the first "code" start tag, compares its text with the success constant and
     * returns. If no "code" tag exists, the loop ends without any message. A missing "result"
     * extra makes getBytes throw, and that is caught and printed like any other exception.
     */
    private class InnerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XmlPullParser parser = Xml.newPullParser();

            if (action.equals("Account_Verify")) {
                try {
                    String result = intent.getStringExtra("result");
                    ByteArrayInputStream in = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    parser.setInput(in, "UTF-8");
                    int type = parser.getEventType();
                    while (type != XmlPullParser.END_DOCUMENT) {
                        switch (type) {
                            case XmlPullParser.START_TAG:
                                if (parser.getName().equals("code")) {
                                    if(parser.nextText().equals(SysConstants.SYS_RESPONSE_SUCCESS)){
                                        // A successful code check asks for fresh user info for the
                                        // current JID instead of leaving the screen directly.
                                        XmppService.getUserInfoDetail(XmppService.getMyJid(), 0);
                                    }else {
                                        Tools.showMessage(getActivity(), R.string.verify_fail);
                                    }
                                    // Stops at the first "code" element, so the rest of the XML is
                                    // never read.
                                    return;
                                }
                                break;
                        }
                        type = parser.next();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(action.equals("Account_ResendEmail")){
                try {
                    String result = intent.getStringExtra("result");
                    ByteArrayInputStream in = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    parser.setInput(in, "UTF-8");
                    int type = parser.getEventType();
                    while (type != XmlPullParser.END_DOCUMENT) {
                        switch (type) {
                            case XmlPullParser.START_TAG:
                                if (parser.getName().equals("code")) {
                                    if(parser.nextText().equals(SysConstants.SYS_RESPONSE_SUCCESS)){
                                        Tools.showMessage(getActivity(), R.string.send_email_suc);
                                    }else{
                                        Tools.showMessage(getActivity(), R.string.send_email_fail);
                                    }
                                    return;
                                }
                                break;
                        }
                        type = parser.next();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else if(action.equals("Userinfo_UpdateMyUserInfo")){
                try {
                    // Reads the user record from the local database. A null record throws inside
                    // the try and is only logged. Only the verified state calls dismiss(); any
                    // other state shows a reminder that email verification is still pending.
                    UserInfo userInfo = DbHelper.getInstance().getUserInfo(XmppService.getMyJid());
                    if(userInfo.getState() == SysConstants.USER_STATUS_VERIFIED){
                        dismiss();
                    }else {
                        Tools.showMessage(getActivity(), "您还没通过邮件验证哦");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
