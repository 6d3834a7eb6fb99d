/*
 * Extends HttpParseResult with an extra string and a list of Trend entries.
 */
package com.midalia.blquan.http.response;

import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.model.bbs.Trend;

import java.util.ArrayList;

public class TrendListResponse extends HttpParseResult {
    public String extra;
    public ArrayList<Trend> list;
}
