/*
 * Callback that receives the clicked View and its integer position.
 */
package com.midalia.blquan.listener;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(View v, int pos);
}
