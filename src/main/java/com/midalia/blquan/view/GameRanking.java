/*
 * Shows one game's leaderboard from the API server, and falls back to running the game page in a
 * WebView when there is nothing to rank. onCreate shows a loading dialog and requests the ranking.
 * A successful, non-empty reply fills the list and shows the ranking panel; an empty list, an
 * error code or a network failure calls playGame, which loads the game page and hides the panel.
 * Inside the WebView, custom-scheme links from the game page report a final score to the server or
 * open a share dialog, and `score` carries the last reported score into the share text. The
 * lifecycle methods pause, resume and release the WebView and the request queue.
 */
package com.midalia.blquan.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.midalia.blquan.R;
import com.midalia.blquan.adapter.GameRankingAdapter;
import com.midalia.blquan.model.GameRankingObj;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.SysConstants;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.widget.ShareInviteDialog;
import com.midalia.blquan.xmpp.XmppService;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 排行版
 * 
 */
public class GameRanking extends Activity {

	// 游戏排行榜
	private PullableListView listView;
	/**
	 * Every load ends by passing SUCCEED or FAIL through stopLoadData, which also hides the
	 * loading dialog.
	 */
	private PullToRefreshLayout refresh_layout;
	/**
	 * Built on the first successful load and updated in place on later refreshes, so the list
	 * keeps one adapter instance.
	 */
	private GameRankingAdapter adapter;

	/**
	 * Created in onCreate and stopped and nulled in onDestroy; saveScore rebuilds it if it finds
	 * null.
	 */
	private RequestQueue queue;

	/**
	 * Retitled both by showRanking (game name) and by onPageFinished (page title), so whichever
	 * runs last sets the visible title.
	 */
	private View titleBar;

	// 游戏主界面
	private WebView webBrowser;
	/**
	 * Raw text after the game-over prefix, kept as a string so the share text can substitute it
	 * as-is; it stays empty until the game reports a score.
	 */
	private String score = "";

