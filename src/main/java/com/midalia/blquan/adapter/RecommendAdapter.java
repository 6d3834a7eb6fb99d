/*
 * Feeds an expandable list in which each RecGroup is a header and its children are the Recommend
 * entries that childMap maps to that group. The constructor swaps null arguments for empty
 * containers. A group whose emptyHint is set shows one hint row made from a plain TextView instead
 * of recommendation rows. getChildView uses the type of the recycled view to decide whether to
 * reuse it: a TextView can only be reused as a hint, and any other view only as an inflated
 * recommendation row.
 */
package com.midalia.blquan.adapter;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midalia.blquan.R;
import com.midalia.blquan.db.model.RecGroup;
import com.midalia.blquan.db.model.Recommend;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public class RecommendAdapter extends BaseExpandableListAdapter {

	private ArrayList<RecGroup> groupList;
	/**
	 * A HashMap keyed by group, so lookups depend on RecGroup's equals and hashCode.
	 */
	private HashMap<RecGroup,ArrayList<Recommend>> childMap;
	
	public RecommendAdapter(ArrayList<RecGroup> gList, HashMap<RecGroup,ArrayList<Recommend>> cList){
		if(gList == null) {
			groupList = new ArrayList<RecGroup>();
		} else {
			groupList = gList;
		}
		
		if(cList == null){
			childMap = new HashMap<RecGroup,ArrayList<Recommend>>();
		} else {
			childMap = cList;
		}
	}
	
	@Override
	public int getGroupCount() {		
		return groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		RecGroup group = groupList.get(groupPosition);
		ArrayList<Recommend> child = childMap.get(group);		
		// A group with no mapped list reports one child, the slot for its hint row.
		return child == null ? 1 : child.size();
	}

	@Override
	public Object getGroup(int groupPosition) {		
		return groupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<Recommend> list = childMap.get(groupList.get(groupPosition));
		return list.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every id is 0 and hasStableIds is false, so the list cannot match rows by id.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {					
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.recommend_group_item, parent, false);
		}
		TextView title  = (TextView) convertView.findViewById(R.id.title);
		RecGroup group = groupList.get(groupPosition);
		title.setText(group.name);
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		RecGroup group = groupList.get(groupPosition);
			
		// The row type depends on emptyHint, not on whether a child list exists.
		if(group.emptyHint == null){
			ArrayList<Recommend> child = childMap.get(group);
			Recommend rec = child.get(childPosition);
			// A recycled TextView was made by the hint branch and has none of these child views,
			// so a new recommendation row is inflated instead.
			if(convertView == null || (convertView instanceof TextView)){
				
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.recommend_child_item, parent, false);
			} 
			
			ImageView portrait = (ImageView) convertView.findViewById(R.id.head_image);
			ImageloaderHelper.setImage(portrait, rec.thumbnail, R.drawable.default_portrait);					
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(rec.name);
			TextView company = (TextView) convertView.findViewById(R.id.company);
			company.setText(rec.company);
			
			TextView hometown = (TextView) convertView.findViewById(R.id.hometown);
			hometown.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec_icon_hometown, 0, 0, 0);
			
			// An empty hometown is removed with GONE, while an empty college or city below uses
			// INVISIBLE and keeps its space.
			if(TextUtils.isEmpty(rec.hometown)){
				hometown.setVisibility(View.GONE);
			} else {
				hometown.setVisibility(View.VISIBLE);
				// split keeps only the second space-separated part; for example, "A B" is shown as
				// "B".
				String text = split(rec.hometown);
				
				hometown.setText(text);
			}
			TextView college = (TextView) convertView.findViewById(R.id.college);
			college.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec_icon_college, 0, 0, 0);
			
			if(TextUtils.isEmpty(rec.college)){
				college.setVisibility(View.INVISIBLE);
			} else {
				college.setVisibility(View.VISIBLE);			
				college.setText(rec.college);
			}
			TextView city = (TextView) convertView.findViewById(R.id.city);			
			if(TextUtils.isEmpty(rec.live)){
				city.setVisibility(View.INVISIBLE);
			} else {				
				city.setVisibility(View.VISIBLE);	
				String text = split(rec.live);
				city.setText(text);
			}								
		} else {
			TextView hint = null;
			// Only a recycled TextView can be reused as a hint; an inflated recommendation row is
			// replaced with a new one.
			if(convertView == null || !(convertView instanceof TextView)){
				hint = new TextView(parent.getContext());
				hint.setBackgroundResource(R.drawable.recommend_child_item);
				hint.setGravity(Gravity.CENTER);
				// AbsListView.LayoutParams, because the hint becomes a row of the list, with a
				// fixed height of 96dp converted to pixels.
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, Tools.dip2px(parent.getContext(), 96));
				hint.setLayoutParams(param);
				hint.setTextSize(15);
				hint.setTextColor(0xffa9a9a9);
				convertView = hint;					
			} else {
				hint = (TextView)convertView;
			}
			hint.setText(group.emptyHint);
	
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {		
		return true;
	}
	
	/**
	 * Returns the second token when s splits on spaces into more than one part, otherwise s
	 * itself. For example, "X Y Z" gives "Y" and "X" gives "X". If an exception is thrown, it is
	 * logged and the result stays "".
	 */
	private String split(String s){
		String ret = "";
		try {
			String[] sa = s.split(" ");
			if(sa.length > 1){
				ret += sa[1];
			} else {
				ret += s;
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return ret;
	}
}
