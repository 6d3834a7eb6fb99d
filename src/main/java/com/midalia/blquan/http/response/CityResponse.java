/*
 * Extends HttpParseResult with an integer state and a list of City entries.
 */
package com.midalia.blquan.http.response;

import com.midalia.blquan.http.HttpParseResult;
import com.midalia.blquan.model.City;

import java.util.ArrayList;

public class CityResponse extends HttpParseResult {

    public int state;
    public ArrayList<City> list;
}
