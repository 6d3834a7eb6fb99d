/*
 * Shows the about screen: a title bar whose back button closes the activity, and a line with the
 * app name from resources, a space, and the version name from Tools.
 */
package com.midalia.blquan.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.util.Tools;

/**
 * 关于我们
 */
public class AboutUs extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);
        Tools.setTitleBar(this, findViewById(R.id.title_bar), R.drawable.common_icon_back, "关于我们", 0);
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView version = (TextView) findViewById(R.id.version);
        version.setText(getString(R.string.app_name) + " " + Tools.getVersionName());
    }
}
