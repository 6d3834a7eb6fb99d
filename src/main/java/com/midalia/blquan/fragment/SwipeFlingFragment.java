/*
 * Shows a stack of recommended user cards that the user swipes, or moves with the pass and love
 * buttons, and sends each choice to the server through XmppService.singleSendLike. Card data
 * arrives asynchronously: XmppService.singleList(type) asks for a list, and a local "Single_List"
 * broadcast carries an XML result that InnerReceiver parses into Recommend objects and hands to
 * addData. addData builds the adapter over the shared recommends list on the first data and
 * appends after that. The type field (0 online, 1 all) is shared by list requests, like requests
 * and the menu label, and is saved across recreation. Swipes, taps and button presses first pass
 * checkComplete, which sends an incomplete profile to the edit screen.
 */
package com.midalia.blquan.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorentzos.flingswipe.FlingCardListener;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.midalia.blquan.R;
import com.midalia.blquan.db.model.Recommend;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.LocalAction;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.Contract;
import com.midalia.blquan.view.PersonPage;
import com.midalia.blquan.view.PersonPageEdit;
import com.midalia.blquan.xmpp.XmppService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 一见钟情
 */
public class SwipeFlingFragment extends Fragment implements View.OnClickListener, SwipeFlingAdapterView.OnItemClickListener {
	/** card width = screen width * FACTOR_W */
	private static final double FACTOR_W = 0.875;
	/** card height = card width * FACTOR_H */
	private static final double FACTOR_H = 1.125;
	/**
	 * Preference key read with a default of true and set to false on the first like, so the
	 * first-like hint dialog is shown only once per preference store.
	 */
	private static final String IS_FIRST_SEND = "first_send";

