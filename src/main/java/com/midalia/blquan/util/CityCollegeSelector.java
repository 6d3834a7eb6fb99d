/*
 * Shows a two-step pick dialog over a map of group names to lists, for example provinces to cities
 * or to colleges. The first dialog lists a leading "未选择" entry followed by the map's keys.
 * Choosing a real key dismisses it and opens a second dialog over that key's list. A real choice
 * there is written into the TextView, and for cities the province name may be prefixed.
 */
package com.midalia.blquan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;

public class CityCollegeSelector {

    /** 未选择 */
    private static final String NO_SELECT = "未选择";

    /*
     * 选择城市、学校
     */
    public static void selectFromMap(final Activity activity, final TextView textView,
            final Map<String, LinkedList<String>> map, final boolean isCity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The LinkedHashSet keeps the map's key iteration order and keeps NO_SELECT first. If the
        // map also has a "未选择" key, the set holds it only once.
        final LinkedHashSet<String> set = new LinkedHashSet<String>();
        set.add(NO_SELECT);
        set.addAll(map.keySet());
        final String[] items = new String[set.size()];
        set.toArray(items);
        builder.setTitle("选择省份");
        // Item 0, NO_SELECT, is preselected. Tapping it does nothing and leaves the dialog open,
        // so only a real key moves on to the second step.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String key = items[which];
                if (!key.equals(NO_SELECT)) {
                    select(activity, textView, map, key, isCity);
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Second-level dialog over map.get(key). With isCity true it picks a city and writes "key city";
     * with isCity false it writes the college name alone.
     */
    private static void select(final Activity activity, final TextView textView,
            final Map<String, LinkedList<String>> map, final String key, final boolean isCity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final LinkedList<String> list = new LinkedList<String>();
        list.add(NO_SELECT);
        // The key came from keySet, but if the map holds null for it, addAll throws a
        // NullPointerException.
        list.addAll(map.get(key));
        final String[] items = new String[list.size()];
        list.toArray(items);
        builder.setTitle(isCity ? "选择城市" : "选择学校");
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s = items[which];
                if (! s.equals(NO_SELECT)) {
                    if (isCity) {
                        // For a city that carries the same name as its province, such as key "北京"
                        // and city "北京", only one name is written, so the text isn't "北京 北京".
                        if (key.equals(s)) {
                            textView.setText(s);
                        } else {
                            textView.setText(key + " " + s);
                        }
                    } else {
                        textView.setText(s);
                    }
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

}
