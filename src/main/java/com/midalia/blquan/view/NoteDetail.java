/*
 * Shows one forum post in a header above a paged list of its comments, and lets the user reply,
 * report, share and re-sort. The post comes either from a JSON "bbs" intent extra parsed with
 * Gson, or from a NoteDetailRequest keyed by the "bbs_id" extra. Once the post is known,
 * loadComments fetches comment pages: "down" replaces the list, and "up" appends the next page
 * using the server's `extra` cursor and the current `order`. The QuickCommentFragment reply editor
 * is attached and detached on demand, and its callbacks reload comments after a send. onDestroy
 * clears the views so that stop() drops answers that arrive late.
 */
package com.midalia.blquan.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.adapter.NoDataAdapter;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.request.NoteCommentRequest;
import com.midalia.blquan.http.request.NoteDetailRequest;
import com.midalia.blquan.http.response.NoteCommentResponse;
import com.midalia.blquan.http.response.NoteDetailResponse;
import com.midalia.blquan.listener.OnItemClickListener;
import com.midalia.blquan.model.bbs.Bbs;
import com.midalia.blquan.model.bbs.Comment;
import com.midalia.blquan.model.bbs.Image;
import com.midalia.blquan.model.bbs.User;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.util.UmSocialShareHelper;
import com.midalia.blquan.widget.ImageViewGroup;
import com.midalia.blquan.widget.NoLineClickSpan;
import com.midalia.blquan.widget.QuickCommentFragment;
import com.midalia.blquan.widget.RegistVerifyManager;
import com.midalia.blquan.widget.ReportDialog;
import com.midalia.blquan.widget.ShareInviteDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*** 帖子的详细内容 */
public class NoteDetail extends BaseActivity implements View.OnClickListener, QuickCommentFragment.OnCommentListener {
    /**
     * Display name used for anonymous posts and comments, those whose is_anonymity is 1.
     */
    private final String niMing = "匿名";
    /**
     * The two values sent as order_type; the sort button switches between them.
     */
    private final int asc = 0, desc = 1;
    private PullToRefreshLayout layout;
    private PullableListView listView;
    private CommentAdapter adapter;
    private List<Comment> comments = new ArrayList<>();
    private QuickCommentFragment quickFragment;
    private View moreMenu;
    private TextView countView, sortView;
    /**
     * trendId stays 0 until the trend span is first clicked, then takes the trend_id from bbs.
     */
    private int order = asc, trendId;
    /**
     * Page cursor copied from the last comment page that had items and sent with every request,
     * including "down" ones; null before the first page.
     */
    private String extra;
    private Bbs bbs;
    private ImageViewGroup imageViewGroup;
    /**
     * True while the list shows CommentAdapter; set false when an empty "down" page installs
     * NoDataAdapter, so that the next non-empty page reinstalls the comment adapter.
     */
    protected boolean isSetData = true;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // Created and given this activity as listener before any layout work, but only placed into
        // comment_frame by the first showOrHideReplyEdit call.
        quickFragment = new QuickCommentFragment();
        quickFragment.setOnCommentListener(this);
        setContentView(R.layout.activity_note_detail);
        layout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        layout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pulling down reloads the first page and replaces the current comments.
                loadComments("down");
            }
        });
        listView = (PullableListView) findViewById(R.id.list);
        // Must run after layout and listView are set. In the Gson path it can call loadComments at
        // once, and that method touches both views. It also adds the header before setting the
        // adapter, the order older ListView versions require.
        initHead();
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list closes the more menu and, if the reply editor is open, its
                // keyboard, emoji panel and the editor itself; returning false lets the list still
                // scroll.
                moreMenu.setVisibility(View.GONE);
                if (isReplyEditShown()) {
                    Tools.hideKeyboard(NoteDetail.this);
                    quickFragment.hideEmoji();
                    showOrHideReplyEdit();
                }
                return false;
            }
        });
        listView.setOnLoadMoreListener(new PullableListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(PullableListView pullableListView) {
                Log.i("-->", "onLoadMore");
                // Reaching the bottom asks for the next page with "up", which appends.
                loadComments("up");
            }
        });
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.title).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.comment).setOnClickListener(this);
        findViewById(R.id.more).setOnClickListener(this);
        moreMenu = findViewById(R.id.more_menu);
        moreMenu.setVisibility(View.GONE);
        sortView = (TextView) findViewById(R.id.sort);
        sortView.setOnClickListener(this);
        findViewById(R.id.report).setOnClickListener(this);
        // The report button's view has no tag_key, so a context menu opened from it leaves
        // adapter.position at -1 and the post itself is reported.
        findViewById(R.id.report).setOnCreateContextMenuListener(this);
    }

    @Override
    protected void onDestroy() {
        // Nulling listView and layout below is what stop() tests, so network callbacks that return
        // after this point do nothing.
        quickFragment = null;
        if (imageViewGroup != null) {
            imageViewGroup.onDestroy();
            imageViewGroup = null;
        }

        comments.clear();
        comments = null;
        layout = null;
        listView = null;
        adapter = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open reply editor first and leaves the activity only on the next press.
        if (isReplyEditShown()) showOrHideReplyEdit();
        else super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to the share helper so the share flow receives its callbacks.
        UmSocialShareHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Comment rows carry their adapter position under tag_key (set in getView). For example, a
        // long press on the third comment stores 2 here for onContextItemSelected; the report
        // button has no such tag.
        Object obj = v.getTag(R.id.tag_key);
        if (obj != null) adapter.position = (Integer) obj;
        Log.i("-->", "current = " + adapter.position);
        getMenuInflater().inflate(R.menu.menu_report, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.report:
                boolean isVerified = RegistVerifyManager.getInstance().checkStatus(this);
                if (!isVerified) {
                    return false;
                } else {
                    // A negative position means no comment was chosen, so the post is reported by
                    // its bbs id. Otherwise the chosen comment is reported, and the position is
                    // reset to -1 so a later report from the button targets the post again.
                    int position = adapter.position;
                    if (position < 0) {
                        ReportDialog dialog = new ReportDialog(this, String.valueOf(bbs.getBbsId()), ReportDialog.ReportCat.BBS);
                        dialog.show();
                    } else {
                        Comment comment = adapter.getItem(position);
                        ReportDialog dialog = new ReportDialog(this, String.valueOf(comment.comment_id), ReportDialog.ReportCat.COMMENT);
                        dialog.show();
                        adapter.position = -1;
                    }
                }
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void initHead() {
        // Inflated with the list as parent but not attached, so the list's layout params apply
        // once it is added as a header.
        View rootView = getLayoutInflater().inflate(R.layout.note_detail_head, listView, false);
        listView.addHeaderView(rootView);
        adapter = new CommentAdapter(getApplicationContext(), comments);
        listView.setAdapter(adapter);
        final ImageView porView = (ImageView) rootView.findViewById(R.id.portrait);
        final TextView nameView = (TextView) rootView.findViewById(R.id.name);
        final TextView timeView = (TextView) rootView.findViewById(R.id.time);
        final TextView contentView = (TextView) rootView.findViewById(R.id.content);
        countView = (TextView) rootView.findViewById(R.id.comment_count);
        final ViewGroup group = (ViewGroup) rootView.findViewById(R.id.images_frame);
        // Without a "bbs" JSON extra, the post is fetched by the "bbs_id" extra, which defaults to
        // 0.
        String bbsJson = getIntent().getStringExtra("bbs");
        if (TextUtils.isEmpty(bbsJson)) {
            NoteDetailRequest request = new NoteDetailRequest();
            request.uid = Tools.getUserUid(getApplicationContext());
            request.bbs_id = getIntent().getIntExtra("bbs_id", 0);
            request.send(new HttpListener() {
                public void onSuccess(Object data) {
                    // As for the comments: an answer after onDestroy is dropped.
                    if (stop()) return;
                    if (data != null && (data instanceof NoteDetailResponse)) {
                        NoteDetailResponse response = (NoteDetailResponse) data;
                        // Builds the same Bbs the Gson path yields, so that share, report, reply,
                        // avatar and trend clicks can read bbs once the answer is in.
                        bbs = new Bbs();
                        bbs.setBbsId(response.bbs_id);
                        bbs.setIsAnonymity(response.is_anonymity);
                        bbs.setCreatedAt(response.created_at);
                        bbs.setText(response.text);
                        bbs.setCommentsCount(response.comments_count);
                        bbs.setUser(response.user);
                        bbs.setImages(response.images);
                        bbs.setTrend(response.trend);

                        // Anonymous posts get the anonymous portrait and name; otherwise the
                        // author's picture and name are used, with empty strings when the user is
                        // missing.
                        if (response.is_anonymity == 1) {
                            porView.setImageResource(R.drawable.default_portrait_nm);
                            nameView.setText(niMing);
                        } else {
                            ImageloaderHelper.setImage(porView, response.user == null ? "" : response.user.getHeaderPic(), R.drawable.default_portrait);
                            nameView.setText(response.user == null ? "" : response.user.getName());
                        }
                        timeView.setText(Tools.formatTimeString(response.created_at) + "　发表");
                        // A non-empty trend text is turned into a clickable "#topic#" prefix by
                        // handleTrend; otherwise the text is shown plainly.
                        if (response.trend != null && !TextUtils.isEmpty(response.trend.trend_text)) {
                            handleTrend(contentView, response.trend.trend_text, response.text);
                        } else contentView.setText(Tools.stringToSpannable(getApplicationContext(), response.text, false));
                        // Repeated here because the check at the end of initHead ran before this
                        // answer arrived, while the text was still empty.
                        if (TextUtils.isEmpty(contentView.getText())) {
                            contentView.setVisibility(View.GONE);
                        } else {
                            contentView.setVisibility(View.VISIBLE);
                        }
                        countView.setText("评论（" + response.comments_count + "）");
                        // The image grid is built only for a non-empty list; a tap opens
                        // ImageViewer with the original-picture array and the tapped index.
                        if (response.images != null && !response.images.isEmpty()) {
                            imageViewGroup = new ImageViewGroup(group, response.images);
                            imageViewGroup.setListener(new OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    Intent intent = new Intent(getApplicationContext(), ImageViewer.class);
                                    intent.putExtra("array", imageViewGroup.getOriPics());
                                    intent.putExtra("index", position);
                                    startActivity(intent);
                                }
                            });
                        }
                        // Comments load only when state is above 0 or equals -2. For example,
                        // state 0 ends the list with no request made.
                        if (response.state > 0 || response.state == -2) {
                            loadComments("down");
                        } else {
                            listView.finishAll();
                        }
                    }
                }

                public void onFail(VolleyError error) {
                    if (error != null) Log.e("-->", error.getMessage() + "");
                }
            });
        } else {
            // Fills the header at once from the parsed post; if parsing yields null, the header
            // stays unfilled and no comments load.
            bbs = new Gson().fromJson(bbsJson, Bbs.class);
            if (bbs != null) {
                if (bbs.getIsAnonymity() == 1) {// 匿名
                    porView.setImageResource(R.drawable.default_portrait_nm);
                    nameView.setText(niMing);
                } else {
                    ImageloaderHelper.setImage(porView, bbs.getUser() == null ? "" : bbs.getUser().getHeaderPic(), R.drawable.default_portrait);
                    nameView.setText(bbs.getUser() == null ? "" : bbs.getUser().getName());
                }
                timeView.setText(Tools.formatTimeString(bbs.getCreatedAt()) + "　发表");
                if (bbs.getTrend() != null && !TextUtils.isEmpty(bbs.getTrend().trend_text)) {
                    handleTrend(contentView, bbs.getTrend().trend_text, bbs.getText());
                } else contentView.setText(Tools.stringToSpannable(this, bbs.getText(), false));
                countView.setText("评论（" + bbs.getCommentsCount() + "）");
                if (bbs.getImages() != null && !bbs.getImages().isEmpty()) {
                    imageViewGroup = new ImageViewGroup(group, bbs.getImages());
                    imageViewGroup.setListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            Intent intent = new Intent(getApplicationContext(), ImageViewer.class);
                            intent.putExtra("array", imageViewGroup.getOriPics());
                            intent.putExtra("index", position);
                            startActivity(intent);
                        }
                    });
                }
                // Same state rule as in the network path; otherwise no request is made.
                if (bbs.getState() > 0 || bbs.getState() == -2) {
                    loadComments("down");
                }
            }
        }
        // For the Gson path this sees the text just set; for the network path the text is still
        // empty here, so the view is hidden until the callback shows it.
        if (TextUtils.isEmpty(contentView.getText())) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
        }
        // The avatar opens the author's PersonPage only for a verified user, once bbs is loaded
        // and the post is not anonymous. NO_BOTTOM is added when the author is the current user.
        porView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isVerified = RegistVerifyManager.getInstance().checkStatus((Activity) v.getContext());
                if (isVerified && bbs != null && bbs.getIsAnonymity() != 1) {
                    User user = bbs.getUser();
                    if (user == null) user = new User();
                    Intent intent = new Intent(v.getContext(), PersonPage.class);
                    intent.putExtra("jid", user.getUid());
                    intent.putExtra("from", 1);
                    if (user.getUid().equals(Tools.getUserUid())) {
                        intent.putExtra(PersonPage.NO_BOTTOM, true);
                    }
                    startActivity(intent);
                }
            }
        });
        // A long press anywhere on the header copies the post text as currently displayed, trend
        // prefix included.
        rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyContent(contentView.getText().toString());
                return true;
            }
        });
    }

    private void copyContent(String content) {
        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Puts the text on the clipboard as a plain-text clip with no label, then shows a
        // confirmation toast.
        clip.setPrimaryClip(ClipData.newPlainText(null, content));
        Tools.showMessage(getApplication(), "帖子内容已复制");
    }

    private void handleTrend(TextView tv, String trendText, String text) {
        // Example: trendText "abc" and text "hi" give "#abc# hi". words.length() is 5, so both
        // spans cover characters 0 to 5, which is "#abc#".
        String words = "#" + trendText + "#";
        SpannableStringBuilder spanText = Tools.stringToSpannable(getApplicationContext(), words + " " + text, false);
        NoLineClickSpan clickSpan = new NoLineClickSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getApplicationContext(), BBS_Trend.class);
                // The trend id is read from bbs at click time, since in the network path bbs only
                // exists after the response.
                if (trendId == 0 && bbs.getTrend() != null) trendId = bbs.getTrend().trend_id;
                intent.putExtra("trend_id", trendId);
                startActivity(intent);
            }
        };
        spanText.setSpan(clickSpan, 0, words.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Enlarges the topic to 1.1 times the size; EXCLUSIVE_EXCLUSIVE keeps text inserted at
        // either edge out of both spans.
        spanText.setSpan(new RelativeSizeSpan(1.1f), 0, words.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spanText);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * getType is "down" to reload from the first page or "up" to append the next one; both paths
     * end the pull and load-more indicators.
     */
    private void loadComments(final String getType) {
        if (!Tools.isNetworkOk()) {
            Tools.showMessage(this, R.string.sys_network_error);
            // A pull or a load-more that sends nothing ends here, as a failed one does.
            layout.refreshFinish(1);
            listView.loadmoreFinish();
        } else {
            final NoteCommentRequest request = new NoteCommentRequest();
            request.get_type = getType;
            request.uid = Tools.getUserUid(getApplicationContext());
            // bbs is still null while the post fetch is in flight, so the intent id is used.
            if (bbs == null) {
                request.bbs_id = getIntent().getIntExtra("bbs_id", 0);
            } else {
                request.bbs_id = bbs.getBbsId();
            }
            request.extra = extra;
            request.order_type = order;
            request.send(new HttpListener() {
                public void onSuccess(Object data) {
                    if (stop()) return;
                    if (data != null) {
                        NoteCommentResponse response = (NoteCommentResponse) data;
                        // 0: refresh succeeded
                        layout.refreshFinish(0);
                        // A non-success code with a non-empty message shows the message and ends
                        // loading. Code "0001" also hides the bottom bar and clears the count. A
                        // failure code with an empty message falls through to the list handling
                        // below.
                        if (response.code != null && !response.code.equals(SysConstants.SYS_RESPONSE_SUCCESS) && !TextUtils.isEmpty(response.msg)) {
                            Tools.showMessage(NoteDetail.this, response.msg);
                            if (response.code.equals("0001")) {
                                findViewById(R.id.bottom_bar).setVisibility(View.GONE);
                                countView.setText("");
                            }
                            listView.finishAll();
                            return;
                        }
                        if (response.list != null && !response.list.isEmpty()) {
                            // Puts the comment adapter back if an earlier empty page had replaced
                            // it with the placeholder.
                            if (!isSetData) {
                                isSetData = true;
                                listView.setAdapter(adapter);
                            }
                            // Clearing only on "down" makes refresh and re-sort replace the list,
                            // while "up" appends.
                            if (getType.equals("down")) adapter.clear();
                            countView.setText("评论（" + response.comments_count + "）");
                            extra = response.extra;
                            adapter.addAll(response.list);
                            // Fewer than 10 items is taken as the last page. For example, 7 items
                            // call finishAll, which stops load-more, while 10 items call
                            // loadmoreFinish, so another "up" can follow.
                            if (response.list == null || response.list.size() < 10) {
                                listView.finishAll();
                            } else {
                                listView.loadmoreFinish();
                            }
                        } else {
                            // An empty "down" page shows the no-comment placeholder; an empty "up"
                            // page keeps the existing comments. Either way, loading ends.
                            if (getType.equals("down")) {
                                isSetData = false;
                                NoDataAdapter noDataAdapter = new NoDataAdapter(getApplicationContext());
                                noDataAdapter.setText("暂无评论，评论是一种支持");
                                listView.setAdapter(noDataAdapter);
                            }
                            listView.finishAll();
                        }
                    }
                }

                public void onFail(VolleyError error) {
                    if (stop()) return;
                    // 1: refresh failed
                    layout.refreshFinish(1);
                    listView.loadmoreFinish();
                }
            });
        }
    }

    /**
     * True once onDestroy has cleared the views; callbacks use it to skip touching them.
     */
    private boolean stop() {
        if (listView == null || layout == null) return true;
        return false;
    }

    /** 回复列表的适配器 */
    private class CommentAdapter extends ArrayAdapter<Comment> implements View.OnClickListener {
        /**
         * Adapter position of the comment picked for the context menu. Set by onCreateContextMenu
         * from tag_key, read and reset to -1 by onContextItemSelected; -1 means the post.
         */
        int position = -1;

        public CommentAdapter(Context context, List<Comment> data) {
            // Resource 0 is passed because getView inflates each row itself.
            super(context, 0, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Comment comment = getItem(position);
            ViewHolder holder;
            // A fresh row is inflated and its holder cached. Click and context-menu listeners are
            // attached only once per row view, since they read the position from tags rather than
            // capturing it.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_comment_item, parent, false);
                holder = new ViewHolder();
                holder.porView = (ImageView) convertView.findViewById(R.id.portrait);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.contentView = (TextView) convertView.findViewById(R.id.content);
                holder.replyView = (TextView) convertView.findViewById(R.id.reply_content);
                holder.replyAtView = convertView.findViewById(R.id.reply_comment);
                holder.porView.setOnClickListener(this);
                holder.replyAtView.setOnClickListener(this);
                convertView.setTag(holder);
                convertView.setOnCreateContextMenuListener(NoteDetail.this);
            } else holder = (ViewHolder) convertView.getTag();
            // Tags are rewritten on every bind because a recycled row must point at the comment it
            // now shows, not at its old position.
            convertView.setTag(R.id.tag_key, position);

            if (comment.is_anonymity == 1) {// 匿名
                holder.porView.setImageResource(R.drawable.default_portrait_nm);
                holder.nameView.setText(niMing);
            } else {
                ImageloaderHelper.setImage(holder.porView, comment.user == null ? "" : comment.user.getHeaderPic(),
                        R.drawable.default_portrait);
                holder.nameView.setText(comment.user == null ? "" : comment.user.getName());
            }
            holder.timeView.setText(Tools.formatTimeString(comment.created_at));
            holder.contentView.setText(Tools.stringToSpannable(parent.getContext(), comment.text, false));

            // The quoted reply part is shown only when replay_text is non-empty, and hidden
            // otherwise, so recycled rows do not keep old text.
            if (TextUtils.isEmpty(comment.replay_text)) {
                holder.replyView.setVisibility(View.GONE);
            } else {
                holder.replyView.setVisibility(View.VISIBLE);
                holder.replyView.setText(Tools.stringToSpannable(parent.getContext(), comment.replay_text, false));
            }
            holder.porView.setTag(position);
            holder.replyAtView.setTag(position);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Reply: once verified and with bbs loaded, the editor is aimed at this comment (post
            // id, target uid, display name, where anonymous shows "匿名用户", and comment id), then
            // toggled. If the editor is already open, this closes it.
            if (v.getId() == R.id.reply_comment) {
                boolean isVerified = RegistVerifyManager.getInstance().checkStatus((Activity) v.getContext());
                if (isVerified && bbs != null) {
                    int position = (Integer) v.getTag();
                    Comment comment = getItem(position);
                    User user = comment.user;
                    if (user == null) user = new User();
                    String replyName = comment.is_anonymity == 1 ? "匿名用户" : user.getName();
                    quickFragment.setParams(bbs.getBbsId(), user.getUid(), replyName, comment.comment_id);
                    showOrHideReplyEdit();
                }

            } else if (v.getId() == R.id.portrait) {
                // Tapping a comment's avatar opens the commenter's PersonPage unless the comment
                // is anonymous; NO_BOTTOM marks the current user's own page.
                boolean isVerified = RegistVerifyManager.getInstance().checkStatus((Activity) v.getContext());
                if (isVerified) {
                    int position = (Integer) v.getTag();
                    Comment comment = getItem(position);
                    if (comment.is_anonymity != 1) {
                        User user = comment.user;
                        if (user == null) user = new User();
                        Intent intent = new Intent(v.getContext(), PersonPage.class);
                        intent.putExtra("jid", user.getUid());
                        intent.putExtra("from", 1);
                        if (user.getUid().equals(Tools.getUserUid())) {
                            intent.putExtra(PersonPage.NO_BOTTOM, true);
                        }
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Holds a row's subviews so that recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        ImageView porView;
        TextView nameView;
        TextView timeView;
        TextView contentView;
        TextView replyView;
        View replyAtView;
    }

    @Override
    public void onFirst() {
        // Removes the comment button's listener; onSuccess and onFail below put it back.
        findViewById(R.id.comment).setOnClickListener(null);
    }

    @Override
    public void onSuccess() {
        // Skipped after onDestroy. Otherwise it restores the button, shows the loading state and
        // reloads the first page so that the new comment appears.
        if (listView != null) {
            findViewById(R.id.comment).setOnClickListener(this);
            listView.onLoading();
            loadComments("down");
        }
    }

    @Override
    public void onFail() {
        findViewById(R.id.comment).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                Tools.hideKeyboard(this);
                finish();
                break;
            case R.id.title:
                // Position 0 is the header, so tapping the title scrolls back to the post.
                listView.setSelection(0);
                break;
            case R.id.share:
                if (bbs != null) {
                    ShareInviteDialog dialog = new ShareInviteDialog(this, true);
                    // The share link carries the user uid and the bbs id. The image is the local
                    // disk-cache file of the first image's thumbnail when cached, otherwise "".
                    String url = AppConfig.BBS_SERVER_URL + "/bbs/share/posts" + "?uid=" + Tools.getUserUid(this) + "&bbs_id=" + bbs.getBbsId();
                    String image = "";
                    ArrayList<Image> images = bbs.getImages();
                    if (images != null && !images.isEmpty()) {
                        DiscCacheAware discCacheAware = ImageLoader.getInstance().getDiscCache();
                        File imageFile = discCacheAware.get(images.get(0).getThumbnailPic());
                        if (imageFile != null) image = imageFile.getAbsolutePath();
                    }
                    String text = Tools.stringToSpannable(this, bbs.getText(), true).toString();
                    // The title is a fixed prefix plus at most the first 30 characters of the
                    // plain text. For example, a 45-character text gives its first 30, and a
                    // 12-character text is used whole.
                    String title = "【我是白领】" + (text.length() >= 30 ? text.substring(0, 30) : text);
                    dialog.setParams(title, image, " ", url);
                    dialog.show();
                }
                break;
            case R.id.more:
                if (moreMenu.isShown()) {
                    moreMenu.setVisibility(View.GONE);
                } else moreMenu.setVisibility(View.VISIBLE);
                break;
            case R.id.comment:
                boolean isVerified = RegistVerifyManager.getInstance().checkStatus((Activity) v.getContext());
                if (isVerified && bbs != null) {
                    // A user whose profile check fails is sent to PersonPage, brought to the front
                    // if already open, instead of getting the editor.
                    if (!Tools.checkUserState(this)) {
                        Tools.showMessage(this, "发帖前，请先完善一下您的个人资料吧~");
                        Intent intent = new Intent(this, PersonPage.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        return;
                    }
                    // A null uid and name with comment id 0 aim the editor at the post itself
                    // rather than at a comment.
                    quickFragment.setParams(bbs.getBbsId(), null, null, 0);
                    showOrHideReplyEdit();
                }
                break;
            case R.id.sort:
                moreMenu.setVisibility(View.GONE);
                // The label names the order a tap would switch to: after switching to desc it
                // reads "顺序" with the asc icon. Each switch reloads from the first page.
                if (order == asc) {
                    order = desc;
                    sortView.setText("顺序");
                    sortView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sort_asc, 0, 0, 0);
                } else if (order == desc) {
                    order = asc;
                    sortView.setText("倒序");
                    sortView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sort_desc, 0, 0, 0);
                }
                loadComments("down");
                break;
            case R.id.report:
                moreMenu.setVisibility(View.GONE);
                boolean isVerified2 = RegistVerifyManager.getInstance().checkStatus(this);
                if (isVerified2) {
                    // Opens the context menu through onCreateContextMenu; with no tag_key on this
                    // view, the post is the report target.
                    v.showContextMenu();
                }
                break;
        }
    }

    /**
     * Three states: never added, so the fragment is placed into comment_frame under the tag;
     * detached, so it is re-attached; attached, so the keyboard is hidden and it is detached.
     * Detaching keeps it in the manager, so the tag lookup finds it the next time.
     */
    private void showOrHideReplyEdit() {
        final String tag = "quick_comment";
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.comment_frame, quickFragment, tag).commit();
        } else {
            if (fragment.isDetached()) getSupportFragmentManager().beginTransaction().attach(fragment).commit();
            else {
                Tools.hideKeyboard(this);
                getSupportFragmentManager().beginTransaction().detach(fragment).commit();
            }
        }
    }

    /**
     * Used by back presses and list touches to decide whether the editor must be closed first.
     */
    private boolean isReplyEditShown() {
        return quickFragment.isAdded() && !quickFragment.isDetached();
    }

}
