/*
 * Extends HttpParseResult with one public list of Cat entries.
 */
package com.midalia.blquan.http.response;

import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.model.Cat;

import java.util.ArrayList;

public class ActCatResponse extends HttpParseResult {
    public ArrayList<Cat> list;
}
