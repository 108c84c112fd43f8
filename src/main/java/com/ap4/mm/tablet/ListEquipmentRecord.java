/*
 * Loads the equipment record list on a worker thread and hands the result to a main-thread
 * Handler, which shows an error toast when the fetch failed and fills the list otherwise. The
 * Handler does nothing if the view is gone by then. Each list row is tagged with its position,
 * which onItemClick uses to pick the raw record and open it in the right pane.
 */
package com.ap4.mm.tablet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ap4.dal.DAL;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.AdapterProjectsList;
import com.ap4.mm.R;
import com.ap4.mm.elergone.EquipmentRecordList;
import com.ap4.mm.model.Project;

import java.util.ArrayList;

/**
 * The equipment records on the tablet home, as the phone's EquipmentRecordList lists them: a row
 * opens the record in the right pane, and the home's add action makes a new one. Running
 * onActivityCreated again (as FragmentCreateEquipmentRecord does) reloads the list.
 */
public class ListEquipmentRecord extends Fragment implements AdapterProjectsList.OnItemClickListener {

	/**
	 * Raw rows from the server, written by the worker thread and read by fillGUI and onItemClick;
	 * null after a failed fetch.
	 */
	private ArrayList<ArrayList<String>> listEquip;
	private AdapterProjectsList listAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview_projects, container, false);
		// The shared list layout is reused without its toolbar, add button or pull-to-refresh.
		view.findViewById(R.id.toolbar_c).setVisibility(View.GONE);
		view.findViewById(R.id.fab).setVisibility(View.GONE);
		view.findViewById(R.id.Projects_Swipe).setEnabled(false);
		RecyclerView list = (RecyclerView) view.findViewById(android.R.id.list);
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		listAdapter = new AdapterProjectsList(getActivity(), new ArrayList<Project>());
		listAdapter.setOnItemClickListener(this);
		list.setAdapter(listAdapter);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.equipment_record);
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// The reply can arrive after the view is destroyed; the list is then left
				// untouched.
				if (getView() == null)
					return;
				if (listEquip == null)
					Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
				else
					fillGUI();
			}
		};
		// Taken on the main thread, before the worker thread starts.
		final android.content.Context context = getActivity().getApplicationContext();
		new Thread() {
			public void run() {
				listEquip = DAL.makeDoGetArrayOfArray(context, "maintenance/equiprecord/list/" + AP4Mobile.getInstance().getUserInfo().getToken());
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * A record's row: 0 record id, 1 project id, 2 name, 4 status, 5 date, 7 template id.
	 */
	private void fillGUI() {
		ArrayList<Project> rows = EquipmentRecordList.rows(listEquip);
		TextView noData = (TextView) getView().findViewById(R.id.no_data_list);
		// An empty list shows the empty-list text; otherwise that text is cleared.
		noData.setText(rows.isEmpty() ? getString(R.string.equipment_record_empty) : "");
		listAdapter.setProjects(rows);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only retitles an item that must already be in the activity's menu, since this fragment
		// inflates none.
		menu.findItem(R.id.option_project).setTitle(R.string.new_equipemnt_record);
	}

	@Override
	public void onItemClick(View view) {
		// The row's tag is its position in listEquip.
		ArrayList<String> row = listEquip.get((Integer) view.getTag());
		((MainDashBoardActivity) getActivity()).open(R.id.frag_right, FragmentEquipmentRecord.newInstance(row.get(0), row.get(1), row.get(2), row.get(7)));
	}
}
