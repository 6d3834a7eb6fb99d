/*
 * An activity that only hosts a BbsFragment in frame_content.
 */
package com.midalia.blquan.view;

import android.os.Bundle;

import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.fragment.BbsFragment;

/**
 * 话题页：BbsFragment从本页的intent读取 "trend_id"，显示该话题的帖子
 */
public class BBS_Trend extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbs_trend_list);
        // The fragment is added only on first creation. After recreation, the fragment manager
        // restores the existing one instead.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, new BbsFragment()).commit();
        }
    }
}
