/*
 * Binds forum posts to reusable feed rows and wires each row's click actions. getView shows a time
 * line chosen by orderType and the author, or a fixed anonymous name and portrait. Below that go
 * the post text, with a clickable trend prefix, and up to three thumbnails that open an image
 * viewer over all original pictures. A share row fills a share dialog, and the reply count opens
 * the quick comment box of the hosting BbsFragment through quickCommentFragment. Profile, name and
 * reply clicks act only after RegistVerifyManager's status check passes. The holder field is
 * reassigned on every bind, and the dialog field is replaced on each share click.
 */
package com.midalia.blquan.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.midalia.blquan.R;
import com.midalia.blquan.fragment.BbsFragment;
import com.midalia.blquan.listener.OnItemClickListener;
import com.midalia.blquan.model.bbs.Bbs;
import com.midalia.blquan.model.bbs.Image;
import com.midalia.blquan.model.bbs.User;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.BBS_Trend;
import com.midalia.blquan.view.ImageViewer;
import com.midalia.blquan.view.PersonPage;
import com.midalia.blquan.widget.ClickableTextView;
import com.midalia.blquan.widget.ImageViewGroup;
import com.midalia.blquan.widget.NoLineClickSpan;
import com.midalia.blquan.widget.QuickCommentFragment;
import com.midalia.blquan.widget.RegistVerifyManager;
import com.midalia.blquan.widget.RoundImageView;
import com.midalia.blquan.widget.ShareInviteDialog;
import com.midalia.blquan.xmpp.XmppService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IndexPostAdapter extends BaseAdapter {

    /**
     * Post list shown by the feed; null is treated as empty by getCount and getItem.
     */
    private List<Bbs> bbsList;
    private Context context;
    /**
     * When true, tapping a trend prefix does nothing, since the rows already sit on a trend page.
     */
    private boolean isTrendPage;
    private ShareInviteDialog dialog;
    private LayoutInflater inflater;
    /**
     * Chooses the time line: 1 shows creation time only; any other value prefers the latest
     * comment time.
     */
    private int orderType = 0;

    /**
     * Reassigned on each getView call, so it refers to the holder of the row bound last.
     */
    private ViewHolder holder;
    private BbsFragment bbsFragment;
    private QuickCommentFragment quickCommentFragment;

    /**
     * The fragments may be null, as the one-argument constructor passes; replies then do nothing
     * because the click handler checks bbsFragment first.
     */
    public IndexPostAdapter(Context context, List<Bbs> bbsList, boolean isTrendPage, BbsFragment bbsFragment, QuickCommentFragment quickCommentFragment) {
        this.context = context;
        this.bbsList = bbsList;
        this.isTrendPage = isTrendPage;
        this.bbsFragment = bbsFragment;
        this.quickCommentFragment = quickCommentFragment;
        dialog = new ShareInviteDialog(context);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Builds an adapter with no posts, not on a trend page and with no comment box; posts arrive
     * later through updateData.
     */
    public IndexPostAdapter(Context context) {
        this(context, null, false, null, null);
    }

    public void setOrderType(int type) {
        this.orderType = type;
    }

    @Override
    public int getCount() {
        return bbsList == null ? 0 : bbsList.size();
    }

    @Override
    public Object getItem(int position) {
        return bbsList == null ? null : bbsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bbs_index_item, parent, false);
            holder = new ViewHolder();
            holder.layoutImages = (LinearLayout) convertView.findViewById(R.id.layoutImages);
            holder.layoutShare = (LinearLayout) convertView.findViewById(R.id.layoutShare);
            holder.portrait = (RoundImageView) convertView.findViewById(R.id.portrait);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.text = (ClickableTextView) convertView.findViewById(R.id.text);
            holder.reply = (TextView) convertView.findViewById(R.id.reply);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Assumes bbsList is non-null, which holds whenever getCount returned more than zero.
        final Bbs item = bbsList.get(position);
        if (orderType == 1) {
            holder.time.setText(Tools.formatTimeString(item.getCreatedAt()));
        } else {
            // The comment time is used only when the post has comments and a non-empty comment
            // time; otherwise the creation time is shown with a different fixed label.
            if (item.getCommentsCount() > 0 && !TextUtils.isEmpty(item.getCommentAt())) {
                holder.time.setText(Tools.formatTimeString(item.getCommentAt()) + " " + "回复");
            } else {
                holder.time.setText(Tools.formatTimeString(item.getCreatedAt()) + " " + "发表");
            }
        }
        // Anonymous posts clear both click listeners so a recycled row cannot open the profile of
        // the author it showed before.
        if (item.getIsAnonymity() == 1) {
            holder.name.setText("匿名");
            holder.portrait.setImageResource(R.drawable.default_portrait_nm);
            holder.portrait.setOnClickListener(null);
            holder.name.setOnClickListener(null);
        } else {
            String name = "";
            // A post without a user shows an empty name, ignores clicks, and loads the portrait
            // with a null URL so the default portrait is used.
            final User user = item.getUser();
            if (user != null) {
                name = user.getName();
            }
            holder.name.setText(name);
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view's context is cast to Activity for the verification check, so these
                    // rows must live inside an Activity.
                    boolean isVerified = RegistVerifyManager.getInstance().checkStatus((Activity)v.getContext());
                    if(isVerified && user != null) {
                        openProfile(user.getUid());
                    }
                }
            });
            holder.portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isVerified = RegistVerifyManager.getInstance().checkStatus((Activity)v.getContext());
                    if(isVerified && user != null)
                        openProfile(user.getUid());
                }
            });
            ImageloaderHelper.setImage(holder.portrait, user == null ? null : user.getHeaderPic(), R.drawable.default_portrait);
        }
        if (item.getTrend() != null && !TextUtils.isEmpty(item.getTrend().trend_text)) {
            // For trend text "run" the prefix is "# run #  ", nine characters, and the click span
            // covers exactly those nine characters ahead of the post text.
            String trendTitle = "# " + item.getTrend().trend_text + " #" + "  ";
            SpannableStringBuilder spannableString = Tools.stringToSpannable(context, trendTitle + item.getText(), false);
            NoLineClickSpan span = new NoLineClickSpan(new SpannableString(trendTitle)) {
                @Override
                public void onClick(View widget) {
                    if (!isTrendPage) {
                        Intent intent = new Intent(context, BBS_Trend.class);
                        intent.putExtra("trend_id", item.getTrend().trend_id);
                        context.startActivity(intent);
                    }
                }
            };
            spannableString.setSpan(span, 0, trendTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.text.setText(spannableString);
        } else {
            holder.text.setText(Tools.stringToSpannable(context, item.getText(), false));
        }
        // Empty text hides the view; otherwise the link movement method makes spans such as the
        // trend prefix respond to taps, and long clicks are turned off.
        if (holder.text.getText().length() == 0) {
            holder.text.setVisibility(View.GONE);
        } else {
            holder.text.setMovementMethod(ClickableTextView.LocalLinkMovementMethod.getInstance());
            holder.text.setLongClickable(false);
            holder.text.setVisibility(View.VISIBLE);
        }
        // Old thumbnails are removed before new ones are built, because the row may be recycled
        // from another post.
        if (item.getImages() != null && item.getImages().size() > 0) {
            holder.layoutImages.removeAllViews();
            holder.layoutImages.setVisibility(View.VISIBLE);
            final int length = item.getImages().size();
            // Only the first three images are shown, while urlArray keeps every original URL: five
            // images give three thumbnails and a five-entry array, so the viewer can page through
            // all five.
            int len = length > 3 ? 3 : length;
            Image[] items = new Image[len];
            final String urlArray[] = new String[length];
            for (int i = 0; i < length; i++) {
                if (i < 3)
                    items[i] = item.getImages().get(i);
                urlArray[i] = item.getImages().get(i).getOriginalPic();
            }
            // A fresh ImageViewGroup is made on each bind, and its click opens the viewer at the
            // tapped index.
            holder.group = new ImageViewGroup(holder.layoutImages, items);
            holder.group.setListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int index) {
                    Intent intent = new Intent(context, ImageViewer.class);
                    intent.putExtra("array", urlArray);
                    intent.putExtra("index", index);
                    context.startActivity(intent);
                }
            });
        } else {
            holder.layoutImages.setVisibility(View.GONE);
            // With no images, the group left from a previous bind of this row is told to recycle
            // its children.
            if (holder.group != null) {
                holder.group.recycleChild();
            }
        }

        holder.layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new share dialog replaces the field on each click, and the share URL carries
                // the current user's jid and this post's id.
                dialog = new ShareInviteDialog(context, true);
                String shareUrl = AppConfig.BBS_SERVER_URL
                        + "/bbs/share/posts"
                        + "?uid=" + XmppService.getMyJid()
                        + "&bbs_id=" + item.getBbsId();
                String avatarUrl = "";
                ArrayList<Image> images = item.getImages();
                // The first image's thumbnail is looked up in the image loader's disc cache, and
                // its local path becomes the share picture; if no file is returned, the picture
                // path stays empty.
                if (images != null && !images.isEmpty()) {
                    ImageLoader imgLoader = ImageLoader.getInstance();
                    DiscCacheAware cache = imgLoader.getDiscCache();
                    File imgFile = cache.get(images.get(0).getThumbnailPic());
                    if (imgFile != null) {
                        avatarUrl = imgFile.getAbsolutePath();
                    }
                }
                // The share title is the plain text of the post cut to its first 30 characters, so
                // a 45-character post yields 30 characters after the fixed prefix.
                String title = Tools.stringToSpannable(context, item.getText(), true).toString();
                title = "【我是白领】" + ((title.length() >= 30) ? (title.substring(0, 30)) : title);
                dialog.setParams(title, avatarUrl, " ", shareUrl);
                dialog.show();
            }
        });
        // A positive comment count is shown as a number; zero shows a fixed label instead.
        if (item.getCommentsCount() > 0) {
            holder.reply.setText(item.getCommentsCount() + "");
        } else {
            holder.reply.setText("评论");
        }
        // The comment count opens the quick comment box of the hosting list on this post.
        holder.reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parameters are set before the box is shown so the opened box targets this post's
                // id.
                if (bbsFragment != null && RegistVerifyManager.getInstance().checkStatus((Activity) v.getContext())) {
                    quickCommentFragment.setParams(item.getBbsId(), null, null, 0);
                    bbsFragment.showOrHideReplyEdit(true);
                }
            }
        });

        return convertView;
    }

    /**
     * Opens a profile page, reusing an existing one through REORDER_TO_FRONT, and adds the "no
     * bottom" extra when the jid matches the current user's uid; jid must be non-null because
     * equals is called on it.
     */
    private void openProfile(String jid) {
        Intent intent = new Intent(context, PersonPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("jid", jid);
        intent.putExtra("from", 1);
        if (jid.equals(Tools.getUserUid())) {
            intent.putExtra("no bottom", true);
        }
        context.startActivity(intent);
    }

    /**
     * Replaces the list reference without copying it and redraws all rows.
     */
    public void updateData(List<Bbs> bbsList) {
        this.bbsList = bbsList;
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views plus the ImageViewGroup built for its images, so a later bind can
     * recycle that group.
     */
    static final class ViewHolder {
        private RoundImageView portrait;
        private TextView name;
        private TextView time;
        private ClickableTextView text;
        private LinearLayout layoutImages;
        private ImageViewGroup group;
        private LinearLayout layoutShare;
        protected TextView share;
        private TextView reply;
    }
}
