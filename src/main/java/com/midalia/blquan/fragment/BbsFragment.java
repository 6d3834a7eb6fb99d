/*
 * Shows a feed of forum posts in a pull-to-refresh list and fetches pages of them with Volley GET
 * requests, in one of three modes chosen by the fragment arguments: one user's posts, one group's
 * posts, or the general feed (which can be limited to a topic through the activity's trend_id
 * extra). Each response is parsed by Gson into IndexBbs; a "down" load replaces bbsData and the
 * banners, an "up" load appends, and the server's extra value is kept as the cursor for the next
 * request. Banner and topic headers sit above the list rows, so every list position is shifted by
 * the header count before it indexes bbsData. Local broadcasts bump a post's comment count or
 * fetch a newly sent post and put it at the top. A long press on a post offers moderation
 * requests. onCreateView builds everything once, in the order manager, receiver, views, first
 * load, because each step uses fields the one before sets.
 */
package com.midalia.blquan.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.http.request.AdminDeletePostRequest;
import com.midalia.blquan.http.request.NotRecommendRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.midalia.blquan.BaseFragment;
import com.midalia.blquan.R;
import com.midalia.blquan.adapter.BannerAdapter;
import com.midalia.blquan.adapter.IndexPostAdapter;
import com.midalia.blquan.adapter.NoDataAdapter;
import com.midalia.blquan.db.DbHelper;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.model.bbs.Banner;
import com.midalia.blquan.model.bbs.Bbs;
import com.midalia.blquan.model.bbs.IndexBbs;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.NoteDetail;
import com.midalia.blquan.view.PersonPage;
import com.midalia.blquan.view.PublishNote;
import com.midalia.blquan.widget.AutoScrollViewPager;
import com.midalia.blquan.widget.PageControl;
import com.midalia.blquan.widget.QuickCommentFragment;
import com.midalia.blquan.widget.RegistVerifyManager;
import com.midalia.blquan.widget.RoundImageView;
import com.midalia.blquan.xmpp.XmppService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the banner pager's page listener, the parent tab's re-click listener, the list's
 * load-more listener and its long-press listener, so those callbacks are plain methods of this
 * class.
 */
public class BbsFragment extends BaseFragment implements ViewPager.OnPageChangeListener, MainFragment.OnCurrentTabClickListener, PullableListView.OnLoadMoreListener, AdapterView.OnItemLongClickListener {
	View rootView = null;
	Context context;
	RequestQueue queue;
IndexPostAdapter adapter;
	PullableListView refreshListView;
	PullToRefreshLayout refreshLayout;
	/**
	 * True until the first answer or failure reaches stopLoadData; in general mode it decides
	 * whether a loading dialog is shown.
	 */
	boolean isFirstLoadData = true;
	/**
	 * Paging cursor sent as "extra" on every request and replaced by the value in each parsed
	 * response; it is reset to "" before each full reload, from a pull or a tab click.
	 */
	String extra = "";
	Gson gson = new Gson();
	ArrayList<Banner> bannersData = new ArrayList<Banner>();
	/**
	 * Row i of the post adapter is bbsData.get(i); a list position maps to it only after the
	 * header rows are subtracted.
	 */
	ArrayList<Bbs> bbsData = new ArrayList<Bbs>();
	 View bannerView;
	 View trendView;
	 FragmentManager fragmentManager;
	 Fragment fragment;
	 private QuickCommentFragment quickFragment;
	 private AdapterView.OnItemClickListener itemClickListener;
	 InnerReceiver innerReceiver;
	 /**
	  * A value above 0 marks a topic page: back button in the title, topic list URL, topic header,
	  * and no long-press moderation.
	  */
	 int trend_id=0;
	 boolean isTrendPage = false;
	 private AutoScrollViewPager viewPager;
	 PageControl pageControl;
	 private BannerAdapter bannerAdapter = null;
	 private AlertDialog.Builder deleteBuilder;
	 /**
	  * Index into bbsData taken at the last long press; moderate reads it later, when a dialog
	  * button is pressed.
	  */
	 private int index;
	 private AlertDialog.Builder recomBuilder;
    private AlertDialog recomDialog;
    private AlertDialog deleteDialog;
    LocalBroadcastManager manager;
    
