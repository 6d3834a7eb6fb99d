/*
 * Fills the content area with a VisitorGuideFragment on every creation, including when the
 * activity is recreated from saved state.
 */
package com.midalia.blquan.view;

import android.os.Bundle;

import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.fragment.VisitorGuideFragment;

public class VerifyEmail extends BaseActivity {

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new VisitorGuideFragment()).commit();
	}

}
