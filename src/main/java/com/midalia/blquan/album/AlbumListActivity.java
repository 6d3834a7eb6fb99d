/*
 * Loads every image row from the device media store into photos, newest first, shows them in a
 * grid and lets the user toggle up to limit of them into selected. Tapping "完成" publishes selected
 * through DataBus and finishes with RESULT_OK, carrying a content uri for the first photo picked
 * when there is one. The back button finishes without setting a result, so the caller gets the
 * default cancelled result. The grid adapter and the click listener share both lists, and each tap
 * redraws the grid so the check marks follow selected.
 */
package com.midalia.blquan.album;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.midalia.blquan.BaseActivity;
import com.midalia.blquan.R;
import com.midalia.blquan.util.DataBus;
import com.midalia.blquan.util.ImageloaderHelper;
import com.midalia.blquan.util.Tools;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 相册选图：从手机图片中最多选 "limit" 张，结果以DataBus "photos_return" 返回，第一张的uri也作为结果Intent的data返回
 */
public class AlbumListActivity extends BaseActivity {

    /**
     * 选中的一张图片，data为文件路径
     */
    public static class Photo {
        public String data;
        long id;
    }

    private final ArrayList<Photo> photos = new ArrayList<Photo>();
    /**
     * Kept in the order photos were picked, so getFirst is the earliest pick still selected;
     * contains and remove compare Photo objects by identity, since Photo does not override equals.
     */
    private final LinkedList<Photo> selected = new LinkedList<Photo>();
    private int limit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_list);
        // Defaults to one photo when the caller passes no "limit".
        limit = getIntent().getIntExtra("limit", 1);
        View titleBar = findViewById(R.id.title_bar);
        Tools.setTitleBar(this, titleBar, R.drawable.common_icon_back, "相册", 0, "", "完成");
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.title_bar_operate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataBus.put("photos_return", selected);
                // With nothing selected the result Intent is null; otherwise its data is the
                // media-store uri built from the first pick's row id, for example id 42 gives
                // EXTERNAL_CONTENT_URI followed by "/42".
                setResult(RESULT_OK, selected.isEmpty() ? null : new Intent().setData(
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selected.getFirst().id)));
                finish();
            }
        });

        // Column 0 is _ID and column 1 is DATA, matching the getLong(0) and getString(1) reads
        // below; a null cursor leaves the grid empty.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Photo photo = new Photo();
                photo.id = cursor.getLong(0);
                photo.data = cursor.getString(1);
                photos.add(photo);
            }
            cursor.close();
        }

        GridView grid = (GridView) findViewById(R.id.grid);
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public Photo getItem(int position) {
                return photos.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.adapter_album, parent, false);
                }
                Photo photo = getItem(position);
                ImageloaderHelper.setImage((ImageView) convertView.findViewById(R.id.img), "file://" + photo.data);
                // Recycled cells are set again on every bind, so the check mark only shows for
                // photos currently in selected.
                convertView.findViewById(R.id.image_check).setVisibility(selected.contains(photo) ? View.VISIBLE : View.GONE);
                return convertView;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Photo photo = photos.get(position);
                if (selected.contains(photo)) {
                    selected.remove(photo);
                } else if (selected.size() < limit) {
                    selected.add(photo);
                } else {
                    Tools.showMessage(AlbumListActivity.this, "最多只能选择" + limit + "张图片");
                }
                adapter.notifyDataSetChanged();
            }
        });
    }
}