	private View rootView = null;
	/**
	 * Returns null until rootView is inflated and after onDestroy has cleared it.
	 */
	private View findView(int id){
		View v = null;
		if (rootView != null) {v = rootView.findViewById(id);}
		return v;
	}
	private TextView menuView;
	private InnerReceiver receiver;
	private IntentFilter filter;
	private int width;
	private SwipeFlingAdapterView swipeFlingFrame = null;
	/**
	 * Backing list of the adapter: ArrayAdapter keeps this list as its storage, so adapter.add,
	 * addAll, remove and clear change it, and removeFirstObjectInAdapter reads its first element.
	 */
	private ArrayList<Recommend> recommends = new ArrayList<Recommend>();
	private SwipeFlingAdapter adapter;
	/**
	 * Sent with every list request and like request, and restored from saved state in
	 * onCreateView.
	 */
	private int type = 0;//0.在线，1.全部

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		receiver = new InnerReceiver();
		// All three actions are handled in InnerReceiver.onReceive; the filter is registered in
		// onResume.
		filter = new IntentFilter("Single_List");
		filter.addAction("Single_SendLike");
		filter.addAction(LocalAction.SINGLE_REFRESH);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Restored before the menu label below is picked, so a recreated fragment shows the
			// saved mode.
			type = savedInstanceState.getInt("type", 0);
		}
		// Inflation and wiring happen only once; later calls return the same view tree with its
		// cards.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_swipefling, container, false);
			((TextView)rootView.findViewById(R.id.title)).setText("一见钟情");
			menuView = (TextView)findView(R.id.menu);
			menuView.setOnCreateContextMenuListener(this);
			menuView.setOnClickListener(this);
			if (type == 0) {
				menuView.setText(R.string.online);
			} else {
				menuView.setText(R.string.whole);		
			}
			rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
			initViews();
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		// A view that still has a parent cannot be added to a new container, so the cached view is
		// detached first.
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("type", type);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreateContextMenu(
			ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// menuView is registered as the context menu holder in onCreateView, and onClick opens
		// this menu on a tap.
		getActivity().getMenuInflater().inflate(R.menu.single_data_type, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Switching modes only works once the first data has built the adapter, and picking the
		// current mode does nothing. Example: in online mode choosing whole sets type to 1, clears
		// the cards, requests a list with 1 and relabels the menu.
		if (adapter != null) {
			switch (item.getItemId()) {
			case R.id.online:
				if (type != 0) {
					type = 0;
					adapter.clear();
					XmppService.singleList(type);
					menuView.setText(R.string.online);
				}
				break;
			case R.id.whole:
				if (type != 1) {
					type = 1;
					adapter.clear();
					XmppService.singleList(type);
					menuView.setText(R.string.whole);
				}
				break;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onResume() {//注册广播，列表为空时向服务器请求数据
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
		// Paired with the unregister in onPause, so list and like results reach the fragment only
		// while it is resumed.
		manager.registerReceiver(receiver, filter);
		if (Tools.isNetworkOk()) {
			// An empty card stack, on first show or after every card is swiped, triggers a
			// request; swipeFlingFrame is set in initViews, which onCreateView runs before
			// onResume.
			if (swipeFlingFrame.getChildCount() == 0) {
				XmppService.singleList(type);
			}
		} else {
			Tools.showMessage(getActivity(), "网络不可用，请检查网络");
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Releases the cached views, the adapter and the card list when the fragment is destroyed.
		receiver = null;
		filter = null;
		rootView = null;
		swipeFlingFrame = null;
		adapter = null;
		recommends.clear();
		recommends = null;
		super.onDestroy();
	}
	
	private int getScreenWidth() {
		// Zero means not yet read; the display width is read once and then cached.
		if (width == 0) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		return width;
	}
	
	private void initViews() {
		View bgView = findView(R.id.bg_view);
		View bottomView = findView(R.id.bg_bottom_view);
		// Example: on a 1080 px screen w = ceil(1080 × 0.875) = 945 and the height is ceil(945 ×
		// 1.125) = ceil(1063.125) = 1064.
		int w = (int) Math.ceil(getScreenWidth() * FACTOR_W);
		ViewGroup.LayoutParams params = bgView.getLayoutParams();
		params.width = w;
		params.height = (int) Math.ceil(w * FACTOR_H);
		bottomView.getLayoutParams().width = w;
		swipeFlingFrame = (SwipeFlingAdapterView) findView(R.id.swipe_fling);
		findView(R.id.pass).setOnClickListener(this);
		findView(R.id.love).setOnClickListener(this);
	}

	@Override
	public void onItemClicked(int itemPosition, Object dataObject) {
		// Opens the person's page only when the profile is complete; otherwise checkComplete has
		// already opened the edit screen.
		if (checkComplete()) {
			Recommend r = (Recommend) dataObject;
			Intent intent = new Intent(getActivity(), PersonPage.class);
			intent.putExtra("jid", r.uid);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		// Null when no card is on top (the view itself throws then, or keeps the gone card's
		// listener); the pass and love buttons then do nothing.
		FlingCardListener topCardListener = swipeFlingFrame.getChildCount() > 0 ? swipeFlingFrame.getTopCardListener() : null;
		switch (v.getId()) {
		case R.id.menu:
			v.showContextMenu();
			break;
		case R.id.pass:
			// checkComplete runs before the null check, so an incomplete profile opens the edit
			// screen even when no card is shown.
			if (checkComplete() && topCardListener != null) {
				topCardListener.selectLeft();
			}
			break;
		case R.id.love:
			if (checkComplete() && topCardListener != null) {
				topCardListener.selectRight();
			}
			break;
		}
	}
	
	//检查个人资料是否完整
	private boolean checkComplete() {
		// Besides returning the state, a false result opens PersonPageEdit with broad=1 and shows
		// a toast, so callers only need the boolean.
		boolean isComplete = Tools.checkUserState(getActivity());
		if (!isComplete) {
			Intent intent = new Intent(getActivity(), PersonPageEdit.class);
			intent.putExtra("broad", 1);
			startActivity(intent);
			Tools.showMessage(getActivity(), "请先完善您的资料，才能开始邂逅缘分");
		}
		return isComplete;
	}
	
	//向服务器发送喜欢，不喜欢请求，flag:0为不喜欢，1为喜欢
	private void handleSwipeFling(int flag, Recommend r) {
		Log.w("-->", "name = " + r.name);
		// Both branches send the same request with the flag; only a like (1) may also show the
		// one-time hint.
		if (flag == 1) {
			XmppService.singleSendLike(r.uid, r.loginEmail, flag,type);//在线发送
			if (PreferenceUtils.getBool(getActivity(), IS_FIRST_SEND, true)) {
				// The flag is cleared before the dialog is built, so later likes never show it
				// again.
				PreferenceUtils.setBool(getActivity(), IS_FIRST_SEND, false);
				showFirstSendHint();
			}
		} else {
			XmppService.singleSendLike(r.uid, r.loginEmail, flag,type);//在线发送
		}
	}
	
	private void showFirstSendHint() {
		final Dialog dialog = new Dialog(getActivity(), R.style.custom_dialog);
		dialog.setContentView(R.layout.dialog_first_send_heart);
		// Touching outside does not close the dialog; the dismiss button does.
		dialog.setCanceledOnTouchOutside(false);
		dialog.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	//刷新列表中的用户信息
	private void addData(List<Recommend> list){
		try {
			// A null or empty list is ignored and leaves the stack unchanged. The first non-empty
			// list creates the adapter over recommends and attaches the fling and click listeners;
			// later lists are appended through the adapter, which also grows recommends.
			if (list != null && !list.isEmpty()) {
				if (adapter == null) {
					recommends.addAll(list);
		    		adapter = new SwipeFlingAdapter(recommends);
		    		swipeFlingFrame.setAdapter(adapter);
		    		adapter.notifyDataSetChanged();
		    		swipeFlingFrame.setFlingListener(flingListener);
		    		swipeFlingFrame.setOnItemClickListener(this);
				} else {
					adapter.addAll(list);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private SwipeFlingAdapterView.onFlingListener flingListener = new SwipeFlingAdapterView.onFlingListener() {
		
		@Override
		public void removeFirstObjectInAdapter() {
			if (!recommends.isEmpty()) {
				adapter.remove(recommends.get(0));	
			}
		}
		
		@Override
		public void onScroll(float scrollProgressPercent) {
			View view = swipeFlingFrame.getSelectedView();
			if (view != null) {
				// Example: a progress of -0.4 gives the pass mark alpha 0.4 and the love mark 0; a
				// progress of +0.7 gives love 0.7 and pass 0.
				view.findViewById(R.id.mark_pass).setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
				view.findViewById(R.id.mark_love).setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
			}
		}
		
		@Override
		public void onRightCardExit(Object dataObject) {
			Log.i("-->", "love");
			// With an incomplete profile no like is sent for this card; checkComplete opens the
			// edit screen instead.
			if (checkComplete()) {
				Recommend r = (Recommend) dataObject;
				handleSwipeFling(1, r);
			}
		}
		
		@Override
		public void onLeftCardExit(Object dataObject) {
			Log.i("-->", "pass");
			if (checkComplete()) {
				Recommend r = (Recommend) dataObject;
				handleSwipeFling(0, r);
			}
		}
		
		@Override
		public void onAdapterAboutToEmpty(int itemsInAdapter) {
			Log.i("-->", "onAdapterAboutToEmpty--" + itemsInAdapter);
			// Requests another list with the current type; when the result arrives, addData
			// appends it to the existing adapter.
			XmppService.singleList(type);
		}
	};
	
	//滑动列表适配类
	private class SwipeFlingAdapter extends ArrayAdapter<Recommend> {
		public SwipeFlingAdapter(List<Recommend> list) {
			// Resource id 0 is passed because getView inflates its own layout.
			super(getActivity(), 0, list);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			// A new view is inflated for every position; convertView is not reused.
			return loadPageItem(container, getItem(position));
		}

		public View loadPageItem(ViewGroup container, Recommend recommend) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.swipefling_adapter_item, container, false);
			// The card and portrait are sized like the background in initViews (945 × 1064 on a
			// 1080 px screen), and the company and age strip takes the card width.
			int w = (int) Math.ceil(getScreenWidth() * FACTOR_W);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = w;
			params.height = (int) Math.ceil(w * FACTOR_H);
			view.setLayoutParams(params);
			
			ImageView portraitView = (ImageView) view.findViewById(R.id.portrait);
			params = portraitView.getLayoutParams();
			params.width = w;
			params.height = (int) Math.ceil(w * FACTOR_H);
			ImageloaderHelper.setImage(portraitView, recommend.portrait, R.drawable.single_default_portrait);
			View companyAgeLayout = view.findViewById(R.id.company_age);
			companyAgeLayout.getLayoutParams().width = w;
			
			TextView nameView = (TextView) view.findViewById(R.id.name);
			nameView.setText(recommend.name);
			TextView cityView = (TextView) view.findViewById(R.id.city);	
			cityView.setText(recommend.live);
			TextView companyView = (TextView) view.findViewById(R.id.company);
			companyView.setText(recommend.company);
			return view;
		}
	}
	
    private class InnerReceiver extends BroadcastReceiver{
    	/**
    	 * Compared against the text of the code element; when it matches, no list is built from
    	 * the answer.
    	 */
    	final String CODE_NO_MORE = "2222";
        /**
         * Holds the last code read and keeps it across broadcasts.
         */
        String code = null;
		@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		XmlPullParser parser = Xml.newPullParser(); //pull解析
    		String result = intent.getStringExtra("result");//结果放在这里
    		// The parser is set up for every action, though the refresh branch never reads it; a
    		// failure here is only logged.
    		try {
    			ByteArrayInputStream ins = new ByteArrayInputStream(result.getBytes("UTF-8"));//result是结果
				parser.setInput(ins, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}//将pull解析器与字节数组输入流相关联
    		if (action.equals("Single_List")){
    			// Events are read in order. The list exists only after a code element that does
    			// not match CODE_NO_MORE, so user elements before it, or after a matching code,
    			// are parsed into objects that are never collected. Example: a matching code in
    			// online mode (type 0) sends the request again at once; in all mode (type 1) it
    			// shows a toast.
    			ArrayList<Recommend> list = null;
        		Recommend recommend = null;
        		try{
        			int event = parser.getEventType();
        			while (event != XmlPullParser.END_DOCUMENT) {
        				switch (event) {
        				case XmlPullParser.START_TAG:
        					String tagName = parser.getName();
            				if (tagName.equals("code")){
            					this.code = parser.nextText();
            					if (code.equals(CODE_NO_MORE)) {
            						if (type == 0) {
            							XmppService.singleList(type);
            						} else {
            							Tools.showMessage(context, "当天已全部浏览完了");
            						}
            					} else {
            						list = new ArrayList<Recommend>();
            					}
            					Log.w("-->", code);
            				}
            				// Each userInfo starts a new Recommend, and its child tags fill it
            				// until the matching end tag clears it, so field tags outside a
            				// userInfo are skipped.
            				if(tagName.equals("userInfo")){//有多少个recommond对象
            					recommend = new Recommend();
            					if (list != null) {
            						list.add(recommend);
            					}
            				}else if (tagName.equals("uid")){
            					if (recommend != null) {
            						recommend.uid = parser.nextText();	
            					}
            				}else if(tagName.equals("loginEmail")){
            					if (recommend != null) {
            						recommend.loginEmail = parser.nextText();
            					}
            				}else if(tagName.equals("nickname")){
            					if (recommend != null) {
            						recommend.name = parser.nextText();
            					}
            				}else if(tagName.equals("birthday")){
            					if (recommend != null) {
            						recommend.birthday = parser.nextText();
            					}
            				}else if(tagName.equals("sex")){
            					if (recommend != null) {
            						recommend.gender = parser.nextText();
            					}
            				}else if(tagName.equals("companyName")){
            					if (recommend != null) {
            						recommend.company = parser.nextText();
            					}
            				}else if(tagName.equals("jobIndustry")){
            					if (recommend != null) {
            						recommend.industry = parser.nextText();
            					}
            				}else if(tagName.equals("live")){
            					if (recommend != null) {
            						recommend.live = parser.nextText();
            					}
            				}else if(tagName.equals("home")){
            					if (recommend != null) {
            						recommend.hometown = parser.nextText();
            					}
            				}else if(tagName.equals("schoolName")){
            					if (recommend != null) {
            						recommend.college = parser.nextText();
            					}
            				}else if(tagName.equals("headIcon")){
            					if (recommend != null) {
            						recommend.portrait = parser.nextText();
            					}
            				}else if(tagName.equals("thumbnail")){
            					if (recommend != null) {
            						recommend.thumbnail = parser.nextText();
            					}
            				}
        					break;
        				case XmlPullParser.END_TAG:
        					if (parser.getName().equals("userInfo")){
        						recommend = null;
        					}
        					break;
        				}
        				event = parser.next();
        			}
                    // Also runs when list is null, because there was no code element or the code
                    // matched CODE_NO_MORE; addData ignores null.
                    addData(list);
        		}catch (Exception e){
        			e.printStackTrace();
        		}
    		} else if (action.equals("Single_SendLike")){
    			// Reads encounter as an int and joins the text of every toUid element. A
    			// non-numeric encounter throws NumberFormatException, which is caught, so no chat
    			// opens.
    			try{
        			int event = parser.getEventType();
        			int ret = 0;
        			String toUid = "";
        			while (event != XmlPullParser.END_DOCUMENT) {
        				switch (event) {
        				case XmlPullParser.START_TAG:
        					String tagName = parser.getName();
        					if (tagName.equals("encounter")){
                                ret = Integer.parseInt(parser.nextText());
                            } else if (tagName.equals("toUid")){
                            	toUid += parser.nextText();
                            }
        					break;
        				}
        				event = parser.next();
        			}
        			// Only ret 1 opens the Contract screen, with the collected toUid as jid.
        			if (ret == 1) { //若ret=1,表明要弹出一个窗口，开始聊天
                        Intent contractIntent = new Intent(getActivity().getApplicationContext(), Contract.class);
                        contractIntent.putExtra("jid", toUid);//跳转至Contract类（聊天操作）
                        startActivity(contractIntent);
                    }
        		}catch (Exception e){
        			e.printStackTrace();
        		}
    		} else if (action.equals(LocalAction.SINGLE_REFRESH)) {
    			// Clears any current cards and asks again with the current type; the reply arrives
    			// as a Single_List broadcast.
    			if (adapter != null) {
    				adapter.clear();
    			}
    			XmppService.singleList(type);
    		}
		}
    }
}
