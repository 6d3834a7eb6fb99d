/*
 * Provides a comment input pane that posts a comment either to a bbs post or to a market item,
 * chosen by the isMarket flag. Host code sets the target with setParams or setMarketParams and may
 * register an OnCommentListener. onCreateView inflates and wires the views once, and the same root
 * view is reused on later calls. Pressing send copies the text into replay_content, builds a form
 * map for QuickCommentRequest and sends it; the callback restores the send button, clears reply
 * state on a success code, fires a local broadcast and notifies the listener. An emoji pager and a
 * backspace button share the edit box, and backspace removes a whole emoji code at once.
 */
package com.midalia.blquan.widget;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.midalia.blquan.BaseFragment;
import com.midalia.blquan.R;
import com.midalia.blquan.adapter.EmojiAdapter;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.request.QuickCommentRequest;
import com.midalia.blquan.util.AppToast;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.xmpp.XmppApplication;

import java.util.HashMap;
import java.util.regex.Pattern;

public class QuickCommentFragment extends BaseFragment implements View.OnClickListener {


     /**
      * The listener is optional; every call to it is guarded by a null check, so the pane also
      * works without a host callback.
      */
     private OnCommentListener onCommentListener;
     /**
      * Holds the text last sent; it stays set after a failed send so onResume can put it back into
      * the edit box, and is reset to empty only on a success code.
      */
     private String replay_content = "";
     /**
      * Bbs-mode reply target set by setParams; replay_name is also read in market mode to build
      * the hint.
      */
     private String replay_uid;
     private String replay_name;
     private int bbs_id;
     /**
      * Chooses the request type, the form keys and whether the fragment detaches after sending;
      * both the field default and the constructor start it as false.
      */
     private boolean isMarket = false;
     /**
      * In bbs mode, zero means a top-level comment, and the reply keys are then left out of the
      * form.
      */
     private int replay_comment_id;
     private View rootView;

    private Button send;
    private CheckBox nmCheck;
    private EditText replyEdit;
    private CheckBox emojiCheck;
    private ViewPager emojiContainer;
    private View backSpaceView;
    /**
     * Parent of the backspace view, shown and hidden together with the emoji pager.
     */
    private View actionLayout;

    /**
     * Market-mode target, set only by setMarketParams; replayCommentId is reset to zero after a
     * successful market comment.
     */
    private int marketId;
    private int replayCommentId;
    private int replayUid;


    /**
     *
     * @param isMarket 是否是市场的评论
     */
    public void setMarket(boolean isMarket){
        this.isMarket = isMarket;
    }

    public OnCommentListener getOnCommentListener() {
        return onCommentListener;
    }

    public void setOnCommentListener(OnCommentListener onCommentListener) {
        this.onCommentListener = onCommentListener;
    }

    public void setParams(int bbs_id, String replay_uid, String replay_name,int replay_comment_id){
           this.bbs_id = bbs_id;
           this.replay_uid = replay_uid;
           this.replay_name = replay_name;
           this.replay_comment_id = replay_comment_id;
    }

    /**
     * Unlike setParams, this also updates the hint at once when the views exist, and for a
     * non-empty name focuses the box and opens the keyboard; a name "abc" gives the hint "回复abc:".
     */
    public void setMarketParams(int marketId,int replayCommentId,int replayUid,String replayName , int isAnonymity){
        this.marketId = marketId;
        this.replayCommentId = replayCommentId;
        this.replayUid = replayUid;
        this.replay_name = replayName ;
        // Before onCreateView the edit box is null, so the name is only stored and
        // onActivityCreated applies the hint later.
        if(replyEdit != null){
            if(TextUtils.isEmpty(replayName)){
                replyEdit.setHint("");
            }else {
                replyEdit.setHint("回复" + replayName + ":");
                replyEdit.requestFocus();
                Tools.showKeyboard(getActivity());
            }
        }
    }

