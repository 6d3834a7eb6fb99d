// Stand-in for the servers' dictionaries of provinces and cities, colleges, industries and jobs:
// the app sends ids (the ids of its data files, src/main/assets/*.xml, read here too) and shows the
// names the servers answer with.
package com.midalia.blquan.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Names {

    private static final Pattern ENTRY = Pattern.compile("<(key|string) id=\"([^\"]*)\">([^<]*)<");
    private static final Map<String, String> PROVINCES = new HashMap<String, String>(), CITIES = new HashMap<String, String>(),
            COLLEGES = new HashMap<String, String>(), INDUSTRIES = new HashMap<String, String>(),
            JOBS = new HashMap<String, String>();

    static {
        read("city.xml", PROVINCES, CITIES);
        read("college.xml", null, COLLEGES);
        read("industry.xml", INDUSTRIES, JOBS);
    }

    private Names() {
    }

    private static void read(String file, Map<String, String> keys, Map<String, String> strings) {
        try {
            String xml = new String(Files.readAllBytes(Paths.get("src/main/assets", file)), StandardCharsets.UTF_8);
            Matcher m = ENTRY.matcher(xml);
            while (m.find()) {
                (m.group(1).equals("key") ? keys : strings).put(m.group(2), m.group(3).trim());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String name(Map<String, String> names, String id) {
        String n = names.get(id.trim());
        return n == null ? "" : n;
    }

    /** "pid,cid" as "province city", or the city alone when it has the province's name. */
    static String place(String pidCid) {
        String[] ids = (pidCid + ",").split(",");
        String p = name(PROVINCES, ids[0]), c = name(CITIES, ids[1]);
        return p.equals(c) || c.isEmpty() ? p : p.isEmpty() ? c : p + " " + c;
    }

    static String college(String id) {
        return name(COLLEGES, id);
    }

    static String industry(String id) {
        return name(INDUSTRIES, id);
    }

    static String job(String id) {
        return name(JOBS, id);
    }
}
