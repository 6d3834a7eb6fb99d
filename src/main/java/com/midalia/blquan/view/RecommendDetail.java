/*
 * Shows a swipeable pager of Recommend entries taken from the launching intent's "data" extra,
 * opening at its "index" extra, with one inflated detail page per entry. Tapping a page's portrait
 * opens ImageViewer over the portrait values gathered in onStart, and the chat button opens Chat
 * for that entry's uid unless "can_chat" is false. The operate button sends the current entry's
 * uid to XmppService.referenceDefriend. A local receiver, registered in onCreate and unregistered
 * in onDestroy, shows a message when the "Reference_Defriend" result XML contains a code element.
 * pageChangeListener keeps index on the visible page so the operate action targets it.
 */
package com.midalia.blquan.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.db.model.Recommend;
import com.midalia.blquan.util.GenderHelper;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.xmpp.XmppService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class RecommendDetail extends BaseActivity implements View.OnClickListener {
    /**
     * Null when the intent has no "data" extra; getCount then returns 0, so the pager shows no
     * pages.
     */
    private ArrayList<Recommend> dataArray;
    private ViewPager viewPager;
    private InnerReceiver innerReceiver;
    private View previous;
    private View next;

    /**
     * Starts from the intent's "index" extra, defaulting to 0, and is overwritten by
     * onPageSelected; onClick reads it to choose whose uid goes to referenceDefriend.
     */
    private int index;
    /**
     * One portrait per entry in dataArray order, so a page position doubles as the ImageViewer
     * index; it stays null until the first onStart builds it.
     */
    private String[] images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver stays registered for the whole activity lifetime, matched by the unregister
        // in onDestroy.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        innerReceiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter("Reference_Defriend");
        localBroadcastManager.registerReceiver(innerReceiver, filter);
        setContentView(R.layout.rec_activity_detail);
        dataArray = getIntent().getParcelableArrayListExtra("data");
        index = getIntent().getIntExtra("index", 0);
        initViews();
    }

    @Override
    protected void onStart() {
        // The arrows are hidden 2000 ms after every start; hideArrows checks for null because
        // onDestroy clears previous and next while this post may still be pending.
        viewPager.postDelayed(hideArrows, 2000);
        // Built only once; on later restarts images is no longer null, so it is not rebuilt.
        if (images == null && dataArray != null) {
            images = new String[dataArray.size()];
            for (int i = 0; i < images.length; i++) {
                images[i] = dataArray.get(i).portrait;
            }
        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(innerReceiver);
        innerReceiver = null;
        viewPager = null;
        dataArray = null;
        previous = null;
        next = null;
        super.onDestroy();
    }

    private void initViews() {
        TextView textView = (TextView) findViewById(R.id.title_bar_back);
        textView.setOnClickListener(this);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.common_icon_back, 0, 0, 0);
        int padding = Tools.dip2px(this, 15);
        textView.setPadding(padding, 0, padding, 0);
        textView = (TextView) findViewById(R.id.title_bar_title);
        textView.setText("详情");
        textView = (TextView) findViewById(R.id.title_bar_operate);
        textView.setText("拉黑");
        textView.setOnClickListener(this);
        // The operate button is wired but hidden here, so onClick's operate case fires only once
        // the button is shown.
        textView.setVisibility(View.GONE);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        DetailAdapter adapter = new DetailAdapter();
        viewPager.setAdapter(adapter);
        // The jump happens before the listener is attached, so onPageSelected does not fire for
        // it; index already holds this value from onCreate.
        viewPager.setCurrentItem(index);
        viewPager.setOnPageChangeListener(pageChangeListener);

        previous = findViewById(R.id.previous);
        next = findViewById(R.id.next);
        previous.setBackgroundResource(R.drawable.common_btn_pre);
        next.setBackgroundResource(R.drawable.common_btn_next);
        // With a single entry there is nowhere to page to, so both arrows are hidden.
        if (dataArray != null && dataArray.size() == 1) {
            previous.setVisibility(View.INVISIBLE);
            next.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The last page hides next and the first hides previous: with 3 pages, index 2 shows only
     * previous, 0 only next, 1 both. With one page, 0 equals count - 1, so the first branch wins
     * and previous stays visible.
     */
    public void showOrHide(int index) {
        if (index == viewPager.getAdapter().getCount() - 1) {
            previous.setVisibility(View.VISIBLE);
            next.setVisibility(View.INVISIBLE);
        } else if (index == 0) {
            previous.setVisibility(View.INVISIBLE);
            next.setVisibility(View.VISIBLE);
        } else {
            previous.setVisibility(View.VISIBLE);
            next.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.title_bar_operate:
                // this.index is the activity field tracking the visible page.
                Recommend r = dataArray.get(this.index);
                ArrayList<String> uidList = new ArrayList<>();
                uidList.add(r.uid);
                XmppService.referenceDefriend(uidList);
                break;
        }
    }

    private Runnable hideArrows = new Runnable() {
        @Override
        public void run() {
            if (previous != null && next != null) {
                previous.setVisibility(View.INVISIBLE);
                next.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Only the selected position is tracked; scroll and state events keep the no-op defaults of
     * SimpleOnPageChangeListener.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            index = position;
        }
    };

    private class DetailAdapter extends PagerAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return dataArray == null ? 0 : dataArray.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Recommend recommend = dataArray.get(position);
            View view = getLayoutInflater().inflate(R.layout.rec_adapter_detail, container, false);

            ImageView portrait = (ImageView) view.findViewById(R.id.portrait);
            portrait.setOnClickListener(this);
            // The position is stored as the tag so the adapter's shared onClick can tell which
            // portrait was tapped and pass it as the ImageViewer index.
            portrait.setTag(position);
            // The page shows the thumbnail, while ImageViewer receives the portrait values
            // collected in images.
            ImageloaderHelper.setImage(portrait, recommend.thumbnail, R.drawable.default_portrait);

            TextView textView = (TextView) view.findViewById(R.id.name);
            textView.setText(recommend.name);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, GenderHelper.getGenderRes(recommend.gender), 0);

            textView = (TextView) view.findViewById(R.id.company);
            textView.setText(recommend.company);

            textView = (TextView) view.findViewById(R.id.age);
            // Appending "" turns the int age into a String; passing an int to setText would be
            // read as a string resource id.
            textView.setText(Tools.birthdayToAge(recommend.birthday) + "");

            textView = (TextView) view.findViewById(R.id.hometown);
            textView.setText(recommend.hometown);

            textView = (TextView) view.findViewById(R.id.address);
            textView.setText(recommend.live);

            textView = (TextView) view.findViewById(R.id.college);
            textView.setText(recommend.college);

            View chatview = view.findViewById(R.id.chat);
            // When can_chat is false the button only gets the disabled background and no click
            // listener. Otherwise (also without the extra) a click opens Chat for this entry's uid.
            boolean canchat = getIntent().getBooleanExtra("can_chat", true);
            if (!canchat) {
                chatview.setBackgroundResource(R.drawable.common_btn_corner_disable);
            } else {
                chatview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getApplicationContext(), Chat.class);
                        intent.putExtra("friendJid", recommend.uid);
                        intent.putExtra("nickname", recommend.name);
                        intent.putExtra("chatType", 0);
                        startActivity(intent);
                    }
                });
            }
            // The view is inflated with attachToRoot false and added here explicitly; destroyItem
            // removes the same view object.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getApplicationContext(), ImageViewer.class);
            // Every portrait is passed in, not just this page's, so the viewer can page through
            // all entries.
            intent.putExtra("array", images);
            intent.putExtra("index", ((Integer) view.getTag()).intValue());
            startActivity(intent);
        }
    }

    private class InnerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XmlPullParser pullParser = Xml.newPullParser();
            if (action.equals("Reference_Defriend")) {
                Log.d("-推荐拉黑-", "收到广播");
                try {
                    String result = intent.getStringExtra("result");
                    // The result extra is parsed as UTF-8 XML; a missing extra (getBytes on null
                    // throws) or malformed XML ends in the catch, which only prints the stack
                    // trace.
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    pullParser.setInput(inputStream, "UTF-8");
                    int eventType = pullParser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // The first start tag named code ends parsing and shows the
                                // message, whatever the code's value; if no such tag appears, the
                                // loop runs to END_DOCUMENT without any message.
                                if (pullParser.getName().equals("code")) {
                                    Tools.showMessage(getApplicationContext(), "已拉黑");
                                    return;
                                }
                                break;
                        }
                        eventType = pullParser.next();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
