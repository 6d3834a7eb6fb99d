/*
 * Extends HttpParseResult with an extra string and a list of Act entries.
 */
package com.midalia.blquan.http.response;

import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.model.Act;

import java.util.ArrayList;

public class ActstResponse extends HttpParseResult {
    public String extra;
    public ArrayList<Act> list;
}
