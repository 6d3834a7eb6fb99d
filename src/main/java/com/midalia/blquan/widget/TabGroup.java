package com.midalia.blquan.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.midalia.blquan.R;
import com.midalia.blquan.util.RippleCreater;

/**
 * Horizontal tab bar in which each child is one tab. A tab's index is fixed when it is added.
 */
public class TabGroup extends LinearLayout {

    private OnTabSelectionChanged mSelectionChangedListener;

    private int currentTab;

    public TabGroup(Context context) {
        super(context);
    }

    public TabGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child) {
        if (child.getLayoutParams() == null) {
            // Children without params get zero width and weight 1, so all tabs share the width
            // equally.
            final LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            lp.setMargins(0, 0, 0, 0);
            child.setLayoutParams(lp);
        }

        child.setClickable(true);

        super.addView(child);

        // The index is the child's position just after appending. Inserting or removing children
        // later leaves the stored indices pointing at other tabs.
        child.setOnClickListener(new TabClickListener(getChildCount() - 1));
        RippleCreater.create(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        Log.d("tab group", "addView(View child, LayoutParams params)");
        child.setClickable(true);

        super.addView(child, params);

        child.setOnClickListener(new TabClickListener(getChildCount() - 1));
        RippleCreater.create(child);
    }

    private class TabClickListener implements OnClickListener {

        private final int mTabIndex;

        private TabClickListener(int tabIndex) {
            this.mTabIndex = tabIndex;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Tabs other than bbs and find require a passed registration check. On failure the
            // selection stays unchanged. The context cast needs tabs inflated with an Activity
            // context.
            if (id != R.id.tab_bbs && id != R.id.tab_find) {
                boolean can = RegistVerifyManager.getInstance().checkStatus((Activity) v.getContext());
                if (!can) {
                    return;
                }
            }

            // The previous tab is cleared before the new one is set. Clicking the current tab
            // unchecks and rechecks it, and the listener still fires.
            View tab = getChildAt(currentTab);
            if (tab instanceof Checkable) {
                ((Checkable) tab).setChecked(false);
            } else {
                setCheckState(tab, false);
            }

            currentTab = mTabIndex;
            if (v instanceof Checkable) {
                ((Checkable) v).setChecked(true);
            } else {
                setCheckState(v, true);
            }
            if (mSelectionChangedListener != null) {
                // The listener receives the view id, not the tab index.
                mSelectionChangedListener.onTabSelectionChanged(id);
            }
        }

    }

    public void setTabSelectionListener(OnTabSelectionChanged listener) {
        mSelectionChangedListener = listener;
    }

    public void setCurrentTab(int tab) {
        // An index at or beyond the child count is ignored. Programmatic selection skips both the
        // registration check and the listener.
        if (tab < getChildCount()) {
            int currentTab = this.currentTab;
            View view = getChildAt(currentTab);
            if (view instanceof Checkable) {
                ((Checkable) view).setChecked(false);
            } else {
                setCheckState(view, false);
            }
            this.currentTab = tab;
            view = getChildAt(tab);
            if (view instanceof Checkable) {
                ((Checkable) view).setChecked(true);
            } else {
                setCheckState(view, true);
            }
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * 递归给所有子布局设置选中状态
     *
     * @param v
     * @param isChecked
     */
    public void setCheckState(View v, boolean isChecked) {
        // Recursion stops at the first Checkable on each branch. Plain leaf views are ignored.
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View view = group.getChildAt(i);
                if (view instanceof Checkable) {
                    ((Checkable) view).setChecked(isChecked);
                } else {
                    setCheckState(view, isChecked);
                }
            }
        }
    }

    public interface OnTabSelectionChanged {

        public void onTabSelectionChanged(int id);
    }

}