    public QuickCommentFragment(){
        isMarket = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so views are found and listeners
        // attached only once per inflation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.dialog_quick_comment, container, false);
            initViews();
        }
        // Android does not allow adding a view that already has a parent, so a reused root is
        // first removed from its old container.
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Same hint rule as setMarketParams: an empty or null name gives no hint, otherwise the
        // reply prefix and a colon wrap the name.
        if(TextUtils.isEmpty(replay_name)) {
            replyEdit.setHint("");
        }else {
            replyEdit.setHint("回复" + replay_name + ":");
        }
        Tools.showKeyboard(getActivity());
        replyEdit.requestFocus();
    }

    @Override
    public void onResume() {
        // After a failed send, replay_content still holds the text; it is turned back into a
        // spannable so emoji codes display, and the cursor goes to its end, e.g. a 12-character
        // text gives selection 12.
        if (!replay_content.equals("")) {
            replyEdit.setText(Tools.stringToSpannable(getActivity(), replay_content, false));
            replyEdit.setSelection(replay_content.length());
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Views are dropped here, and the network callbacks check send and replyEdit for null
        // because a reply may arrive after this point.
        rootView = null;
        send = null;
        nmCheck = null;
        replyEdit = null;
        emojiCheck = null;
        emojiContainer = null;
        super.onDestroy();
    }

    private void initViews() {
                send = (Button) rootView.findViewById(R.id.send);
                send.setOnClickListener(this);
                nmCheck = (CheckBox) rootView.findViewById(R.id.nm);
                replyEdit = (EditText) rootView.findViewById(R.id.reply_edit);
                replyEdit.setOnClickListener(this);
                emojiCheck = (CheckBox) rootView.findViewById(R.id.emoji);
                emojiCheck.setOnClickListener(this);
                emojiContainer = (ViewPager) rootView.findViewById(R.id.emoji_container);
                emojiContainer.setOnClickListener(this);
                backSpaceView = rootView.findViewById(R.id.backspace);
                backSpaceView.setOnClickListener(this);
                // The pager's action row is taken as the backspace view's parent rather than
                // looked up by id.
                actionLayout = (View) backSpaceView.getParent();
    }


    private void sendComment() {
                // An empty box sends nothing and does not call onFirst.
                if (TextUtils.isEmpty(replyEdit.getText())) return;
                if(onCommentListener != null){
                    onCommentListener.onFirst();
                }
                // The send listener is removed for the life of the request so a second tap cannot
                // submit twice; both callbacks put it back.
                send.setOnClickListener(null);
                replay_content = replyEdit.getText().toString();
                Log.i("-->", replay_content);
                final QuickCommentRequest request = new QuickCommentRequest(isMarket);
                if(isMarket){
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("uid", "" + Tools.getUserUid(getActivity()));
                    // Anonymity is read from the checkbox at send time, "1" if checked, else "0".
                    params.put("isAnonymity", nmCheck.isChecked() ? "1" : "0");
                    params.put("text", replay_content);
                    params.put("replayCommentId",""+replayCommentId);
                    params.put("replayUid",""+replayUid);
                    params.put("marketId",""+marketId);
                    request.setParams(params);
                    request.send(new HttpListener() {
                        @Override
                        public void onSuccess(Object data) {
                            // This guard is needed because onDestroy may have nulled the button
                            // before the reply arrives.
                            if (send != null) {
                                send.setOnClickListener(QuickCommentFragment.this);
                            }
                            if (data != null) {
                                // The body is parsed into InnerResponse; only code decides
                                // success, and msg, when present, is the text shown to the user.
                                InnerResponse response = new Gson().fromJson(data.toString(), InnerResponse.class);
                                if (response.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
                                    // Resetting the reply target makes the next market comment a
                                    // top-level one unless setMarketParams is called again.
                                    replayCommentId = 0;
                                    replay_content = "";
                                    if (replyEdit != null) {
                                        replyEdit.setHint("");
                                    }
                                    if(onCommentListener != null){
                                        onCommentListener.onSuccess();
                                    }
                                    // Other parts of the app learn which market item got a new
                                    // comment through this local broadcast, built on the
                                    // application instance rather than the fragment.
                                    Intent intent = new Intent();
                                    intent.putExtra("marketId",marketId);
                                    intent.setAction("Market_Comment_Success");
                                    LocalBroadcastManager localBroadcastManager =  LocalBroadcastManager.getInstance(XmppApplication.getInstance());
                                    localBroadcastManager.sendBroadcast(intent);
                                    if (!TextUtils.isEmpty(response.msg)) {
                                        Tools.showMessage(getActivity(), response.msg);
                                    } else {
                                        Tools.showMessage(getActivity(), "评论成功");
                                    }
                                } else {
                                    // A non-success code still reaches the listener as onFail, and
                                    // the server's msg is shown as a toast.
                                    commentFail();
                                    AppToast.show(getActivity(), response.msg);
                                }
                            } else {
                                commentFail();
                            }
                        }

                        @Override
                        public void onFail(VolleyError error) {
                            // On a network error the listener is told first, then the button is
                            // restored, the message is logged if there is one, and a generic
                            // failure toast is shown.
                            commentFail();
                            if (send != null) {
                                send.setOnClickListener(QuickCommentFragment.this);
                            }
                            if (error != null && !TextUtils.isEmpty(error.getMessage()))
                                Log.e("-->", error.getMessage());
                            AppToast.show(getActivity(), "评论失败");
                        }
                    });


                }else
                {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("uid", "" + Tools.getUserUid(getActivity()));
                    params.put("is_anonymity", nmCheck.isChecked() ? "1" : "0");
                    params.put("text", replay_content);
                    params.put("bbs_id", "" + bbs_id);
                    // Example: replay_comment_id 0 sends only uid, is_anonymity, text and bbs_id;
                    // a non-zero id adds replay_uid and replay_comment_id.
                    if (replay_comment_id != 0) {
                        params.put("replay_uid", "" + replay_uid);
                        params.put("replay_comment_id", "" + replay_comment_id);
                    }
                    request.setParams(params);
                    request.send(new HttpListener() {
                        @Override
                        public void onSuccess(Object data) {
                            if (send != null) {
                                send.setOnClickListener(QuickCommentFragment.this);
                            }
                            if (data != null) {
                                InnerResponse response = new Gson().fromJson(data.toString(), InnerResponse.class);
                                if (response.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
                                    // Clearing all the reply fields makes the next bbs comment
                                    // top-level unless setParams is called again.
                                    replay_uid = null;
                                    replay_name = null;
                                    replay_content = "";
                                    replay_comment_id = 0;
                                    if(onCommentListener != null){
                                        onCommentListener.onSuccess();
                                    }
                                    // Same broadcast pattern as market mode, but the extra is
                                    // bbs_id and the action names bbs comments.
                                    Intent intent = new Intent();intent.putExtra("bbs_id", bbs_id);
                                    intent.setAction("Bbs_Comment_Success");
                                    LocalBroadcastManager localBroadcastManager =  LocalBroadcastManager.getInstance(XmppApplication.getInstance());
                                    localBroadcastManager.sendBroadcast(intent);
                                    if (!TextUtils.isEmpty(response.msg)) {
                                        Tools.showMessage(getActivity(), response.msg);
                                    } else {
                                        Tools.showMessage(getActivity(), "评论成功");
                                    }
                                } else {
                                    commentFail();
                                    AppToast.show(getActivity(), response.msg);
                                }
                            } else {
                                commentFail();
                            }
                        }

                        @Override
                        public void onFail(VolleyError error) {
                            commentFail();
                            if (send != null) {
                                send.setOnClickListener(QuickCommentFragment.this);
                            }
                            if (error != null && !TextUtils.isEmpty(error.getMessage()))
                                Log.e("-->", error.getMessage());
                            AppToast.show(getActivity(), "评论失败");
                        }
                    });
                }

                // These steps run right after the request is queued, not after the reply, so the
                // box clears at once while the text survives in replay_content.
                replyEdit.setText("");
                hideEmoji();
                Tools.hideKeyboard(getActivity());
                // Only the bbs pane detaches itself after sending; the market pane stays attached
                // for further comments.
                if(!isMarket)
                 getFragmentManager().beginTransaction().detach(this).commit();

    }

    /**
     * 评论失败
     */
    private void commentFail(){
          // Every failure path reaches the listener through this single method.
          if(onCommentListener != null){
              onCommentListener.onFail();
          }
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.emoji:
                // The checkbox has already toggled its state when the click arrives, so isChecked
                // reports the new state.
                if (emojiCheck.isChecked()) {
                    Tools.hideKeyboard(getActivity());
                    // The adapter is created on first open and bound to replyEdit so that picked
                    // emoji go into the box.
                    if (emojiContainer.getAdapter() == null) {
                        emojiContainer.setAdapter(new EmojiAdapter(replyEdit));
                    }
                    // The panel appears 100 ms after the keyboard hide request, through a runnable
                    // posted on the pager.
                    delayShowEmoji(100);
                } else {
                    hideEmoji();
                    Tools.showKeyboard(getActivity());
                }
                break;
            case R.id.backspace:
                deleteInputEdit();
                break;
            case R.id.send:
                sendComment();
                break;
            case R.id.reply_edit:
                // Tapping the text box closes the emoji panel.
                hideEmoji();
                break;
        }
    }


    private void deleteInputEdit() {
        // Deletion works back from the selection end; a cursor at position 0 deletes nothing.
        int sel = replyEdit.getSelectionEnd();
        if (sel > 0) {
            // an emoji code is a backslash followed by nine characters; delete it as one unit
            String pattern = "\\\\(\\S+?){9}";
            int start;
            Editable text = replyEdit.getText();
            // A full code needs ten characters, so with nine or fewer before the cursor only one
            // character is removed, e.g. sel 9 deletes index 8 only.
            if (sel > 9) {
                // matches needs the whole ten-character window to fit, so for example sel 15 with
                // a code in indices 5..14 gives start 5 and removes all ten; otherwise start is
                // 14.
                boolean isEmojiCode = Pattern.matches(pattern, text.subSequence(sel - 10, sel));
                if (isEmojiCode) {
                    start = sel - 10;
                } else {
                    start = sel - 1;
                }
            } else {
                start = sel - 1;
            }
            text.delete(start, sel);
        }
    }

    public void hideEmoji() {
        // Unchecking the box keeps the toggle in step with the hidden panel, so the next tap opens
        // it again.
        emojiCheck.setChecked(false);
        emojiContainer.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
    }

    /**
     * True when the box holds at least one character; whitespace counts as text.
     */
    public boolean hasInputComment() {
        return !TextUtils.isEmpty(replyEdit.getText().toString());
    }

    private void delayShowEmoji(int time) {
        emojiContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                emojiContainer.setVisibility(View.VISIBLE);
                actionLayout.setVisibility(View.VISIBLE);
            }
        }, time);
    }

    /**
     * Gson target for the reply body; the fields are filled by name from the JSON keys msg and
     * code.
     */
    private class InnerResponse{
        public String msg,code;
    }

    /**
     * onFirst fires before each request is sent, then each reply leads to one call of either
     * onSuccess or onFail.
     */
    public interface OnCommentListener {
         public abstract void onSuccess();
         public abstract void  onFirst();
         public abstract void  onFail();
    }
}
