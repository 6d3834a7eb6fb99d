/*
 * Shows game ranking entries, one row per item with rank, portrait, nickname and score, and a
 * tapped portrait opens that player's profile. Rows are recycled through a ViewHolder stored in
 * each view's tag, and the holder field just holds the row being bound in the current getView
 * call. updateData swaps the list and refreshes the view. When a mapping string is supplied, each
 * score is passed through Tools.getGameMappingText with it before display.
 */
package com.midalia.blquan.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midalia.blquan.R;
import com.midalia.blquan.model.GameRankingItem;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.Tools;
import com.midalia.blquan.view.PersonPage;
import com.midalia.blquan.widget.RoundImageView;

import java.util.List;

public class GameRankingAdapter extends BaseAdapter{

	private List<GameRankingItem> list;
	private LayoutInflater inflater;
	private ViewHolder holder ;
	private Context context;
	/**
	 * Empty or null means scores are shown as their raw text.
	 */
	private String mapping;
	
	public GameRankingAdapter(Context context, List<GameRankingItem> list, String mapping) {
		this.context = context;
		this.list = list;
		this.mapping = mapping;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return null == list ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return null == list ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder = null;
		final GameRankingItem item = list.get(position);
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.game_ranking_item, parent, false);
			holder = new ViewHolder();
			holder.order = (TextView)convertView.findViewById(R.id.order);
			holder.topOrder = (ImageView)convertView.findViewById(R.id.topOrder);
			holder.portrait = (RoundImageView)convertView.findViewById(R.id.portrait);
			holder.nickname = (TextView)convertView.findViewById(R.id.nickname);
			holder.score = (TextView)convertView.findViewById(R.id.score);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		// A recycled row may have either rank view visible, so both are hidden before the switch
		// shows one.
		holder.topOrder.setVisibility(View.GONE);
		holder.order.setVisibility(View.GONE);
		// Ranks 1 to 3 show the no1 to no3 images; any other value, including 0, shows its number
		// as text, e.g. 12 as "12".
		switch (item.order) {
		case 1:
			holder.topOrder.setImageResource(R.drawable.no1);
			holder.topOrder.setVisibility(View.VISIBLE);
			break;
		case 2:
			holder.topOrder.setImageResource(R.drawable.no2);
			holder.topOrder.setVisibility(View.VISIBLE);
			break;
		case 3:
			holder.topOrder.setImageResource(R.drawable.no3);
			holder.topOrder.setVisibility(View.VISIBLE);
			break;
		default:
			holder.order.setVisibility(View.VISIBLE);
			holder.order.setText(String.valueOf(item.order));
			break;
		}
		ImageloaderHelper.setImage(holder.portrait, item.portrait, R.drawable.default_portrait);
		holder.portrait.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Status 1 makes openProfile add the "no bottom" extra.
				GameRankingAdapter.this.openProfile(item.uid, 1);
			}
		});
		// String.valueOf turns a null nickname into the text "null".
		holder.nickname.setText(String.valueOf(item.nickname));
		if (TextUtils.isEmpty(mapping)) {
			holder.score.setText(item.score);
		}else {
			holder.score.setText(Tools.getGameMappingText(item.score, mapping));
		}
		return convertView;
	}
	
	/**
	 * The list is kept by reference, not copied.
	 */
	public void updateData(List<GameRankingItem> list){
		this.list = list;
		GameRankingAdapter.this.notifyDataSetChanged();
	}
	
	private void openProfile(String jid, int status){
		Intent intent = new Intent(context, PersonPage.class);
		// REORDER_TO_FRONT brings an existing PersonPage activity forward instead of stacking a
		// new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("jid", jid);
		intent.putExtra("isFromChat", false);
		intent.putExtra("from", 1);
		if(status == 1){
			intent.putExtra("no bottom", true);
		}
		context.startActivity(intent);
	}
	
	final static class ViewHolder{
		private TextView order ;
		private ImageView topOrder ;
		private TextView nickname ;
		private TextView score ;
		private RoundImageView portrait ;
	}
	
}
