/*
 * Lets the user pick one label from a flowing group of checkboxes and returns it to the caller.
 * With no "industry" extra it lists XmlDataParser.industryList under the title 行业; with one, it
 * lists that industry's jobs from GetIdHelper under 职位. A box whose text equals the "old_value"
 * extra starts checked and becomes the current label. Clicks move the selection, and the back
 * button returns the current box's text as the "kv" result with RESULT_OK, or finishes with no
 * result if nothing was chosen.
 */
package com.midalia.blquan.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.util.GetIdHelper;
import com.midalia.blquan.util.XmlDataParser;
import com.midalia.blquan.widget.PredicateLayout;

import java.util.LinkedList;

/**
 * 标签选择界面
 */
public class LabelSelect extends BaseActivity implements View.OnClickListener {

    public static final int REQUEST_INDUSTRY = 1000;
    public static final int REQUEST_JOB = 1002;

    /**
     * The box whose text is returned on back; it is null until a box is preselected or clicked.
     */
    private CheckBox currentLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null industry selects industry mode; the null check avoids calling toString on a
        // missing extra.
        String industry = getIntent().getCharSequenceExtra("industry") == null ? null : getIntent().getCharSequenceExtra("industry").toString();
        String oldValue = getIntent().getStringExtra("old_value");
        setContentView(R.layout.activity_label);
        findViewById(R.id.back).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title);
        PredicateLayout labelGroup = (PredicateLayout) findViewById(R.id.label_group);
        labelGroup.setSpacing(8, 10);
        LinkedList<String> strings = XmlDataParser.industryList;

        String[] labels;
        if(industry==null) {
            title.setText("行业");
            labels = new String[strings.size()];
            strings.toArray(labels);//将list转化为数组
        }else {
            title.setText("职位");
            labels = GetIdHelper.getAllJob(industry);
        }

        for (int i = 0; i < labels.length; i++) {
            CheckBox labelBox = (CheckBox) getLayoutInflater().inflate(R.layout.view_label, labelGroup, false);
            String label = labels[i];
            // The tag lets onClick's default branch tell label boxes from other clicked views;
            // views without a tag are ignored there.
            labelBox.setTag(label);
            labelBox.setText(label);
            labelBox.setOnClickListener(this);
            labelGroup.addView(labelBox);
            if(label.equals(oldValue)){//选中原来的数据
                labelBox.setChecked(true);
                currentLabel = labelBox;
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                // If nothing was ever selected, the screen closes without calling setResult.
                if(currentLabel!=null) {//返回当前选中的数据
                    Intent intent = new Intent();
                    // getText returns a CharSequence, so the caller receives "kv" as a
                    // CharSequence extra.
                    intent.putExtra("kv", currentLabel.getText());
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
                break;
            default:
                if(v.getTag()!=null) {
                    // The click has already flipped the clicked box on, so toggling the previous
                    // box turns it off: clicking B while A is selected leaves only B checked.
                    // Clicking the selected box again unchecks it through its own click, and this
                    // toggle checks it again, so it stays selected.
                    if (currentLabel != null) currentLabel.toggle();
                    currentLabel = (CheckBox) v;
                }
                break;
        }

    }
}
