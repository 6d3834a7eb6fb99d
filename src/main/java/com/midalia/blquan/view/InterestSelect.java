/*
 * Lets the user pick up to five interests from a grid of every interest provided by
 * InterestHelper, starting from the list passed in the "ints" extra. Each tap on a check view adds
 * or removes that interest in checkedRes. The back button returns the list as RESULT_OK if it is
 * non-empty, while system back asks first whether to save when anything changed. While drawing,
 * the adapter checks an item when an entry with the same id is in checkedRes and swaps that entry
 * for the grid's own instance, so a later remove() can match it.
 */
package com.midalia.blquan.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.listener.OnItemClickListener;
import com.midalia.blquan.util.InterestHelper;
import com.midalia.blquan.util.Tools;

import java.util.ArrayList;
import java.util.LinkedList;

public class InterestSelect extends BaseActivity  implements OnItemClickListener, View.OnClickListener {
	public static final int REQUEST_INTEREST = 9002;
	private LinkedList<InterestHelper.Interest> interests;
	/**
	 * Comes from the caller's "ints" extra; every method here dereferences it, so the caller must
	 * supply it.
	 */
	private ArrayList<InterestHelper.Interest> checkedRes;
	/**
	 * Set by any item tap, even one rejected at the five-item limit.
	 */
	private boolean isChanged;
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		InterestHelper helper = new InterestHelper();
		interests = helper.get(getApplicationContext());
		checkedRes = (ArrayList<InterestHelper.Interest>) getIntent().getSerializableExtra("ints");
		setContentView(R.layout.activity_inserest);
		
		GridView grid = (GridView) findViewById(R.id.recycler_grid);
		InnerAdapter adapter = new InnerAdapter(this, interests);
		adapter.setOnItemClickListener(this);
		grid.setAdapter(adapter);
		findViewById(R.id.back).setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		if (isChanged) {
			prompt();
		} else {
			super.onBackPressed();
		}
	}
	
	private void prompt () {
		new AlertDialog.Builder(this).setMessage("选择变化啦，要保存么？").setNegativeButton("不用", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setPositiveButton("当然", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty selection sets no result, so the caller receives the default
				// RESULT_CANCELED.
				if (!checkedRes.isEmpty()) {
					Intent data = new Intent();
					data.putExtra("ints", checkedRes);
					setResult(Activity.RESULT_OK, data);
				}
				finish();
			}
		}).show();
	}

	@Override
	public void onItemClick(View view, int position) {
		// The tap comes from the check view itself, so isChecked gives the state after the tap.
		Checkable check = (Checkable)view.findViewById(R.id.interest_check);
		InterestHelper.Interest interest = interests.get(position);
		if (check.isChecked()) {
			// With five already chosen, a sixth tap is undone with toggle() and a message shown
			// instead.
			if (checkedRes.size() < 5) {
				checkedRes.add(interest);
			} else {
				check.toggle();
				Tools.showMessage(getApplicationContext(), "您的兴趣太广泛，请选择最感兴趣的5项");
			}
		} else {
			// Removal matches the grid's instance, which setCheckable swapped into the list when
			// the item was drawn.
			checkedRes.remove(interest);
		}
		isChanged = true;
	}
	
	/**
	 * On an id match, the grid's instance is inserted ahead of the old entry and the old entry is
	 * removed; returning straight away keeps the changed list from being iterated again.
	 */
	private boolean setCheckable(InterestHelper.Interest target) {
		for (InterestHelper.Interest interest : checkedRes) {
			if (interest.id.equals(target.id)) {
				int index = checkedRes.indexOf(interest);
				checkedRes.add(index, target);
				checkedRes.remove(interest);
				return true;
			}
	    }
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Saves the same way as the dialog's positive button.
			if (!checkedRes.isEmpty()) {
				Intent data = new Intent();
				data.putExtra("ints", checkedRes);
				setResult(Activity.RESULT_OK, data);
			}
			finish();
			break;
		}
	}
	
	/**
	 * Listens only on the check view and reports the row position stored in pos.
	 */
	private static class VH implements View.OnClickListener {
		int pos;
		OnItemClickListener listener;
		ImageView image;
		TextView name;
		Checkable checkable;
		
		public VH(int pos, View itemView, OnItemClickListener listener) {
			super();
			this.pos = pos;
			this.listener = listener;
			image = (ImageView) itemView.findViewById(R.id.interest_image);
			name = (TextView) itemView.findViewById(R.id.interest_name);
			View check = itemView.findViewById(R.id.interest_check);
			check.setOnClickListener(this);
			checkable = (Checkable) check;
		}

		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onItemClick(v, pos);
			}
		}
		
	}
	
	private class InnerAdapter extends ArrayAdapter<InterestHelper.Interest> {
		OnItemClickListener listener;

		@SuppressWarnings("unchecked")
		public InnerAdapter(Context context, LinkedList<InterestHelper.Interest> resource) {
			super(context, 0, resource);
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			this.listener = listener;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads the activity's list, the same one handed to the adapter.
			InterestHelper.Interest interest = interests.get(position);
			VH vh = null;
			// A new row is inflated and given its holder only when no recycled view is offered.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_interest_item, parent, false);
				vh = new VH(position, convertView, listener);
				convertView.setTag(vh);
			} else {
				vh = (VH) convertView.getTag();
				// recycled views must report the position they now show
				vh.pos = position;
			}
			
			vh.image.setImageResource(interest.res);
			vh.name.setText(interest.name);
			// Calling setCheckable here also aligns checkedRes with the grid's instances as rows
			// are drawn.
			vh.checkable.setChecked(setCheckable(interest));
			return convertView;
		}

	}
}
