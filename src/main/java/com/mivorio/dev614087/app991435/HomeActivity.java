/*
 * onCreate reads the package's declared activities and skips this one. It fills pageClasses and
 * the shown labels in the same order. onItemClick uses the tapped position to start the matching
 * class.
 */
package com.mivorio.dev614087.app991435;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the app's other activities (the pages) by their labels and opens the one
 * tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Parallel to the adapter's labels, so a list position indexes both.
	 */
	private final List<String> pageClasses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_main);
		setSupportActionBar(findViewById(R.id.toolbar));

		List<CharSequence> labels = new ArrayList<CharSequence>();
		PackageManager pm = getPackageManager();
		try {
			for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				// The launcher itself is left out of the list.
				if (!info.name.equals(getClass().getName())) {
					pageClasses.add(info.name);
					labels.add(info.loadLabel(pm));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		ListView list = findViewById(R.id.pages);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, pageClasses.get(position)));
	}
}