	// 用于gson序列化
	private Gson gson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_ranking);

		// Hidden again by stopLoadData, showRanking, onPageFinished or the catch in loadData,
		// depending on which path the load takes.
		Tools.showLoadingDialog(this);

		queue = Volley.newRequestQueue(this);

		// initView must run before loadData, because every failure path in loadData calls
		// playGame, which needs webBrowser.
		initView();
		loadData();
	}

	private void initView() {
		// 页面刷新，只允许下拉刷新
		refresh_layout = (PullToRefreshLayout) findViewById(R.id.refresh_layout);
		refresh_layout
				.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
						// A pull-down repeats the full request and response path, including the
						// fallback to the game on failure.
						loadData();
					}
				});

		listView = (PullableListView) findViewById(R.id.listView);
		// The ranking comes back as a single page, so the load-more footer is hidden.
		listView.setLoadmoreVisible(false);

		titleBar = findViewById(R.id.title_bar);
		View btn_back = findViewById(R.id.title_bar_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		// Skips the ranking and opens the game directly.
		Button start = (Button) findViewById(R.id.start);
		start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playGame();
			}
		});

		webBrowser = (WebView) findViewById(R.id.webview);
		WebSettings settings = webBrowser.getSettings();
		initSettings();
		setupWebView(settings);
		// Colour 0 is fully transparent, so the layout behind shows until the page draws.
		webBrowser.setBackgroundColor(0);

		// Starts the page at 50 percent scale; together with wide viewport and overview mode set
		// in initSettings, this fits the game to the screen.
		webBrowser.setInitialScale(50);
		webBrowser.setWebViewClient(webClient);
		webBrowser.setWebChromeClient(mChromeClient);
	}

	private void loadData() {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("uid", XmppService.getMyJid());
			map.put("gameId", getIntent().getStringExtra("gameId"));
			// The map returned by Tools.addCommonParams replaces the local one, so uid and gameId
			// are sent together with the common parameters as the query string.
			map = Tools.addCommonParams(map);
			String url = AppConfig.API_SERVER_URL + "/game/ranking"
					+ Tools.parseGetParam(map);

			// A GET request whose parameters are all in the URL, so no request body is needed.
			StringRequest postRequest = new StringRequest(Request.Method.GET, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							processResponse(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A failed ranking fetch ends the refresh as FAIL and falls through to
							// the game instead of leaving an empty panel.
							stopLoadData(PullToRefreshLayout.FAIL);
							playGame();
						}
					});

			queue.add(postRequest);
		} catch (Exception e) {
			playGame();
			Tools.hideLoadingDialog();
		}
	}

	private void playGame() {
		String gameId = getIntent().getStringExtra("gameId");
		webBrowser.loadUrl(AppConfig.GAME_SERVER_URL + "/source/" + gameId
				+ "/5e5b8674/partner");
		webBrowser.setVisibility(View.VISIBLE);
		LinearLayout gameRanking = (LinearLayout) findViewById(R.id.gameRanking);
		// INVISIBLE rather than GONE, so the panel keeps its layout space while the WebView is
		// shown.
		gameRanking.setVisibility(View.INVISIBLE);
	}

	/**
	 * 显示排行榜
	 */
	private void showRanking() {
		if (webBrowser != null) {
			webBrowser.setVisibility(View.INVISIBLE);
		}
		LinearLayout gameRanking = (LinearLayout) findViewById(R.id.gameRanking);
		gameRanking.setVisibility(View.VISIBLE);

		// The title is the "name" extra followed by "排行榜".
		Tools.setTitleBar(this, titleBar, R.drawable.common_icon_back,
				getIntent().getStringExtra("name") + "排行榜", 0);

		Tools.hideLoadingDialog();
		Tools.showMessage(getApplication(), "亲，每周五零点排行榜清零哟");

	}

	/**
	 * 终止加载动画
	 * 
	 * @param completeType
	 */
	private void stopLoadData(int completeType) {
		refresh_layout.refreshFinish(completeType);
		Tools.hideLoadingDialog();
	}

	private void processResponse(String response) {
		// Parses the whole reply into GameRankingObj; code, list and myOrder drive the rest.
		GameRankingObj obj = gson.fromJson(response, GameRankingObj.class);
		if (obj.code.equals(SysConstants.SYS_RESPONSE_SUCCESS)) {
			// An empty ranking goes straight to the game without showing the panel.
			if (obj.list == null || obj.list.size() == 0) {
				playGame();
				return;
			}

			if (adapter == null) {
				adapter = new GameRankingAdapter(this, obj.list, getIntent()
						.getStringExtra("mapping"));
			} else {
				adapter.updateData(obj.list);
			}
			TextView myOrder = (TextView) findViewById(R.id.myOrder);
			// Shows the current user's own rank text as sent by the server.
			myOrder.setText(obj.myOrder);
			listView.setAdapter(adapter);
			listView.finishAll();
			stopLoadData(PullToRefreshLayout.SUCCEED);
			showRanking();

		} else {
			Tools.showMessage(this, "加载排行版失败");
			stopLoadData(PullToRefreshLayout.FAIL);
			playGame();
		}
	}

	/**
	 * 初始化WebView设置
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initSettings() {
		WebSettings mSettings = webBrowser.getSettings();
		mSettings.setJavaScriptEnabled(true);
		mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mSettings.setAllowFileAccess(true);
		mSettings.setGeolocationEnabled(true);
		mSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		mSettings.setSupportZoom(false);
		mSettings.setBuiltInZoomControls(false);
		mSettings.setSupportMultipleWindows(false);
		mSettings.setUseWideViewPort(true);
		mSettings.setLoadWithOverviewMode(true);
		// App cache, Web SQL database and DOM storage are all on, so the game can keep data
		// between sessions in the private dirs set below.
		mSettings.setAppCacheEnabled(true);
		mSettings.setDatabaseEnabled(true);
		mSettings.setDomStorageEnabled(true);
		mSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Long.MAX_VALUE removes the app-cache size cap; the quota callbacks in mChromeClient
		// handle growth requests.
		mSettings.setAppCacheMaxSize(Long.MAX_VALUE);
		mSettings.setAppCachePath(this.getDir("gamecache", Context.MODE_PRIVATE)
				.getPath());
		mSettings.setDatabasePath(this.getDir("gamedb", Context.MODE_PRIVATE)
				.getPath());
		mSettings.setGeolocationDatabasePath(this.getDir("geolocation",
				Context.MODE_PRIVATE).getPath());
		mSettings.setSaveFormData(true);

		// Creates the cookie sync manager before syncing, since getInstance requires an existing
		// instance.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().sync();

		mSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Above API 19 images load at once; on older versions loading is deferred and switched on
		// in onPageFinished, letting text render first.
		if (Build.VERSION.SDK_INT > 19) {
			mSettings.setLoadsImagesAutomatically(true);
		} else {
			mSettings.setLoadsImagesAutomatically(false);
		}
	}

	@SuppressLint("JavascriptInterface")
	private void setupWebView(WebSettings webSettings) {
	}

	/**
	 * Routes every navigation from the game page through shouldOverrideUrlLoading and refreshes
	 * the title when a page finishes.
	 */
	private WebViewClient webClient = new WebViewClient() {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returns true in every branch, so the WebView never navigates on its own; each URL is
			// handled here as a command or reloaded explicitly.
			super.shouldOverrideUrlLoading(view, url);

			String game_over_url = "meiriq://gameover?score=";

			Intent intent = getIntent();
			String gameId = intent.getStringExtra("gameId");

			// Matching uses a lowercase copy of the URL, but the score is cut from the original;
			// for example a URL ending in "score=123.6" gives score "123.6", and Math.round sends
			// 124.
			if (url.toLowerCase(Locale.getDefault()).startsWith(game_over_url)) {
				score = url.replace(game_over_url, "");
				if (!TextUtils.isEmpty(score)) {
					saveScore(gameId, XmppService.getMyJid(), Math.round(Double.valueOf(score)));
				}
			} else if (url.toLowerCase(Locale.getDefault()).startsWith(
					"meiriq://share")) {

				// The second constructor argument is passed as true; ShareInviteDialog's code is
				// not in view, so its meaning is left as-is.
				ShareInviteDialog shareDialog = new ShareInviteDialog(
						GameRanking.this, true);
				String link = new StringBuilder(String.valueOf(AppConfig.GAME_SERVER_URL))
						.append("/source/").append(gameId)
						.append("/5e5b8674/share").toString();

				String icon = intent.getStringExtra("icon");
				String name = intent.getStringExtra("name");
				String title = "【" + name + "】";

				String mapping = intent.getStringExtra("mapping");
				String desc;
				// With a "mapping" extra, the raw score is first converted by
				// Tools.getGameMappingText; either way it replaces the "#score#" placeholder in
				// the "share" extra.
				if (!TextUtils.isEmpty(mapping)) {
					String newScore = Tools.getGameMappingText(score, mapping);
					desc = intent.getStringExtra("share").replace("#score#",
							newScore);
				} else {
					desc = intent.getStringExtra("share").replace("#score#",
							score);
				}

				shareDialog.setParams(title, icon, desc, link, false);
				shareDialog.show();
			} else {
				// Any URL containing "tel:" is dropped; every other URL is loaded in this same
				// WebView.
				if (url.indexOf("tel:") < 0) {
					view.loadUrl(url);
				}
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Completes the deferred image loading set up for API 19 and below in initSettings.
			if (!view.getSettings().getLoadsImagesAutomatically()) {
				view.getSettings().setLoadsImagesAutomatically(true);
			}
			super.onPageFinished(view, url);

			String title = view.getTitle();
			Tools.setTitleBar(GameRanking.this, titleBar,
					R.drawable.common_icon_back, title, 0);
			// Closes the dialog when the game page itself is the load that finishes.
			Tools.hideLoadingDialog();
		}

	};

	private WebChromeClient mChromeClient = new WebChromeClient() {

		// Hold the full-screen view and its callback between onShowCustomView and
		// onHideCustomView; both are null when nothing is shown.
		private WebChromeClient.CustomViewCallback myCallback = null;
		private View myView = null;

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// only the game server's own pages get the location, and the answer is not kept
			Uri page = Uri.parse(origin), game = Uri.parse(AppConfig.GAME_SERVER_URL);
			callback.invoke(origin, TextUtils.equals(page.getScheme(), game.getScheme())
					&& TextUtils.equals(page.getAuthority(), game.getAuthority()), false);
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}

		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example an estimate of 5 MB raises the quota to
			// 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Likewise grants twice the space needed, so 2 MB needed raises the quota to 4 MB.
			quotaUpdater.updateQuota(spaceNeeded * 2);
		}

		@Override
		public void onShowCustomView(View view,
				WebChromeClient.CustomViewCallback callback) {
			// While a custom view is already shown, a second request dismisses the first through
			// its callback and returns without showing the new one.
			if (myCallback != null) {
				myCallback.onCustomViewHidden();
				myCallback = null;
				return;
			}

			// Puts the custom view into the WebView's parent and takes the WebView out, so the
			// full-screen view fills the WebView's container.
			ViewGroup parent = (ViewGroup) webBrowser.getParent();
			parent.addView(view);
			parent.removeView(webBrowser);
			myCallback = callback;
			myView = view;
			mChromeClient = this;
		}

		@Override
		public void onHideCustomView() {
			// With no custom view showing this returns at once, which makes the unconditional call
			// from onPause harmless.
			if (myView == null) {
				return;
			}
			ViewGroup parent = (ViewGroup) myView.getParent();
			parent.removeView(myView);
			// Puts the WebView back into the parent the custom view was in, then clears both
			// fields so a later show starts fresh.
			parent.addView(webBrowser);
			myView = null;
			if (myCallback != null) {
				myCallback.onCustomViewHidden();
			}
			myCallback = null;
		}

	};

	/**
	 * Posts the rounded score as form fields; both listeners are empty, so the result and any
	 * error are ignored.
	 */
	private void saveScore(final String gameId, final String uid, final long score) {
		try {
			// queue is null after onDestroy has run, so it is rebuilt here before use.
			if (queue == null) {
				queue = Volley.newRequestQueue(this);
			}

			String url = AppConfig.API_SERVER_URL+"/game/saveScore";
			StringRequest postRequest = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					}) {
				// 这里需要设置请求的参数
				@Override
				protected Map<String, String> getParams() {
					// Evaluated when Volley builds the body; the common parameters are added on
					// top of gameId, uid and score.
					Map<String, String> map = new HashMap<String, String>();
					map.put("gameId", gameId);
					map.put("uid", uid);
					map.put("score", String.valueOf(score));
					return Tools.addCommonParams(map);
				}
			};
			queue.add(postRequest);
		} catch (Exception e) {
			Tools.hideLoadingDialog();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webBrowser != null) {
			try {
				// Calls WebView.onResume through reflection; any lookup or invocation failure is
				// printed and otherwise ignored.
				webBrowser.getClass().getMethod("onResume")
						.invoke(webBrowser, (Object[]) null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			// resumeTimers affects every WebView in the process, not only this one; it pairs with
			// pauseTimers in onPause.
			webBrowser.resumeTimers();
		}
	}

	@Override
	protected void onPause() {
		if (webBrowser != null) {
			try {
				webBrowser.getClass().getMethod("onPause")
						.invoke(webBrowser, (Object[]) null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

			// Closes any full-screen custom view before pausing, so the WebView is back in its
			// layout when the activity returns.
			mChromeClient.onHideCustomView();
			webBrowser.pauseTimers();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (webBrowser != null) {
			// Stops any in-progress load before destroy; the WebView must not be used after this.
			webBrowser.stopLoading();
			webBrowser.destroy();
		}
		// queue was set in onCreate; nulling it after stop lets saveScore detect that it needs a
		// new queue.
		queue.stop();
		queue = null;
		super.onDestroy();
	}
}
