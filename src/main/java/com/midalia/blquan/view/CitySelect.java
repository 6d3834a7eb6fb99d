/*
 * Shows a grid of city names fetched with CityRequest and returns the tapped city to the caller.
 * The caller's current city arrives as the char-sequence extra "city" and is only displayed as
 * text. The result carries the chosen City object, serialized with Gson, under the same "city" key
 * with RESULT_OK.
 */
package com.midalia.blquan.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.http.HttpListener;
import com.midalia.blquan.http.request.CityRequest;
import com.midalia.blquan.http.response.CityResponse;
import com.midalia.blquan.model.City;
import com.midalia.blquan.util.Tools;

import java.util.ArrayList;

/**
 * 选择活动城市：返回所选城市的JSON（extra "city"）
 */
public class CitySelect extends BaseActivity {

    /**
     * Replaced by the response list on success. Grid positions index into this list, so it and the
     * adapter must keep the same order.
     */
    private ArrayList<City> cities = new ArrayList<City>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);
        Tools.setTitleBar(this, findViewById(R.id.title_bar), R.drawable.common_icon_back, "选择城市", 0);
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        CharSequence current = getIntent().getCharSequenceExtra("city");
        ((TextView) findViewById(R.id.default_city)).setText(current);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        GridView grid = (GridView) findViewById(R.id.city_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // position indexes cities because each name was added to the adapter in list
                // order. The receiver gets the whole City as JSON, not just the displayed name.
                data.putExtra("city", new Gson().toJson(cities.get(position)));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        new CityRequest().send(new HttpListener() {
            @Override
            public void onSuccess(Object response) {
                CityResponse cityResponse = (CityResponse) response;
                // A null response or null list leaves the grid empty and shows no message; only
                // onFail reports an error to the user.
                if (cityResponse != null && cityResponse.list != null) {
                    cities = cityResponse.list;
                    for (City city : cities) {
                        adapter.add(city.name);
                    }
                }
            }

            @Override
            public void onFail(VolleyError error) {
                Tools.showMessage(CitySelect.this, "城市列表加载失败");
            }
        });
    }
}
