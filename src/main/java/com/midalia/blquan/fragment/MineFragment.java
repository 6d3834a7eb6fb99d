package com.midalia.blquan.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.midalia.blquan.BaseFragment;
import com.midalia.blquan.R;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.SysUpgrate;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.AppSetting;
import com.midalia.blquan.view.BBS_MyPost;
import com.midalia.blquan.view.BBS_ReplyToMe;
import com.midalia.blquan.view.BindingMobile;
import com.midalia.blquan.view.Chat;
import com.midalia.blquan.view.GameCenter;
import com.midalia.blquan.view.KeyRule;
import com.midalia.blquan.view.LikeList;
import com.midalia.blquan.view.PersonPageEdit;
import com.midalia.blquan.widget.ShareInviteDialog;
import com.midalia.blquan.xmpp.XmppApplication;
import com.midalia.blquan.xmpp.XmppService;

/**
 * 我
 */
public class MineFragment extends BaseFragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener{

    private ImageView porView;
    private TextView nameView;
    private Button bbsUnread;
    private Button likeUnread;
    private SharedPreferences sharedPreferences;
    private SysUpgrate sysUpgrate;
    private TextView version;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mine, container, false);
        initView(rootView);
        registerOnSharedPreferenceChangeListener();
        showMineNotice();
        return rootView;
    }

    private void initView(View rootView){

        // title bar
        View titleBar = rootView.findViewById(R.id.title_bar);
        Tools.setTitleBar(getActivity(), titleBar, 0, "我", 0, "", "反馈");
        titleBar.findViewById(R.id.title_bar_operate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Chat.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("friendJid", AppConfig.XIAO_ER_JID);    // 小二jid
                intent.putExtra("nickname", getResources().getString(R.string.msg_nickname_xiaoer)); //小二称呼
                intent.putExtra("chatType", SysConstants.CHAT_TYPE_NORMAL);
                startActivity(intent);
            }
        });

        // view
        porView = (ImageView)rootView.findViewById(R.id.portrait);
        nameView = (TextView)rootView.findViewById(R.id.name);
        bbsUnread = (Button)rootView.findViewById(R.id.bbs_unread);
        likeUnread = (Button)rootView.findViewById(R.id.like_unread);
        View view = rootView.findViewById(R.id.see_person_page);
        view.setOnClickListener(this);  //点击个人资料部分
        rootView.findViewById(R.id.my_post).setOnClickListener(this);
        rootView.findViewById(R.id.reply_me).setOnClickListener(this);
        rootView.findViewById(R.id.key_rule).setOnClickListener(this);
        rootView.findViewById(R.id.like_list).setOnClickListener(this);
        rootView.findViewById(R.id.game).setOnClickListener(this);
        rootView.findViewById(R.id.binding_mobile).setOnClickListener(this);
        rootView.findViewById(R.id.setting).setOnClickListener(this);
        rootView.findViewById(R.id.invitefriend).setOnClickListener(this); //分享
        rootView.findViewById(R.id.version).setOnClickListener(this);
        version = (TextView)rootView.findViewById(R.id.versionName);
        version.setText("V " + Tools.getVersionName());

        // load data
        String uid = Tools.getUserUid(getActivity());
        UserInfo user = DbHelper.getInstance().getUserInfo(uid);
        if(user != null){
            String thumb = user.getThumbnail();
            ImageloaderHelper.setImage(porView, thumb, R.drawable.default_src);
            nameView.setText(user.getNickname());
            TextView mobile = (TextView)rootView.findViewById(R.id.mobile);
            mobile.setText(user.phoneNum);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case 9001:
                    // 个人资料详情返回
                    String uid = Tools.getUserUid(getActivity());
                    UserInfo user = DbHelper.getInstance().getUserInfo(uid);
                    String thumb = user.getThumbnail();

                    if(thumb != null && thumb.startsWith("file://")){
                        ImageloaderHelper.setImage(porView, thumb);
                    }
                    nameView.setText(user.getNickname());
                    break;
                case 9003:
                    // 绑定手机返回
                    TextView mobile = (TextView)getView().findViewById(R.id.mobile);
                    if(data != null){
                        mobile.setText(data.getStringExtra("mobile"));
                    }
                    break;
            }
        }
    }

    private void showMineNotice(){
        String newBbs = PreferenceUtils.getPrefStringByKey(XmppApplication.getInstance(), "BBS", "BBS_NEW_"+ XmppService.getMyJid());
        String newLike = PreferenceUtils.getPrefStringByKey(XmppApplication.getInstance(), "LIKE", "LIKE_NEW_"+XmppService.getMyJid());
        String newVersion = PreferenceUtils.getPrefStringByKey(XmppApplication.getInstance(), "VERSION", "VERSION");
        if(newBbs.equals("1")) {
            bbsUnread.setVisibility(View.VISIBLE);
        }else {
            bbsUnread.setVisibility(View.INVISIBLE);
        }
        if(newLike.equals("1")) {
            likeUnread.setVisibility(View.VISIBLE);
        }else {
            likeUnread.setVisibility(View.INVISIBLE);
        }
        if(newVersion.equals("1")) {
            version.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.notice), null
                    , getActivity().getResources().getDrawable(R.drawable.rec_icon_right), null);
        }else {
            version.setCompoundDrawablesWithIntrinsicBounds(null, null
                    , getActivity().getResources().getDrawable(R.drawable.rec_icon_right), null);
        }
    }

    private void registerOnSharedPreferenceChangeListener(){
        sharedPreferences = getActivity().getSharedPreferences("BBS", Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        sharedPreferences = getActivity().getSharedPreferences("LIKE", Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        sharedPreferences = getActivity().getSharedPreferences("GAME", Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        sharedPreferences = getActivity().getSharedPreferences("VERSION", Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        // onCreateView registers again for the next view
        for (String file : new String[]{"BBS", "LIKE", "GAME", "VERSION"}) {
            getActivity().getSharedPreferences(file, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        showMineNotice();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.version:
                if(sysUpgrate == null) {
                    sysUpgrate = new SysUpgrate(getActivity(), true);
                }
                sysUpgrate.checkNewVersion();
                break;
            case R.id.game:
                Intent intent = new Intent(getActivity(), GameCenter.class);
                startActivity(intent);
                break;
            case R.id.see_person_page:
                intent = new Intent(getActivity(), PersonPageEdit.class);
                startActivityForResult(intent, 9001);
                break;
            case R.id.my_post:
                intent = new Intent(getActivity(), BBS_MyPost.class);
                intent.putExtra("data_type", 0); // 我发表的
                startActivity(intent);
                break;
            case R.id.reply_me:
                intent = new Intent(getActivity(), BBS_ReplyToMe.class);
                startActivity(intent);
                break;
            case R.id.key_rule:
                intent = new Intent(getActivity(), KeyRule.class);
                startActivity(intent);
                break;
            case R.id.like_list:
                intent = new Intent(getActivity(), LikeList.class);
                startActivity(intent);
                break;
            case R.id.binding_mobile:
                intent = new Intent(getActivity(), BindingMobile.class);
                startActivityForResult(intent, 9003);
                break;
            case R.id.setting:
                intent = new Intent(getActivity(), AppSetting.class);
                startActivity(intent);
                break;
            case R.id.invitefriend:
                ShareInviteDialog dialog = new ShareInviteDialog(getActivity(), true);
                dialog.show();
                break;
        }

    }
}
