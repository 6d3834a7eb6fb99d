/*
 * Hosts a BrowserFragment that receives this activity's Intent extras, the "url" among them, under
 * a back-only title bar whose text is replaced by each page title the fragment reports.
 */
package com.midalia.blquan.browser;

import android.os.Bundle;
import android.view.View;

import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.util.Tools;

/**
 * 网页浏览：打开extra "url"
 */
public class Browser extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        Tools.setTitleBar(this, findViewById(R.id.title_bar), R.drawable.common_icon_back, "", 0);
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // On recreation the fragment manager restores the existing fragment, so a new one is only
        // created on first start.
        if (savedInstanceState == null) {
            BrowserFragment fragment = new BrowserFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, fragment).commit();
        }
    }

    /**
     * 网页标题显示在标题栏
     */
    void setPageTitle(String title) {
        Tools.setTitleBar(this, findViewById(R.id.title_bar), R.drawable.common_icon_back, title, 0);
    }
}
