/*
 * Holds the fields of a report request whose interface path is /report/add. uid is taken from
 * Tools.getUserUid when the request object is created.
 */
package com.midalia.blquan.http.request;

import com.midalia.blquan.http.HttpCommonRequest;
import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.util.Tools;

/**
 * 举报请求：type为被举报对象的类别(user、bbs、comment)，id为其uid、bbs_id或comment_id
 */
public class ReportRequest extends HttpCommonRequest<HttpParseResult> {

    public String uid = Tools.getUserUid();

    public String type;

    public String id;

    public String reason;

    @Override
    protected String getInterface() {
        return "/report/add";
    }
}