	 Handler handler = new Handler();
 
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		 // The view and all setup are made only on the first call, so state and requests survive
		 // the view being rebuilt.
		 if (rootView == null) {
			 trend_id = getActivity().getIntent().getIntExtra("trend_id", 0);
			 rootView = inflater.inflate(R.layout.fragment_bbs, container, false); 
			 
			 context = getActivity();
			 queue = Volley.newRequestQueue(context);
			 fragmentManager = getChildFragmentManager();
			 quickFragment = new QuickCommentFragment();
			 manager = LocalBroadcastManager.getInstance(getActivity());
			 // Must run after manager is set on the line above, since registerReceiver registers
			 // through it.
			 registerReceiver();
			 initView();
			 loadData("down");
		 }
		 
		    // A View can have only one parent, so the kept rootView is taken out of the old
		    // container before it is returned; otherwise adding it again would throw
		    // IllegalStateException.
		    ViewGroup parent = (ViewGroup) rootView.getParent();
	        if (parent != null) {
	            parent.removeView(rootView);
	        }
		 return rootView;
	 }
	 
	 @Override
	 public  void onResume(){
		 super.onResume();
		 Tools.hideKeyboard(getActivity());
	 }

	 @Override
	 public void onDestroy() {

		 // Every request is tagged with this fragment, so no answer arrives after the fields go.
		 if (queue != null) queue.cancelAll(this);
		 // These fields go to null; later callbacks check some of them, such as stopLoadData
		 // testing refreshListView and moderate testing bbsData, to see that the fragment is gone.
		 rootView = null;
		 context = null;
		 extra = null;
		 queue = null;
		 refreshListView = null;
		 adapter = null;
		 gson = null;
		 bannersData = null;
		 bbsData = null;
		 handler = null;
		 // Unregisters only when a receiver was registered, so a fragment whose view was never
		 // made does not throw here.
		 if(manager!=null && innerReceiver!=null){
			 manager.unregisterReceiver(innerReceiver);
			 innerReceiver = null;
		 }
		 fragment = null;
		 fragmentManager = null;
		 quickFragment = null;
		 super.onDestroy();
	 }

	 @Override  
	 public void onDetach() {  
	     super.onDetach();  

	     try {  
	         // Clears the support Fragment's private child manager field by reflection, so
	         // getChildFragmentManager builds a new one on next use; getDeclaredField looks the
	         // field up by this exact name, and if it is not there the RuntimeException below ends
	         // the app.
	         Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");  
	         childFragmentManager.setAccessible(true);  
	         childFragmentManager.set(this, null);  

	     } catch (NoSuchFieldException e) {  
	         throw new RuntimeException(e);  
	     } catch (IllegalAccessException e) {  
	         throw new RuntimeException(e);  
	     }  
	 }  
	 /**
	  * Sets up the title bar for topic or normal mode, the pull-to-refresh and load-more
	  * listeners, the row tap and touch handling for the reply box, and tap-to-top on the title.
	  */
	 @SuppressLint("ClickableViewAccessibility")
	private void initView() {

		//是否需要隐藏title bar
		boolean isHideTitle = false;
		// The "hide_title" argument only hides the title bar; it does not change the mode chosen
		// below.
		Bundle args = getArguments();
		if (args != null)
		isHideTitle = args.getBoolean("hide_title");

		View titleBar = rootView.findViewById(R.id.title_bar);
		if (isHideTitle) titleBar.setVisibility(View.GONE);

		trend_id = getActivity().getIntent().getIntExtra("trend_id", 0);
		 // On a topic page the left button closes the activity; otherwise the right button opens
		 // the compose screen.
		 if(trend_id>0){
			 isTrendPage = true;
			 Tools.setTitleBar(context, titleBar, R.drawable.common_icon_back, "话题", 0);
			 titleBar.findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
				  getActivity().finish();
				 }
			}); 
		 }else{
			 Tools.setTitleBar(context, titleBar, 0, "白领圈",R. drawable.bbs_send_post, "", "发帖");
			 titleBar.findViewById(R.id.title_bar_operate).setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 // After the account check passes, a user record with getComplete() of 0 is
					 // sent to the profile page first; a missing record goes straight to compose.
					 boolean isVerified = RegistVerifyManager.getInstance().checkStatus((Activity) v.getContext());
					 if (isVerified) {
						 UserInfo user = DbHelper.getInstance().getUserInfo(XmppService.getMyJid());
				    	 if(user!=null && user.getComplete()==0){
				    		 Tools.showMessage(context,"发帖前，请先完善一下您的个人资料吧~");
				    		 Intent intent=new Intent(context,PersonPage.class);
							 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				    		 context.startActivity(intent);
				    	 }else{
				    		 Intent intent = new Intent(context,PublishNote.class);
					    	 context.startActivity(intent); //发帖
				    	 }
					 }
					 
			  }		          
			}); 
		 }

		 //refresh view
		 refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_layout);
		 refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			  @Override
			  public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			   // A pull drops the cursor so the server returns the first page again.
			   extra = "";
			   loadData("down");
			  }
		 });
		 
		 //list view
		 refreshListView = (PullableListView) rootView.findViewById(R.id.refresh_list_view);
		 refreshListView.setOnScrollListener(new PauseOnScrollListener(false, true)); //快速滑动时暂停加载图片
		 refreshListView.setOnLoadMoreListener(this);
		 // Kept in a field because processResponse clears the row listener for the empty
		 // placeholder and sets this one again when posts return.
		 refreshListView.setOnItemClickListener(itemClickListener = new AdapterView.OnItemClickListener() {
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			  if(isQuickFragmentShow()){
				 showOrHideReplyEdit(false);
				 Tools.hideKeyboard(getActivity());
			  }else{
				  // At most one header row is counted: one when banners exist or on a topic page.
				  // Example: banners shown and row 3 tapped gives bbsData.get(2); tapping row 0 in
				  // that case is the header and does nothing.
				  int addedItem = 0;
				  if(bannersData.size()>0){
				  addedItem = 1;
				  }else if(trend_id>0){
				  addedItem = 1;
				 }
			     if(addedItem==1 && position == 0){return;}//点到了头部
				  Intent intent = new Intent(context, NoteDetail.class);
				  intent.putExtra("bbs", gson.toJson(bbsData.get(position-addedItem)));
				  context.startActivity(intent);
			  }
		  }
		});
		 // Returning true consumes the touch while the reply box is up, so the first tap only
		 // closes the box and hides the keyboard instead of scrolling or opening a post.
		 refreshListView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;
					if(isQuickFragmentShow()){
						showOrHideReplyEdit(false);
						Tools.hideKeyboard(getActivity());
						result = true;
					}
					return result;
				}
			});
		 
		 // Moderation by long press is wired only outside topic pages.
		 if(trend_id == 0){
			 refreshListView.setOnItemLongClickListener(this);
		 }
		 //点击返回顶部
		 View back_top = titleBar.findViewById(R.id.title_bar_title);
		 back_top.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshListView.setSelection(0);
			}
		});
		 
	}

	 /**
	  * get_type is "down" for a first page or refresh and "up" for the next page. Person mode is
	  * tested before group mode, and the general feed is used when neither flag is 1. Every branch
	  * tags its request with this fragment, runs stopLoadData before processResponse on success,
	  * and on a network error or an exception while building the URL shows the error text and
	  * calls stopLoadData with status 1.
	  */
	 private void loadData(final String get_type) {
		 if (isPersonBbs()) {
			 try {
			 Map<String, String> map = new HashMap<String, String>();
			 map.put("uid", XmppService.getMyJid());
			 map.put("resource", Tools.getResource());
			 map.put("channel", Tools.getChannel());
			 map.put("getType", get_type);
			 map.put("extra", extra);
			 // The user whose posts are listed comes from the activity's "jid" extra, not from the
			 // arguments.
			 map.put("reqUid", getActivity().getIntent().getStringExtra("jid"));
			 // Person and group modes send "getType" to API_SERVER_URL, while the general feed
			 // below sends "get_type" to BBS_SERVER_URL.
			 String url = AppConfig.API_SERVER_URL + "/bbs/user/posts" + Tools.parseGetParam(map);
			 StringRequest postRequest = new StringRequest(Request.Method.GET, url,
			   new Response.Listener<String>() {
			    @Override
			    public void onResponse(String response) {
			     stopLoadData(get_type, 0);
			     processResponse(get_type, response);
			    }
			   },
			   new Response.ErrorListener() {
			    @Override
			    public void onErrorResponse(VolleyError error) {
			     Tools.showMessage(context, R.string.sys_error);
			     stopLoadData(get_type, 1);
			    }
			   }
			   );
			 postRequest.setTag(this);
			 queue.add(postRequest);
			 }catch(Exception e) {
			 Tools.showMessage(context, R.string.sys_error);
			 stopLoadData(get_type, 1);
			 }
		 } else if (isGroupBbs()) {
			 try {
			 // Without arguments or a "group_id" value the group id sent is 0.
			 int groupId = getArguments() != null ? getArguments().getInt("group_id", 0) : 0;
			 Map<String, String> map = new HashMap<String, String>();
			 map.put("uid", XmppService.getMyJid());
			 map.put("resource", Tools.getResource());
			 map.put("channel", Tools.getChannel());
			 map.put("getType", get_type);
			 map.put("extra", extra);
			 map.put("groupId", ""+groupId);
			 String url = AppConfig.API_SERVER_URL + "/group/posts" + Tools.parseGetParam(map);
			 StringRequest postRequest = new StringRequest(Request.Method.GET, url,new Response.Listener<String>() {
			    @Override
			    public void onResponse(String response) {
			     stopLoadData(get_type, 0);
			     processResponse(get_type, response);
			    }},
			   new Response.ErrorListener() {
			    @Override
			    public void onErrorResponse(VolleyError error) {
			     Tools.showMessage(context, R.string.sys_error);
			     stopLoadData(get_type, 1);
			    }
			   }
			   );
			 postRequest.setTag(this);
			 queue.add(postRequest);
			 } catch(Exception e) {
			 Tools.showMessage(context, R.string.sys_error);
			 stopLoadData(get_type, 1);
			 }
			 } else {
				  // Only the general feed shows the blocking dialog, and only for the very first
				  // load.
				  if(isFirstLoadData){
				   Tools.showLoadingDialog(context);
				  }
				  int order = getOrderType();
				  try {
					  Map<String, String> map = new HashMap<String, String>();
					  map.put("order_type", ""+order);
					  map.put("uid", XmppService.getMyJid());
					  map.put("resource", Tools.getResource());
					  map.put("channel", Tools.getChannel());
					  map.put("get_type", get_type);
					  map.put("extra", extra);
					  String url = AppConfig.BBS_SERVER_URL + "/bbs/posts/list" + Tools.parseGetParam(map);
					  // trend_id is put in the map after the first URL was built, so the URL is
					  // built again from the map to include it, on the topic list path.
					  if(trend_id >0){
						  map.put("trend_id", String.valueOf(trend_id));
						  url = AppConfig.BBS_SERVER_URL + "/bbs/trend/list" + Tools.parseGetParam(map);
					  }
					  StringRequest postRequest = new StringRequest(Request.Method.GET, url,
							  new Response.Listener<String>() {
								  @Override
								  public void onResponse(String response) {
									  stopLoadData(get_type, 0);
									  processResponse(get_type, response);
								  }
							  },
							  new Response.ErrorListener() {
								  @Override
								  public void onErrorResponse(VolleyError error) {
									  Tools.showMessage(context, R.string.sys_error);
									  stopLoadData(get_type, 1);
								  }
							  }
							  );
					  postRequest.setTag(this);
					  queue.add(postRequest);
				  } catch(Exception e) {
					  Tools.showMessage(context, R.string.sys_error);
					  stopLoadData(get_type, 1);
				  }
			 }
	 }
	 
	 // 判断是否是从个人圈进来
	 private boolean isPersonBbs() {
		 // True only when the "bbs_person" argument is exactly 1; any other value, or no
		 // arguments, gives false.
		 int type = 0;
		 if (getArguments() != null) {
			 type = getArguments().getInt("bbs_person", 0);
		 }
		 return type != 1 ? false : true;
	 }

	 private boolean isGroupBbs() {
		 int type = 0;
		 if (getArguments() != null) {
			 type = getArguments().getInt("bbs_group", 0);
		 }
		 return type != 1 ? false : true;
	 }

	 // 获取排序方式
	 private int getOrderType() {
		 // Defaults to 0 when the argument is missing; the same value is also handed to the post
		 // adapter.
		 int order = 0;
		 if (getArguments() != null) order = getArguments().getInt("order_type", 0);
		 return order;
	 }

	 /**
	  * status is 0 on success and 1 on failure and is passed to refreshFinish. It returns at once
	  * if the list or layout is already null. Only a "down" load ends the pull header, while the
	  * load-more footer is always ended.
	  */
	 private void stopLoadData(String get_type, int status) {
		 if (refreshLayout == null || refreshListView == null) return;
		 if (isFirstLoadData) {
			 isFirstLoadData = false;
			 Tools.hideLoadingDialog();
		 }
		 if (get_type.equals("down")){ 
			 refreshLayout.refreshFinish(status);
		 }	
		 refreshListView.loadmoreFinish();
	 }

	    private void processResponse(String get_type, String response) {
	        // An empty body or a bare "{}" is taken as no more data and only stops load-more.
	        if (!TextUtils.isEmpty(response) && !response.equals("{}")) {
		    	    IndexBbs obj = gson.fromJson(response, IndexBbs.class);
		    	    if (obj == null) {
		    	    	refreshListView.finishAll();
		    	    }else{
		    	    	 // The cursor is taken from every parsed page, for "up" loads as well as
		    	    	 // "down".
		    	    	 extra = obj.getExtra();
				         // A "down" load starts from empty lists, so a refresh replaces rather
				         // than merges.
				         if (get_type.equals("down")) {
				             bbsData.clear();
				             bannersData.clear();
				             if(obj.getList()!=null){
				             bbsData.addAll(obj.getList());		 
				             }
				 			//旋转轮播
				 			if(obj.getBanners().size()>0){
				 				 bannersData.addAll(obj.getBanners());	
				 				 addBanner();
				 			 }else if(bannerView != null){
				 				 refreshListView.removeHeaderView(bannerView);
				 			 }
				 			// The topic header needs at least one post, because addTrend reads the
				 			// topic text and portrait from bbsData.get(0).
				 			if(bbsData.size()>0 && trend_id>0){
			 				 addTrend();
				 			}else if(trendView != null){
				 				 refreshListView.removeHeaderView(trendView);
				 			} 
				        } else
				             if(obj.getList()!=null){
				              bbsData.addAll(obj.getList());
				             }
				 			
				         // A new adapter is made on the first page with data and after the empty
				         // placeholder set adapter to null; otherwise the existing one is
				         // refreshed.
				         if (adapter == null) {
				        	 adapter = new IndexPostAdapter(context, bbsData,isTrendPage,this,quickFragment);
				             adapter.setOrderType(getOrderType());
				             refreshListView.setAdapter(adapter);
				             refreshListView.setOnItemClickListener(itemClickListener);
				         } else {
				             adapter.updateData(bbsData);
				         }
				         // A page with fewer than 10 posts, or no list at all, is taken as the
				         // last page, and load-more is turned off; a full page turns it back on.
				         if(obj.getList()==null || obj.getList().size()<10){
				        	 refreshListView.finishAll();
				        	 refreshListView.setLoadmoreVisible(false);
				         } else {
				        	 refreshListView.setLoadmoreVisible(true);
				         }
				         // Only a refresh that leaves no posts at all shows the placeholder; an
				         // empty "up" page keeps the current rows.
				         if(get_type.equals("down") && bbsData.isEmpty()){
							  NoDataAdapter noAdapter = new NoDataAdapter(getActivity());
							  noAdapter.setText("暂未发表任何动态");
							  refreshListView.setAdapter(noAdapter);
							  refreshListView.setOnItemClickListener(null);
							  // The next page that has posts puts a new post adapter back.
							  adapter = null;
				         } 
		    	 }
	        } else {
	            refreshListView.finishAll();
	        }
	    }
    /**
     * The first call inflates the header, adds it to the list, and sets up the pager and page
     * dots. Later calls only rebuild one page view per banner and give them to the existing
     * adapter and dot control.
     */
    private void addBanner(){
    	if(bannerView == null){
		    bannerView = LayoutInflater.from(context).inflate(R.layout.bbs_banner_header, refreshListView, false);
		    refreshListView.addHeaderView(bannerView);
		    //设置viewPager高度
		    int[] screenSize = Tools.getScreenSize(context);
		    pageControl = (PageControl)bannerView.findViewById(R.id.pageControl);
		    viewPager = (AutoScrollViewPager)bannerView.findViewById(R.id.viewPager);
			// The pager height is 0.4 times the first value from Tools.getScreenSize; for 1080
			// that is 432 px, cut toward zero by the int cast.
			viewPager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(screenSize[0] * 0.4)));
		    List<View> bannerViewList = new ArrayList<View>();
			for(int i=0;i<bannersData.size();i++){
				 View pageLayout = LayoutInflater.from(context).inflate(R.layout.bbs_banner_item,refreshListView, false);
				 bannerViewList.add(pageLayout);
			}
			bannerAdapter = new BannerAdapter(context,bannerViewList,bannersData);
			viewPager.setAdapter(bannerAdapter); 
			viewPager.setOnPageChangeListener(this);
			
			// Auto-scrolling every 3000 ms and the dots are used only with two or more banners; a
			// single banner hides the dots and stops scrolling.
			if(bannersData.size()>1){
				 viewPager.setInterval(3000L); //旋转时间间隔
				 viewPager.setStopScrollWhenTouch(false);
				 viewPager.startAutoScroll();
				 pageControl.setPageCount(bannersData.size());
				 pageControl.setActiveDrawable(context.getResources().getDrawable(R.drawable.page_indicator_current)); //圆圈选中样式
				 pageControl.setInactiveDrawable(context.getResources().getDrawable(R.drawable.page_indicator)); //圆圈默认样式	
			 }else{
				 pageControl.setVisibility(View.GONE);
				 viewPager.stopAutoScroll();
			 }
    	}else{
    		 List<View> bannerViewList = new ArrayList<View>();
    		 for(int i=0;i<bannersData.size();i++){
    			 View pageLayout = LayoutInflater.from(context).inflate(R.layout.bbs_banner_item,refreshListView, false);
    			 bannerViewList.add(pageLayout);
    		 }
    		 bannerAdapter.updateData(bannerViewList, bannersData);
    		 pageControl.setPageCount(bannersData.size());
    	}

    }
    /**
     * Adds the topic header once and then refills it on every refresh from the first post: the
     * topic text wrapped as "# text #", the poster's portrait, and a compose button that passes
     * the topic id and text to the compose screen.
     */
    private void addTrend(){
    	if(trendView == null){
    		trendView = LayoutInflater.from(context).inflate(R.layout.bbs_trend_header, refreshListView, false);
    		refreshListView.addHeaderView(trendView);
    	}
    	TextView trendText = (TextView) trendView.findViewById(R.id.trendText);
    	TextView sendPost = (TextView) trendView.findViewById(R.id.sendPost);
    	final Bbs bbs = bbsData.get(0);
    	trendText.setText(Tools.stringToSpannable(getActivity(), "# "+bbs.getTrend().trend_text +" #",false));
    	showTrendPortrait(bbs);
    	sendPost.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
            	 boolean isVerified = RegistVerifyManager.getInstance().checkStatus((Activity) v.getContext());
               if (isVerified) {
            	UserInfo user = DbHelper.getInstance().getUserInfo(XmppService.getMyJid());
    	    	       if(user!=null && user.getComplete()==0){
    	    	    		 Tools.showMessage(context,"发帖前，请先完善一下您的个人资料吧~");
    	    		    	 Intent intent=new Intent(context,PersonPage.class);
    						 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	    		    	 context.startActivity(intent);
    	    	       }else{
    	    	    	   Intent intent = new Intent(context,PublishNote.class);
    	    	    	   intent.putExtra("trend_id", trend_id);
    	    	    	   intent.putExtra("trend_text", bbs.getTrend().trend_text);
    	    	    	   context.startActivity(intent); //发帖
    	    	       }
               }
    		          
    		}
    	});
    }
    /**
     * Does nothing until the topic header exists. An anonymous post shows the anonymous image with
     * no tap action; otherwise the user's picture is loaded unless its path is empty or "NONE",
     * and a tap opens that user's profile once the account check passes.
     */
    private void showTrendPortrait(final Bbs bbs) {
   	 if(trendView != null){
   		 RoundImageView trendPortrait = (RoundImageView)trendView.findViewById(R.id.trendPortrait);
		    if(bbs.getIsAnonymity() == 1){
		   	    trendPortrait.setImageResource(R.drawable.default_portrait_nm);
		   	    trendPortrait.setOnClickListener(null);
		    }else{
		   	   if(!TextUtils.isEmpty(bbs.getUser().getHeaderPic()) && !bbs.getUser().getHeaderPic().equals("NONE")){
		   	       ImageloaderHelper.setImage(trendPortrait, bbs.getUser().getHeaderPic(), R.drawable.default_portrait);
		          }else{
		       	  trendPortrait.setImageResource(R.drawable.default_portrait);
		          }
		   	    trendPortrait.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean isVerified = RegistVerifyManager.getInstance().checkStatus((Activity) v.getContext());
		                if (isVerified) {
		                	openProfile(bbs.getUser().getUid());
		                }
					}
				});
		    }
   	 }
    }
  /**
   * Opens the profile page for jid, marked as opened from the forum and not from chat.
   */
  private void openProfile(String jid) {
		    Intent intent = new Intent(context, PersonPage.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    intent.putExtra("jid", jid);
		    intent.putExtra("isFromChat", false);
		    intent.putExtra("from", SysConstants.FROM_BBS);
		    context.startActivity(intent);
}
  /**
   * The reply box counts as showing only when a child fragment with the "quick_comment" tag exists
   * and is attached.
   */
  private boolean isQuickFragmentShow(){
		 boolean result = false;
		 String tag = "quick_comment";
		 Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
		 if(fragment != null && !fragment.isDetached()){
			 result = true;
		 }
		 return result;
	 }
  /**
   * The first show puts the single quickFragment into comment_frame; later shows reattach it, and
   * hiding detaches it, so the same instance and its text are kept. commitAllowingStateLoss avoids
   * an exception after state is saved, but such a change may be lost.
   */
  public void  showOrHideReplyEdit(boolean isShow){
		 String tag = "quick_comment";
		 fragment = fragmentManager.findFragmentByTag(tag);
		 if(isShow){
		 if(fragment == null){
		 fragmentManager.beginTransaction().replace(R.id.comment_frame, quickFragment, tag).commitAllowingStateLoss();
		 }else if(fragment.isDetached()){
		 fragmentManager.beginTransaction().attach(fragment).commitAllowingStateLoss();
		 }
		 }else{
		 if(fragment != null){
		 fragmentManager.beginTransaction().detach(fragment).commitAllowingStateLoss();
		 }
		 }
  }
  /**
   * Listens on the app's local broadcast manager for a new post being sent and for a comment
   * succeeding; onDestroy unregisters it.
   */
  private void registerReceiver(){
	  innerReceiver = new InnerReceiver();
	  IntentFilter filter = new IntentFilter("Bbs_Send_New_Post");
	  filter.addAction("Bbs_Comment_Success");
	  manager.registerReceiver(innerReceiver, filter);
   }
  private class InnerReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a positive "bbs_id" are ignored.
			int bbs_id = intent.getIntExtra("bbs_id", 0);
			String action = intent.getAction();
			if(bbs_id>0){
				// The switch chooses by the action's hash code, and each case still compares the
				// full action name with equals, so a different action with the same hash falls
				// through to break.
				switch (action.hashCode()) {
				case -461166153:
					if(action.equals("Bbs_Comment_Success")){
						if(adapter!=null){
							// Only the first post with the matching id gets its count raised by
							// one; with no adapter nothing is shown, so nothing changes.
							int size = bbsData.size();
							for(int i=0;i<size;i++){
								Bbs temp = bbsData.get(i);
								if(temp.getBbsId() == bbs_id){
									bbsData.get(i).setCommentsCount(temp.getCommentsCount()+1);
									break;
								}
							}
							adapter.updateData(bbsData);	
						}
					}
					break;
				case 1951319978:
					if(action.equals("Bbs_Send_New_Post")){
						try{
							 // For a newly sent post its full detail is fetched and placed at the
							 // top, whichever mode the list is in.
							 Map<String, String> map = new HashMap<String, String>();
							 map.put("uid", XmppService.getMyJid());
							 map.put("resource", Tools.getResource());
							 map.put("bbs_id", String.valueOf(bbs_id));
							 String url = AppConfig.BBS_SERVER_URL + "/bbs/posts/detail" + Tools.parseGetParam(map);
							 StringRequest postRequest = new StringRequest(Request.Method.GET, url,new Response.Listener<String>() {
							    @Override
							    public void onResponse(String response) {
							    	// After insertion the topic header portrait is redrawn from
							    	// this post if that header exists; a failed fetch is ignored
							    	// without any message.
							    	Bbs bbs = gson.fromJson(response, Bbs.class);
							    	bbsData.add(0, bbs);
								   if (adapter == null) {
								      adapter = new IndexPostAdapter(getActivity(), bbsData,isTrendPage,BbsFragment.this,quickFragment);
									  refreshListView.setAdapter(adapter);
									  refreshListView.setOnItemClickListener(itemClickListener);
								   } else {
										adapter.updateData(bbsData);
								   }
								   showTrendPortrait(bbs);
							     }
							   },
							   new Response.ErrorListener() {
							    @Override
							    public void onErrorResponse(VolleyError error) {
							    }
							   }
							   );
							 postRequest.setTag(BbsFragment.this);
							 queue.add(postRequest);
						 }catch(Exception e){};	
					}
					break;
				default:
					break;
				}
			}	
		}
	  
  }
	 /**
	  * Tapping the current tab again scrolls to the top when posts exist, otherwise it starts a
	  * fresh first-page load.
	  */
	 @Override
	 public void currentTabClick() {
		 if (bbsData != null && bbsData.size()>0){
			 refreshListView.setSelection(0);
		 }else {
			 extra = "";
			 loadData("down");
		 }
	 }
	 @Override
	 public void onPageScrollStateChanged(int state) {
		
	 }
	 @Override
	 public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	 }
	 /**
	 * 轮播翻页时更新指示器并重新计时
	 */
	 @Override
	 public void onPageSelected(int position) {
	   if(bannersData != null && bannersData.size()>1){
		  pageControl.setCurrentPage(position % bannersData.size());
		  if (viewPager != null) {
		  viewPager.stopAutoScroll();
		  viewPager.startAutoScroll();
		  }
	   }
	 }

	@Override
	public void onLoadMore(PullableListView pullableListView) {
		 // Keeps the current cursor so the server returns the page after the last one.
		 loadData("up");
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		// Moderation: a long press offers to delete the post or to take it off the recommended
		// list; the server decides whether this user may.
		index = position - refreshListView.getHeaderViewsCount();
		if (index < 0 || index >= bbsData.size()) {
			return true;
		}
		// Both confirmation dialogs are made once and reused; their buttons call moderate, which
		// reads index at click time, so they act on the post pressed last.
		if (deleteDialog == null) {
			deleteBuilder = new AlertDialog.Builder(context).setMessage("确定删除这个帖子吗？").setNegativeButton("取消", null)
					.setPositiveButton("删除", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							moderate(true);
						}
					});
			deleteDialog = deleteBuilder.create();
			recomBuilder = new AlertDialog.Builder(context).setMessage("确定取消推荐这个帖子吗？").setNegativeButton("取消", null)
					.setPositiveButton("取消推荐", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							moderate(false);
						}
					});
			recomDialog = recomBuilder.create();
		}
		// A new chooser is shown on each press: item 0 opens the delete confirmation and item 1
		// the un-recommend one.
		new AlertDialog.Builder(context).setItems(new String[]{"删除帖子", "取消推荐"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				(which == 0 ? deleteDialog : recomDialog).show();
			}
		}).show();
		return true;
	}

	/**
	 * Takes the post object before sending, so the item removed on success is that post even if
	 * the list has changed since. Both requests carry the user's id and the post id as a string in
	 * "list". The server's message is shown whether or not its code means success; only a success
	 * code removes the post from the list.
	 */
	private void moderate(boolean delete) {
		final Bbs bbs = bbsData.get(index);
		HttpListener listener = new HttpListener() {
			@Override
			public void onSuccess(Object response) {
				HttpParseResult result = (HttpParseResult) response;
				if (bbsData == null) return; // answered after onDestroy
				if (result != null && SysConstants.SYS_RESPONSE_SUCCESS.equals(result.code)) {
					bbsData.remove(bbs);
					adapter.updateData(bbsData);
				}
				Tools.showMessage(context, result == null ? "操作失败" : result.msg);
			}

			@Override
			public void onFail(VolleyError error) {
				Tools.showMessage(context, "操作失败");
			}
		};
		if (delete) {
			AdminDeletePostRequest request = new AdminDeletePostRequest();
			request.uid = XmppService.getMyJid();
			request.list = String.valueOf(bbs.getBbsId());
			request.send(listener);
		} else {
			NotRecommendRequest request = new NotRecommendRequest();
			request.uid = XmppService.getMyJid();
			request.list = String.valueOf(bbs.getBbsId());
			request.send(listener);
		}
	}
}
