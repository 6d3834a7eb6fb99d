/*
 * Shows the discover tab with four entries that each open a screen, and fetches a city state that
 * decides what the activities entry does. The root view is built once and reused across view
 * recreation, and every onCreateView sends a fresh CityRequest whose success stores the state in
 * the static state field. Clicks only act when RegistVerifyManager reports the user as verified.
 */
package com.midalia.blquan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.midalia.blquan.BaseFragment;
import com.midalia.blquan.R;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.request.CityRequest;
import com.midalia.blquan.http.response.CityResponse;
import com.midalia.blquan.util.AppToast;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.Activity;
import com.midalia.blquan.view.GameCenter;
import com.midalia.blquan.view.MarketList;
import com.midalia.blquan.view.SwipeFling;
import com.midalia.blquan.widget.RegistVerifyManager;

public class FindFragment extends BaseFragment implements View.OnClickListener{
    private View rootView;
    /**
     * Stays 0 until a city response arrives, and is shared by all instances because it is static.
     */
    public static int state;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_find, container, false);
            View titleView = rootView.findViewById(R.id.title_bar);
            Tools.setTitleBar(getActivity(), titleView, 0, "发现", 0, "", "");
            rootView.findViewById(R.id.act).setOnClickListener(this);
            rootView.findViewById(R.id.game).setOnClickListener(this);
            rootView.findViewById(R.id.loves).setOnClickListener(this);
            rootView.findViewById(R.id.market).setOnClickListener(this);
        }
        // A reused root may still be attached to its former parent, and Android refuses to add a
        // view that already has one, so it is detached first.
        ViewGroup vg = (ViewGroup) rootView.getParent();
        if(vg != null){
            vg.removeView(rootView);
        }
        getCity();
        return rootView;
    }
    private void getCity() {
    	CityRequest request = new CityRequest();
    	request.send(new HttpListener() {
			
			@Override
			public void onSuccess(Object data) {
				// A null reply or a failure leaves state as it was.
				if(data != null){
					CityResponse response =(CityResponse) data;
					state = response.state;
				}
		    	
			}
			
			@Override
			public void onFail(VolleyError error) {
				
			}
		});
		
	}
	@Override
    public void onClick(View v) {
		boolean isVerified = RegistVerifyManager.getInstance().checkStatus(getActivity());
		if (isVerified) {
			switch (v.getId()) {
			case R.id.act:
					// States 1 and 2 open the activities screen with the state passed along, 3
					// shows a toast, and any other value, including 0 before the reply, does
					// nothing.
					if(state == 1 || state == 2){
						Intent intent = new Intent(v.getContext(), Activity.class);
						intent.putExtra("state", state);
						startActivity(intent);
					}else if(state == 3){
						AppToast.show(getActivity(), "亲，活动地区暂时仅开放了”北京、上海、广州、深圳“噢~~再等等哟~");
					}
				break;
			case R.id.game:
				Intent intent = new Intent(v.getContext(), GameCenter.class);
				startActivity(intent);
				break;
			case R.id.loves:
				Intent swipeIntent = new Intent(v.getContext(), SwipeFling.class);
				startActivity(swipeIntent);
				break;
			case R.id.market:
				Intent marketIntent = new Intent(v.getContext(), MarketList.class);
				startActivity(marketIntent);
				break;
			}
		}
    }
}
