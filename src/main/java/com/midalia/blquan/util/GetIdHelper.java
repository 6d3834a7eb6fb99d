/*
 * Stores name-to-id strings in separate private SharedPreferences files, one per kind: provinces,
 * cities, colleges, industries and interests. Jobs get one file per industry id. All files are
 * reached through the XmppApplication instance. Each put writes only when the key is absent, so
 * the first id stored for a name is kept. Each get returns "" for a name never stored, and
 * getAllJob lists the job names saved under one industry.
 */
package com.midalia.blquan.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.midalia.blquan.xmpp.XmppApplication;

import java.util.Map;
import java.util.Set;

public class GetIdHelper {
    
    /**
     * These strings are file names on disk, so renaming them leaves data stored under the old
     * names unread. The job files add the industry id as a suffix to INDUSTRIES; for example, id
     * "7" gives "midalia_industries7".
     */
    private static final String PROVINCES = "midalia_provinces";
    private static final String CITIES = "midalia_citys";
    private static final String COLLEGES = "midalia_colleges";
    private static final String INDUSTRIES = "midalia_industries";
    private static final String INTERESTS = "midalia_Interests";
    
    public static void putProvince(String key,String value){
        SharedPreferences sp = XmppApplication.getInstance().getSharedPreferences(PROVINCES, Context.MODE_PRIVATE);
        // First write wins. putProvince("A", "1") followed by putProvince("A", "2") keeps "1".
        boolean contain = sp.contains(key);
        if(!contain){
            // commit writes to disk synchronously on the calling thread before returning.
            sp.edit().putString(key, value).commit();
        }
    }
    
    public static String getProvinceId(String key){
        SharedPreferences sp = XmppApplication.getInstance().getSharedPreferences(PROVINCES, Context.MODE_PRIVATE);
        // Returns "" for an unknown name, and the same "" for a name whose stored id is itself "".
        return sp.getString(key, "");
    }
    
    public static void putCity(String key,String value){
        SharedPreferences sp = XmppApplication.getInstance().getSharedPreferences(CITIES, Context.MODE_PRIVATE);
        boolean contain = sp.contains(key);
        if(!contain){
            sp.edit().putString(key, value).commit();
        }
    }
    
    public static String getCityId(String key){
        SharedPreferences sp = XmppApplication.getInstance().getSharedPreferences(CITIES, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }
    
    public static void putCollege(String key,String value){
        SharedPreferences sp = XmppApplication.getInstance().getSharedPreferences(COLLEGES, Context.MODE_PRIVATE);
        boolean contain = sp.contains(key);
        if(!contain){
            sp.edit().putString(key, value).commit();
        }
    }
    
    public static String getCollegeId(String key){
        SharedPreferences sp = XmppApplication.getInstance().getSharedPreferences(COLLEGES, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }
    
    public static void putIndustry(String key,String value){
        SharedPreferences sp = XmppApplication.getInstance().getSharedPreferences(INDUSTRIES, Context.MODE_PRIVATE);
        boolean contain = sp.contains(key);
        if(!contain){
            sp.edit().putString(key, value).commit();
        }
    }
    
    public static String getIndustryId(String key){
        SharedPreferences sp = XmppApplication.getInstance().getSharedPreferences(INDUSTRIES, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }
    
    public static void putInterest(String key,String value){
        SharedPreferences sp = XmppApplication.getInstance().getSharedPreferences(INTERESTS, Context.MODE_PRIVATE);
        boolean contain = sp.contains(key);
        if(!contain){
            sp.edit().putString(key, value).commit();
        }
    }
    
    public static String getInterestId(String key){
        SharedPreferences sp = XmppApplication.getInstance().getSharedPreferences(INTERESTS, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }
    
    public static void putJob(String id,String key,String value){
        // Each industry id gets its own file, so the same job name can carry different ids under
        // different industries.
        SharedPreferences sp = XmppApplication.getInstance().getSharedPreferences(INDUSTRIES+id, Context.MODE_PRIVATE);
        boolean contain = sp.contains(key);
        if(!contain){
            sp.edit().putString(key, value).commit();
        }
    }
    
    public static String getJobId(String id,String key){
        SharedPreferences sp = XmppApplication.getInstance().getSharedPreferences(INDUSTRIES+id, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }
    
    /**
     * Returns the stored keys (the job names), not their ids. An industry with nothing stored
     * gives an empty array, and the order isn't guaranteed to match insertion order.
     */
    public static String[] getAllJob(String id){
        SharedPreferences sp = XmppApplication.getInstance().getSharedPreferences(INDUSTRIES+id, Context.MODE_PRIVATE);
        Map<String, ?> map = sp.getAll();
        Set<String> set = map.keySet();
        String[] values = new String[set.size()];
        set.toArray(values);
        return values;
    }
}
