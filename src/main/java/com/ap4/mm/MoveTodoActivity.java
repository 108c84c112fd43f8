package com.ap4.mm;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ap4.mm.model.Activity;

import java.util.ArrayList;
import java.util.List;

public class MoveTodoActivity extends AppCompatActivity implements AdapterMoveTodo.OnItemClickListener{

	private AdapterMoveTodo adapter;
	private List<Activity> m_list;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_activities);

		setTitle(getIntent().getStringExtra("title"));
		Activity act = (Activity) getIntent().getExtras().getSerializable("activity");
		
		// A copy is made so removing the current activity leaves the shared list intact;
		// List.remove finds it with equals.
		m_list = new ArrayList<Activity>(ActivitiesList.getList());
		m_list.remove(act);
		adapter = new AdapterMoveTodo(this, m_list);
		adapter.setItemClickListener(this);

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		list.setAdapter(adapter);
		
		Button btnYes = (Button) findViewById(R.id.btnYes);
		btnYes.setText(getString(R.string.move_todo));
		btnYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(adapter.getIndex()!=-1)
				{
					moveTodo();
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.select_activity), Toast.LENGTH_SHORT).show();
				}
			}

		});

		Button btnNo = (Button) findViewById(R.id.btnNo);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MoveTodoActivity.this.setResult(RESULT_CANCELED);

				finish();
			}
		});
	}

	private void moveTodo()
	{
		// With full list [A, B, C] and B passed in, m_list is [A, C]; selecting row 1 picks C,
		// which is sent back as 2.
		Intent resultIntent = new Intent();
		// The caller reads the index in the full activities list.
		resultIntent.putExtra("activitySelected", ActivitiesList.getList().indexOf(m_list.get(adapter.getIndex())));
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void onItemClick(View view, Object object) {
		// Tapping the selected row again, or a row with no tag, clears the selection; tapping any
		// other row selects it.
		if(view.getTag()!=null && ((Integer)view.getTag()).intValue()!=adapter.getIndex()) {
			adapter.setIndex((Integer) view.getTag());
		}
		else
		{
			adapter.setIndex(-1);
		}
	}
}
