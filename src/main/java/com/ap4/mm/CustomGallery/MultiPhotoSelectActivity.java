/*
 * Lets the user tick several images from the device's media store and returns them as LocalFile
 * objects. Paths are read once in onCreate into paths, and checked is a parallel array of the same
 * length. The grid adapter, the tap handler and the select button all index both arrays by grid
 * position.
 */
package com.ap4.mm.CustomGallery;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.ap4.mm.R;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of the device's images where several can be ticked. The button returns RESULT_OK with the
 * ticked ones as "files", an ArrayList of LocalFile.
 */
public class MultiPhotoSelectActivity extends BaseActivity {

		/**
		 * File system paths from the DATA column, newest first as the query orders them.
		 */
		private ArrayList<String> paths = new ArrayList<String>();
		/**
		 * checked[i] is the tick state of paths.get(i); it is sized only after all paths are read,
		 * so the two lengths match.
		 */
		private boolean[] checked;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.multi_photo_select);
				setTitle(getIntent().getStringExtra("title"));

				if (!imageLoader.isInited())
						imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

				// Newest images first.
				Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
				if (cursor != null) {
						while (cursor.moveToNext()) {
								// Index 0 is the DATA column, the only column in the projection.
								paths.add(cursor.getString(0));
						}
						cursor.close();
				}
				checked = new boolean[paths.size()];

				final BaseAdapter adapter = new BaseAdapter() {
						@Override
						public int getCount() {
								return paths.size();
						}

						@Override
						public Object getItem(int position) {
								return paths.get(position);
						}

						@Override
						public long getItemId(int position) {
								return position;
						}

						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
								if (convertView == null)
										convertView = getLayoutInflater().inflate(R.layout.multi_photo_item, parent, false);
								// Views are recycled, so both the thumbnail and the tick are set
								// on every bind, not only when a view is inflated.
								imageLoader.displayImage("file://" + paths.get(position), (ImageView) convertView.findViewById(R.id.imgThumb));
								((CheckBox) convertView.findViewById(R.id.chkSelect)).setChecked(checked[position]);
								return convertView;
						}
				};

				GridView grid = (GridView) findViewById(R.id.gridGallery);
				grid.setAdapter(adapter);
				grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// The tick state lives in checked rather than in the CheckBox, so
								// the grid is redrawn to make getView show the new state.
								checked[position] = !checked[position];
								adapter.notifyDataSetChanged();
						}
				});

				findViewById(R.id.btnSelect).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								ArrayList<LocalFile> files = new ArrayList<LocalFile>();
								// Walks every path in order, so the result keeps the newest-first
								// order; with nothing ticked, an empty list is still returned with
								// RESULT_OK.
								for (int i = 0; i < paths.size(); i++) {
										if (checked[i])
												files.add(new LocalFile(new File(paths.get(i))));
								}
								Intent intent = new Intent();
								intent.putExtra("files", files);
								setResult(RESULT_OK, intent);
								finish();
						}
				});
		}
}
