/*
 * Registers a finish receiver with the app-local broadcast manager in onCreate and unregisters it
 * in onDestroy, so every subclass screen shares that lifetime without code of its own; ACTION_DOWN
 * and ACTION_UP are shared paging constants.
 */
package com.midalia.blquan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the app's screens. Every open screen closes on the local "com.midalia.BLQ.finish"
 * broadcast that logout sends.
 */
public class BaseActivity extends FragmentActivity {

    /** 分页加载: 下拉刷新(第一页) / 上拉加载(下一页) */
    public static final String ACTION_DOWN = "down";
    public static final String ACTION_UP = "up";

    private static final String ACTION_FINISH = "com.midalia.BLQ.finish";

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate and kept until onDestroy, so a screen that is stopped in
        // the back stack still finishes when the broadcast arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH));
    }

    @Override
    protected void onDestroy() {
        // Balances the registration in onCreate; without it the manager keeps holding this
        // receiver, and through it the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
}
