/*
 * Shows recommended users in an expandable list grouped by category, built from XML that arrives
 * by local broadcast. onCreateView builds the view once, registers InnerReceiver for
 * "Reference_List" and asks XmppService for the list. The receiver parses the "result" extra into
 * the shared groups list and groupUsers map, then creates or refreshes the adapter and expands
 * every group. Tapping a child opens a detail screen with that group's users, or the settings
 * screen for a group that carries an empty hint. onDestroy unregisters the receiver and drops the
 * view and data.
 */
package com.midalia.blquan.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.midalia.blquan.R;
import com.midalia.blquan.adapter.RecommendAdapter;
import com.midalia.blquan.db.model.RecGroup;
import com.midalia.blquan.db.model.Recommend;
import com.midalia.blquan.view.RecommendDetail;
import com.midalia.blquan.view.Settings;
import com.midalia.blquan.widget.ShareInviteDialog;
import com.midalia.blquan.xmpp.XmppService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class RecommendFragment extends Fragment implements
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private View rootView = null;
    private ExpandableListView expandableList;
    private InnerReceiver innerReceiver;
    /**
     * Group order as shown by the list; the child click handler uses a group position directly as
     * an index here.
     */
    private ArrayList<RecGroup> groups = new ArrayList<>();
    /**
     * Users per group, keyed by the RecGroup object. A group with an empty hint maps to whatever
     * list was open when it was parsed, which is null after a closing group tag.
     */
    private HashMap<RecGroup, ArrayList<Recommend>> groupUsers = new HashMap<>();

    /**
     * Returns null until the root view is inflated, so initViews must run after inflation.
     */
    private View findView(int id) {
        View v = null;
        if (rootView != null)
            v = rootView.findViewById(id);
        return v;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The view and receiver are created only on the first call. A re-created view reuses the
        // same list and data and does not register the receiver a second time.
        if (rootView == null) {
            /* 注册广播 */
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
            innerReceiver = new InnerReceiver();
            IntentFilter filter = new IntentFilter("Reference_List");
            manager.registerReceiver(innerReceiver, filter);

            rootView = inflater.inflate(R.layout.fragment_recommend,
                    container, false);
            TextView title = (TextView) rootView.findViewById(R.id.title);
            title.setText(R.string.app_name);
            initViews();
            // Starts the request whose reply arrives later as the "Reference_List" broadcast
            // handled by InnerReceiver.
            XmppService.referenceList();
        }

        // The kept rootView may still be attached to the container from an earlier call. Detaching
        // it lets the caller add it again, since Android throws IllegalStateException when adding
        // a view that already has a parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;

    }

    @Override
    public void onDestroy() {
        // Unregistering happens in onDestroy to match registration, which happens once per
        // fragment instance.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.unregisterReceiver(innerReceiver);
        // With rootView cleared, a later onCreateView would build the view and receiver anew.
        rootView = null;
        expandableList = null;
        innerReceiver = null;
        groups = null;
        groupUsers = null;
        super.onDestroy();
    }

    private void initViews() {
        findView(R.id.add).setOnClickListener(this);
        findView(R.id.setting).setOnClickListener(this);

        expandableList = (ExpandableListView) findView(R.id.expandable_list);
        // Returning true consumes group clicks, so tapping a group cannot collapse it and groups
        // stay expanded as set after each load.
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                Intent intent;
                // groupPosition indexes groups directly, so this relies on the adapter listing
                // groups in the same order.
                RecGroup key = groups.get(groupPosition);
                // For a group without a hint, the whole user list and the tapped index go to the
                // detail screen. For example, tapping the third user sends index 2 with all of
                // that group's users. A hinted group shows a hint row instead, and tapping it
                // opens settings.
                if (key.emptyHint == null) {
                    ArrayList<Recommend> dataArrayList = groupUsers.get(key);
                    intent = new Intent(getActivity(), RecommendDetail.class);
                    intent.putExtra("index", childPosition);
                    intent.putParcelableArrayListExtra("data", dataArrayList);
                } else {
                    intent = new Intent(getActivity(), Settings.class);
                }
                startActivity(intent);
                return true;
            }
        });

        ViewGroup footerView = (ViewGroup) getActivity().getLayoutInflater()
                .inflate(R.layout.view_rec_list_footer, expandableList, false);
        // Only the footer's first child gets the listener. Its id matches neither case in onClick,
        // so its clicks fall to the default branch and reload the list.
        footerView.getChildAt(0).setOnClickListener(this);
        expandableList.addFooterView(footerView);
    }

    /**
     * Left empty; nothing in this fragment attaches a swipe layout to this listener.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting:
                Intent intent = new Intent(getActivity(), Settings.class);
                startActivity(intent);
                break;
            case R.id.add:
                ShareInviteDialog dialog = new ShareInviteDialog(getActivity());
                dialog.show();
                break;
            // Any other view, such as the footer child, requests the list again, and the reply
            // replaces the data through the receiver.
            default:
                XmppService.referenceList();
                break;
        }
    }

    private class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XmlPullParser parser = Xml.newPullParser();
            if (action.equals("Reference_List")) {
                Log.d("-推荐列表-", "收到广播");
                try {
                    String result = intent.getStringExtra("result");
                    // Old data is cleared only when a non-empty result arrives, so new groups
                    // replace what is shown rather than adding to it.
                    if (!TextUtils.isEmpty(result)) {
                        if (!groups.isEmpty()) {
                            groups.clear();
                            groupUsers.clear();
                        }
                    }
                    ByteArrayInputStream inputStream =
                            new ByteArrayInputStream(result.getBytes("UTF-8"));
                    parser.setInput(inputStream,"UTF-8");
                    int event = parser.getEventType();
                    // These carry parse state between events: list holds the current group's
                    // users, and recommend is the user whose fields are being read.
                    ArrayList<Recommend> list = null;
                    Recommend recommend = null;
                    String tagName;
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                tagName = parser.getName();
                                if (tagName.equals("groupName")) {
                                    RecGroup recGroup = new RecGroup();
                                    // A groupName with any attribute marks a hint group. Its first
                                    // attribute value becomes the hint and no new user list is
                                    // started, so userInfo elements that follow are stored only if
                                    // a list is still open.
                                    if(parser.getAttributeCount() > 0){
                                        recGroup.emptyHint = parser.getAttributeValue(0);
                                    }else{
                                        list = new ArrayList<>();
                                    }
                                    // Moves to the text inside groupName, which getText then reads
                                    // as the group name.
                                    parser.next();
                                    recGroup.name = parser.getText();
                                    groups.add(recGroup);
                                    groupUsers.put(recGroup, list);
                                } else if (tagName.equals("userInfo")) {
                                    // A user is created even when no list is open; its fields are
                                    // then filled, but the user is never stored.
                                    recommend = new Recommend();
                                    if (list != null)
                                        list.add(recommend);
                                } else if (tagName.equals("email")) {
                                    // nextText reads the element's text and leaves the parser on
                                    // its end tag. The null check skips fields that appear outside
                                    // a userInfo element.
                                    if (recommend != null)
                                        recommend.uid=parser.nextText();
                                } else if (tagName.equals("nickname")) {
                                    if (recommend != null)
                                        recommend.name = parser.nextText();
                                } else if (tagName.equals("birthday")) {
                                    if (recommend != null)
                                        recommend.birthday=parser.nextText();
                                } else if (tagName.equals("sex")) {
                                    if (recommend != null)
                                        recommend.gender=parser.nextText();
                                } else if (tagName.equals("companyName")) {
                                    if (recommend != null)
                                        recommend.company=parser.nextText();
                                } else if (tagName.equals("industry")) {
                                    if (recommend != null)
                                        recommend.industry=parser.nextText();
                                } else if (tagName.equals("live")) {
                                    if (recommend != null)
                                        recommend.live=parser.nextText();
                                } else if (tagName.equals("home")) {
                                    if (recommend != null)
                                        recommend.hometown=parser.nextText();
                                } else if (tagName.equals("schoolName")) {
                                    if (recommend != null)
                                        recommend.college=parser.nextText();
                                } else if (tagName.equals("headIcon")) {
                                    if (recommend != null)
                                        recommend.portrait = parser.nextText();
                                } else if (tagName.equals("thumbnail")) {
                                    if (recommend != null)
                                        recommend.thumbnail = parser.nextText();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                tagName = parser.getName();
                                // A closing userInfo ends field collection. A closing group ends
                                // the user list, so the next groupName without attributes starts a
                                // fresh list.
                                if(tagName.equals("userInfo")){
                                    recommend = null;
                                } else if(tagName.equals("group")){
                                    list = null;
                                }
                                break;
                        }
                        event = parser.next();
                    }
                    // The first load creates the adapter over the same groups and groupUsers
                    // objects. Later loads only notify the adapter, because the collections were
                    // changed in place.
                    BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) expandableList.getExpandableListAdapter();
                    if (adapter == null) {
                        adapter = new RecommendAdapter(groups, groupUsers);
                        expandableList.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Every group is expanded after each load. Since group clicks are consumed,
                    // the lists always appear open.
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        expandableList.expandGroup(i);
                    }
                    // This runs 200 ms later, after the list update has been posted. It scrolls
                    // back to the top, unless onDestroy dropped the list meanwhile, and then
                    // requests offline messages.
                    expandableList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (expandableList != null) {
                                expandableList.setSelection(0);
                            }
                            XmppService.loadOfflineMessage();
                        }
                    }, 200);
                } catch (Exception e) {
                    // A parse or read failure is only logged. Groups parsed before it stay in the
                    // collections, while the adapter step and the delayed scroll are skipped.
                    e.printStackTrace();
                }
            }
        }
    }
}
