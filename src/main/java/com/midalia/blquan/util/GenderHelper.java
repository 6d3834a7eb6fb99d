/*
 * Maps gender codes "1", "0" and "-1" to a label and an icon resource. Any other code, including
 * null, falls back to the male entries. selectSex shows a male/female pick dialog and writes the
 * chosen label, not a code, into a TextView.
 */
package com.midalia.blquan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.midalia.blquan.R;

import java.util.HashMap;

public class GenderHelper {

    public static final String MALE = "1";
    public static final String FEMALE = "0";

    /**
     * "-1" maps to an empty label and to resource 0, which stands for no icon. The capacities 3
     * and 2 are only starting sizes.
     */
    private static final HashMap<String, String> genderTxt = new HashMap<String, String>(3);
    private static final HashMap<String, Integer> genderRes = new HashMap<String, Integer>(2);

    static {
        genderTxt.put("-1", "");
        genderTxt.put(FEMALE, "女");
        genderTxt.put(MALE, "男");
        genderRes.put("-1", 0);
        genderRes.put(FEMALE, R.drawable.common_icon_female);
        genderRes.put(MALE, R.drawable.common_icon_male);
    }

    /**
     * HashMap.containsKey(null) is false, so null or an unknown code such as "2" returns "男".
     */
    public static String getGenderTxt(String type) {
        if (! genderTxt.containsKey(type)) {
            type = MALE;
        }
        return genderTxt.get(type);
    }

    public static int getGenderRes(String sex) {
        if (! genderRes.containsKey(sex)) {
            sex = MALE;
        }
        // The Integer is unboxed. "-1" yields 0.
        return genderRes.get(sex);
    }

    public static void selectSex(Activity activity, final TextView tv, String gender) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String[] items = {"男", "女"};
        // gender is compared with the labels "男" and "女", not with the codes. A null gender keeps
        // index 0 (男) preselected. A value matching neither label ends the loop with select equal
        // to 2, past both items.
        int select = 0;
        if(gender != null){
            for(; select<items.length; select++){
                if(gender.equals(items[select])){
                    break;
                }
            }
        }
        builder.setTitle("性别保存后，不可修改，请如实填写哦");
        builder.setSingleChoiceItems(items, select, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any tap dismisses the dialog, including the item that was already selected.
                dialog.dismiss();
                tv.setText(items[which]);
            }
        });
        builder.show();
    }

}
