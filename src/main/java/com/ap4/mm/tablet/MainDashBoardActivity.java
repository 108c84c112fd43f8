package com.ap4.mm.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ap4.mm.ProgressActivity;
import com.ap4.mm.R;

/**
 * Tablet home: the project list in the center pane and forms such as a new project in the right
 * pane. Opened with "openProgress", it also shows the progress screen on top.
 */
public class MainDashBoardActivity extends AppCompatActivity implements ListProjects.OnArticleSelectedListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tablet_dashboard);
		setTitle(getString(R.string.project));

		// ListProjects is retained, so after a configuration change the existing one stays.
		if (savedInstanceState == null) {
			ListProjects listProjects = new ListProjects();
			getSupportFragmentManager().beginTransaction().add(R.id.frag_center, listProjects).commitNow();
			listProjects.initializeProjects();
		}
		if (getIntent().getBooleanExtra("openProgress", false))
			startActivity(new Intent(this, ProgressActivity.class));
	}

	/**
	 * ListProjects has already made the chosen project the current one.
	 */
	@Override
	public void onArticleSelected(int colorDate) {
		Intent myIntent = new Intent(this, ProjectDashBoard.class);
		myIntent.putExtra("colorDate", colorDate);
		startActivity(myIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options2, menu);
		menu.findItem(R.id.option_project).setVisible(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.option_project) {
			findViewById(R.id.frag_right).setVisibility(View.VISIBLE);
			getSupportFragmentManager().beginTransaction().replace(R.id.frag_right, new FragmentCreateProject()).commit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Closes the right pane first, if it holds a form.
	 */
	@Override
	public void onBackPressed() {
		Fragment right = getSupportFragmentManager().findFragmentById(R.id.frag_right);
		if (right != null) {
			getSupportFragmentManager().beginTransaction().remove(right).commit();
			findViewById(R.id.frag_right).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
}
