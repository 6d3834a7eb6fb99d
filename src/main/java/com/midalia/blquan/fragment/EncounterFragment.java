/*
 * Shows a stack of recommended users as cards that the user can love or pass, by button or by a
 * horizontal fling, and keeps the stack filled from the XMPP service. Requests go out through
 * XmppService.singleList, and replies come back as local broadcasts whose XML InnerReceiver parses
 * into Recommend objects. setData stores them in recommends and hands them to ViewHelper, which
 * inflates one card per user. Acting on the top card sends the choice with singleSendLike,
 * animates the card away and, when recommends drops to two, asks for the next batch. The type
 * field (0 or 1, picked from the context menu and kept across recreation) selects which list is
 * requested.
 */
package com.midalia.blquan.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.midalia.blquan.BaseFragment;
import com.midalia.blquan.R;
import com.midalia.blquan.db.model.Recommend;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.LocalAction;
import com.midalia.blquan.util.PreferenceUtils;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.Contract;
import com.midalia.blquan.view.PersonPage;
import com.midalia.blquan.xmpp.XmppService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class EncounterFragment extends BaseFragment implements View.OnClickListener{
	
    /**
     * Card width is this share of the screen width, and card height is this multiple of card
     * width; on a 1080 px screen, initViews and inflateItem get ceil(945.0) = 945 wide and
     * ceil(1063.125) = 1064 high.
     */
    private static final double FACTOR_W = 0.875;
    private static final double FACTOR_H = 1.125;

	/**
	 * Preference key that stays true until the first love, so the hint dialog in handleRefresh
	 * appears only once.
	 */
	private static final String IS_FIRST_SEND = "first_send";
	/**
	 * Choice codes passed to ViewHelper; removeLastAnim sends LOVE as 1 and anything else as 0 to
	 * singleSendLike.
	 */
	private static final int PASS = 2;
	private static final int LOVE = 1;
    private View rootView = null;
    private FrameLayout imageFrameGroup = null;
    private ViewHelper helper = null;
    /**
     * List kind to request: 0 goes with the online label and 1 with the whole label; onCreateView
     * restores it from saved state.
     */
    private int type = 0;
    private GestureDetector gestureDetector;
    /**
     * Users of the current batch not yet acted on; removeLastAnim removes each card's user and
     * asks for more when two remain.
     */
    private ArrayList<Recommend> recommends = new ArrayList<Recommend>();
    private InnerReceiver receiver;
    private IntentFilter filter;
    private Handler handler = new Handler();
    private TextView menuView;
    private int width;
    
    /**
     * Returns null after onDestroyView has cleared rootView.
     */
    private View findView(int id) {
    	View v = null;
    	if (rootView != null) {
    		v = rootView.findViewById(id);
    	}
    	return v;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// The filter covers list replies, like replies and two actions that force a reload.
		receiver = new InnerReceiver();
		filter = new IntentFilter("Single_List");
		filter.addAction("Single_SendLike");
		filter.addAction(LocalAction.SINGLE_REFRESH);
		filter.addAction("User_Verify_Success");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	
    	if (savedInstanceState != null) {
    		type = savedInstanceState.getInt("type", 0);
    	}
    	
		// Registered once per view and unregistered in onDestroyView, so broadcasts are only
		// handled while the card views exist.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
		manager.registerReceiver(receiver, filter);

        rootView = inflater.inflate(R.layout.fragment_encounter, container, false);
        
        ((TextView) findView(R.id.title)).setText(R.string.tab_sigle_name);
        menuView = (TextView) findView(R.id.menu);
    	menuView.setOnCreateContextMenuListener(this);
        menuView.setOnClickListener(this);
        if (type == 0) {
			menuView.setText(R.string.online);
		} else {
			menuView.setText(R.string.whole);
		}
        
        initViews();
        
		// With no network no request is made; onResume shows a message instead.
		if (Tools.isNetworkOk()) {
			XmppService.singleList(type);
		}
        
        return rootView;
    }
    
    @Override
    public void onDestroyView() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		rootView = null;
		imageFrameGroup = null;
		menuView = null;
		// recycle empties the stack and drops the container reference.
		if (helper != null) {
			helper.recycle();
			helper = null;
		}
    	super.onDestroyView();
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreateView so the selected list kind survives recreation.
		outState.putInt("type", type);
		super.onSaveInstanceState(outState);
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The menu for R.id.menu is inflated from single_data_type, and its two items switch the
		// list kind.
		getActivity().getMenuInflater().inflate(R.menu.single_data_type, 
				menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.online:
			// Choosing the kind already shown does nothing; a change empties the stack before
			// requesting the new list, so old cards are not mixed in.
			if (type != 0) {
				type = 0;
				helper.reset();
				XmppService.singleList(type);
				menuView.setText(R.string.online);
			}
			break;
		case R.id.whole:
			if (type != 1) {
				type = 1;
				helper.reset();
				XmppService.singleList(type);
				menuView.setText(R.string.whole);
			}
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onResume() {
		if (!Tools.isNetworkOk()) {
			// Shown each time the fragment resumes without network.
			Tools.showMessage(getActivity(), "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
		}
		super.onResume();
	}
	
	private int getScreenWidth() {
		// A width of 0 means it has not been read yet; the screen width is read once and cached.
		if (width == 0) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		return width;
	}
	
	private void initViews() {
		View bgView = findView(R.id.bg_view);
		View bottomView = findView(R.id.bg_bottom_view);
		int w = (int) Math.ceil(getScreenWidth() * FACTOR_W);
    	// The background and its bottom strip take the card size so the cards line up over them.
    	ViewGroup.LayoutParams lp = bgView.getLayoutParams();
		lp.width = w;
    	lp.height = (int) Math.ceil(w * FACTOR_H);
    	bottomView.getLayoutParams().width = lp.width;
    	
		imageFrameGroup = (FrameLayout) findView(R.id.view_pager);
		// The helper owns the card container and is rebuilt on every onCreateView.
		helper = new ViewHelper(imageFrameGroup);
		
		findView(R.id.pass).setOnClickListener(this);
		findView(R.id.love).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// PASS sets flag and falls through to the love case, so both buttons share the user check
		// and refresh; the menu case leaves the default unused.
		int flag = LOVE;
		switch (v.getId()) {
        case R.id.menu:
			v.showContextMenu();
			break;
			
		case R.id.pass:
			flag = PASS;
		case R.id.love:
			if (checkUser()) {
				// Only a user whose state passes checkUser can act; the top card is sent and
				// animated before the first-love hint check.
				helper.notifyRefresh(flag);
				handleRefresh(flag);
			}
			break;
		}
	}
	
	private void handleRefresh(int flag) {
		if (flag == LOVE) {
			// The flag is cleared before the dialog is shown, so the dialog never appears again
			// however it is closed.
			if (PreferenceUtils.getBool(getActivity(), IS_FIRST_SEND, true)) {
				PreferenceUtils.setBool(getActivity(), IS_FIRST_SEND, false);
				showFirstSendHint();
			}
		}
	}
	
	private boolean checkUser() {
        // When the profile is incomplete, PersonPage opens with the extra broad set to 1 and a
        // message is shown; callers then skip the action because false is returned.
        boolean isComplete = Tools.checkUserState(getActivity());
        if (!isComplete) {
            Intent intent = new Intent(getActivity(), PersonPage.class);
            intent.putExtra("broad", 1);
            startActivity(intent);
            Tools.showMessage(getActivity(), 
                    "\u8bf7\u5148\u5b8c\u5584\u60a8\u7684\u8d44\u6599\uff0c\u624d\u80fd\u5f00\u59cb\u9082\u9005\u7f18\u4efd");   
        }
        return isComplete;
	}
	
    private void showFirstSendHint() {
    	final Dialog dialog = new Dialog(getActivity(), R.style.custom_dialog);
    	dialog.setContentView(R.layout.dialog_first_send_heart);
    	// Only the dismiss view closes the dialog, since touches outside it are ignored.
    	dialog.setCanceledOnTouchOutside(false);
    	dialog.findViewById(R.id.dismiss)
    	.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    	dialog.show();
	}
    
    /**
     * Null or empty replies add nothing and give back the buttons that a throw left disabled.
     * Otherwise the batch goes both into recommends and onto the card stack.
     */
    private void setData(List<Recommend> list) {
    	if (list == null || list.isEmpty()) {
    		findView(R.id.pass).setClickable(true);
    		findView(R.id.love).setClickable(true);
    		return;
    	}
    	recommends.addAll(list);
    	helper.appendData(list);
    }
    
    /**
     * Offers to reload the list once all users have been shown.
     */
    protected void showNoMore() {
    	new AlertDialog.Builder(getActivity()).setTitle("\u6e29\u99a8\u63d0\u793a")
    		.setMessage("\u5728\u7ebf\u5f02\u6027\u7528\u6237\u5c31\u8fd9\u4e48\u591a\u4e86\uff0c\u4f60\u662f\u5426\u6709\u5174\u8da3\u518d\u770b\u51e0\u773c\uff1f")
    		.setNegativeButton("\u4e0d\u60f3\u518d\u770b", null)
    		.setPositiveButton("\u518d\u770b\u4e00\u904d", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					helper.reset();
					XmppService.singleList(type);
				}
			})
    		.show();
    	
    }

	private class InnerReceiver extends BroadcastReceiver {
		/**
		 * A code equal to this triggers another request for type 0 and a message for any other
		 * type.
		 */
		final String CODE_NO_MORE = "2222";
		String code = null;
		/**
		 * Set when removeLastAnim asks for more and cleared when a reply carries a different code,
		 * so only one follow-up request goes out per batch.
		 */
		boolean isSingleList;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			XmlPullParser parser = Xml.newPullParser();
			String result = intent.getStringExtra("result");
			try {
				// The result extra is turned into UTF-8 bytes for the pull parser; all three
				// branches below read this same parser.
				ByteArrayInputStream in = new ByteArrayInputStream(result.getBytes("UTF-8"));
				parser.setInput(in, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (action.equals("Single_List")) {
				try {
					ArrayList<Recommend> list = new ArrayList<Recommend>();
					// Each START_TAG is checked for code first and then for a user field, so a
					// code tag is read wherever it appears.
					int eventType = parser.getEventType();
					Recommend recommend = null;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							String tagName = parser.getName();
							if(tagName.equals("code")){
								code = parser.nextText();
								if (code.equals(CODE_NO_MORE)) {
									if (type == 0) {
										XmppService.singleList(type);
									} else {
										Tools.showMessage(context, "\u5f53\u5929\u5df2\u5168\u90e8\u6d4f\u89c8\u5b8c\u4e86");
									}
								} else {
									// Any other code starts a new batch: the pending flag is
									// cleared and recommends emptied before setData adds this
									// reply's users.
									isSingleList = false;
									recommends.clear();
								}
								Log.w("-->", code);
							}
							// A userInfo start tag opens a new entry. Field tags seen outside an
							// open entry are skipped because recommend is null.
							if(tagName.equals("userInfo")){
								recommend = new Recommend();
								list.add(recommend);
							}
							else if(tagName.equals("uid")) {
								if (recommend != null) {
									recommend.uid = parser.nextText();
								}
							} else if(tagName.equals("loginEmail")) {
								if (recommend != null) {
									recommend.loginEmail = parser.nextText();
								}
							} else if(tagName.equals("nickname")) {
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
							} else if(tagName.equals("headIcon")){
								if (recommend != null) {
									recommend.portrait = parser.nextText();
								}
							} else if (tagName.equals("thumbnail")){
								if (recommend != null) {
									recommend.thumbnail = parser.nextText();
								}
							}
							break;
						case XmlPullParser.END_TAG:
							// Closing an entry sets recommend to null so later field tags are not
							// written into it.
							if(parser.getName().equals("userInfo")){
								if (recommend != null) {
									recommend = null;
								}
							}
							break;
						}
						eventType = parser.next();
					}
					// Runs even when no userInfo tag was found, so setData can give the buttons
					// back.
					setData(list);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (action.equals("Single_SendLike")) {
				try {
					int eventType = parser.getEventType();
					String tagName;
					int ret = 0;
					// Values from every toUid tag are joined into one string.
					String toUid = "";
					 while(eventType != XmlPullParser.END_DOCUMENT){
					       switch (eventType) {
					        case XmlPullParser.START_TAG:
					         tagName = parser.getName();
					         if (tagName.equals("encounter")) {
					        	 ret = Integer.parseInt(parser.nextText());
							} else if(tagName.equals("toUid")){
					        	 toUid += parser.nextText();
					        }
					         break;
					        }
					     eventType = parser.next();
					 }
					 // An encounter value of 1 opens Contract with the joined id as jid.
					 if (ret == 1) {
						 Intent contractIntent = new Intent(getActivity().getApplicationContext(),
								 Contract.class);
						 contractIntent.putExtra("jid", toUid);
						 startActivity(contractIntent);
					 }
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (action.equals(LocalAction.SINGLE_REFRESH) || action.equals("User_Verify_Success")) {
				// Both reload actions empty the stack and request the current list kind from
				// scratch.
				helper.reset();
				XmppService.singleList(type);
			}
		}
	}
    
	private class ViewHelper extends GestureDetector.SimpleOnGestureListener 
	        implements View.OnTouchListener{
		
        ViewGroup container;
        public ViewHelper(ViewGroup viewGroup) {
			container = viewGroup;
		}
        
        /**
         * The same list object that setData received; reset clears it, while recommends keeps its
         * own copies of the entries.
         */
        List<Recommend> mList;
        public void appendData(final List<Recommend> list) {
        	mList = list;
        	// Cards are added after a 50 ms delay, each at index 0 under the cards already shown:
        	// adding A, B, C gives children C, B, A, so A is the last child, the top card, and is
        	// shown first.
        	handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					for (Recommend recommend : list) {
						View v = inflateItem(recommend);
						container.addView(v, 0);
					}
					// The buttons come back once the batch is on screen.
					findView(R.id.pass).setClickable(true);
					findView(R.id.love).setClickable(true);
				}
			}, 50);
        }
        
        /**
         * Empties the visible stack and the last batch list, but not recommends.
         */
        public void reset() {
        	container.removeAllViews();
        	if (mList != null) {
        		mList.clear();
        	}
        }
        
        /**
         * Leaves container null; removeLastAnim falls back to imageFrameGroup if called
         * afterwards.
         */
        public void recycle() {
        	reset();
        	container = null;
        	mList = null;
        }
        
        public void notifyRefresh(int flag) {
            removeLastAnim(flag);
        }
        
        public View inflateItem(final Recommend r) {
        	
        	View view = getActivity().getLayoutInflater()
        			.inflate(R.layout.encounter_adapter_item, container, 
        			false);
        	
        	// The tag lets removeLastAnim find the user behind the top card.
        	view.setTag(r);
        	
        	ImageView portraitView = (ImageView) view.findViewById(R.id.portrait);
        	
        	int w = (int) Math.ceil(getScreenWidth() * FACTOR_W);
        	ViewGroup.LayoutParams lp = portraitView.getLayoutParams();
			lp.width = w;
        	lp.height = (int) Math.ceil(w * FACTOR_H);
        	
        	portraitView.setClickable(true);
        	portraitView.setOnTouchListener(this);
        	// A click on the portrait opens PersonPage for that user's uid; onTouch triggers this
        	// click by hand on a tap.
        	portraitView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    Intent intent = new Intent(
                    		getActivity(), PersonPage.class);
                    intent.putExtra("jid", r.uid);
                    startActivity(intent);
				}
			});
        	ImageloaderHelper.setImage(portraitView, 
        			r.portrait, R.drawable.single_default_portrait);
        	
        	View companyAgeLayout = view.findViewById(R.id.company_age);
        	// The text strip under the photo takes the card width.
        	companyAgeLayout.getLayoutParams().width = w;
        	
        	TextView nameView = (TextView) view.findViewById(R.id.name);
        	nameView.setText(r.name);
        	
        	TextView cityView = (TextView) view.findViewById(R.id.city);
        	cityView.setText(r.live);
        	
        	TextView companyView = (TextView) view.findViewById(R.id.company);
        	companyView.setText(r.company);
        	
        	return view;
        }

        public void removeLastAnim(int flag) {
        	if (container == null) {
        		container = imageFrameGroup;
        	}
            // The top card is the last child; nothing happens on an empty stack.
            final int last = container.getChildCount() - 1;
            if (last < 0) {
                // it's empty;
                return;
            }
            
            final View child = container.getChildAt(last);
            
            final Recommend r = (Recommend) child.getTag();
            
            if (flag == LOVE) {
                // LOVE sends 1 and PASS sends 0, each with the current list kind.
                XmppService.singleSendLike(r.uid, r.loginEmail, 1, type);
            } else {
            	XmppService.singleSendLike(r.uid, r.loginEmail, 0, type);
            }
            
            Log.w("-->", "name = " + r.name);
            
            // Removed before the animation, so the count checked in onAnimationEnd already leaves
            // this card out.
            recommends.remove(r);
            
            ImageView markView = (ImageView) child.findViewById(R.id.mark);
            markView.setImageResource(flag == LOVE ? 
        			R.drawable.icon_mark_love : R.drawable.icon_mark_pass);
            
            int animId = flag == LOVE ? R.anim.encounter_right_out :
            	R.anim.encounter_left_out;
            final Animation anim = AnimationUtils.loadAnimation(getActivity(), animId);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// last was captured when the action started and removes that card once it has
					// flown out.
					container.removeViewAt(last);
					
					// Request more users when only two are left
					if (recommends.size() == 2) {
						Log.w("-->", "\u83b7\u53d6\u66f4\u591a\u7f18\u5206");
						if(!receiver.isSingleList){
						    receiver.isSingleList = true;
						    XmppService.singleList(type);
						}
					} else {
						// When two users remain, the buttons stay disabled here and appendData
						// enables them again once the new batch is added, or setData once a
						// reply brings no users.
						findView(R.id.pass).setClickable(true);
						findView(R.id.love).setClickable(true);
					}
				}
			});
            
            // Both buttons stay disabled until the animation ends or new cards arrive, so a second
            // action cannot hit the same card.
            findView(R.id.pass).setClickable(false);
			findView(R.id.love).setClickable(false);
            
            // The leaving card stops taking touches and clicks so it cannot be flung or opened
            // again.
            View portraitView = child.findViewById(R.id.portrait);
        	portraitView.setOnTouchListener(null);
        	portraitView.setOnClickListener(null);
        	
			// The animation starts after a 150 ms delay, during which the card shows its love or
			// pass mark.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					child.startAnimation(anim);
				}
			}, 150);
        }
        
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
            return true;
		}
		
		@Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2,
	            float velocityX, float velocityY) {
	        // Horizontal travel must beat vertical travel by more
	        // than 50 px, then go over 200 px at a speed over 20. For example, x going from 100 to
	        // 400 with a 30 px vertical drift gives 270 > 50 and 300 > 200, which is a love.
	        float x1 = e1.getX();
	        float x2 = e2.getX();
	        float dx = Math.abs(x1 - x2);
	        float dy = Math.abs(e1.getY() - e2.getY());
	        
	        if (dx - dy > 50) {
	            if (x2 - x1 > 200 && Math.abs(velocityX) > 20) {
	            	if (checkUser()) {
	            		notifyRefresh(LOVE);
						handleRefresh(LOVE);
	            	}
	            } else if (x1 - x2 > 200 && Math.abs(velocityX) > 20) {
	            	if (checkUser()) {
	            		notifyRefresh(PASS);
						handleRefresh(PASS);
	            	}
	            }
	        }
	        // A fling is always reported as consumed, even when too short to count, so onTouch
	        // does not turn it into a click.
	        return true;
	        
	    }
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
            // One detector is created lazily and shared by every card, with this helper as its
            // listener.
            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(getActivity(), this);
            }
            // When the detector does not consume an up event, as on a plain tap, it is turned into
            // a click that opens the profile; returning true keeps the rest of the gesture on this
            // view.
            if (! gestureDetector.onTouchEvent(event)) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
            }
            return true;
		}
	}
	
}
