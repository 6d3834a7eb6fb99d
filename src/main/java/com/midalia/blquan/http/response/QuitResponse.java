/*
 * Extends HttpParseResult with a single integer, quitGroupID.
 */
package com.midalia.blquan.http.response;

import com.midalia.blquan.http.HttpParseResult;

public class QuitResponse extends HttpParseResult {
    public int quitGroupID;
}
