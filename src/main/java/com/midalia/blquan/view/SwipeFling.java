package com.midalia.blquan.view;

import android.os.Bundle;

import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.fragment.SwipeFlingFragment;

/**
 * Shows SwipeFlingFragment as the whole content, with no layout of its own.
 */
public class SwipeFling extends BaseActivity {

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		// A restored screen gets its fragment back with the mode it saved.
		if (saveInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SwipeFlingFragment()).commit();
		}
	}

}
