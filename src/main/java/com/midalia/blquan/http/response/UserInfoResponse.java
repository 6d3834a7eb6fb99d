/*
 * Extends HttpParseResult with a single PersonUser field.
 */
package com.midalia.blquan.http.response;

import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.model.PersonUser;

public class UserInfoResponse extends HttpParseResult {

    public PersonUser user;
}
