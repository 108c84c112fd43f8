/*
 * Lists maintenance reports, either open or completed, and reports a tapped row to the hosting
 * activity, which must implement OnArticleSelectedListener. loadInfo or getReportsConcluded
 * fetches the list on a worker thread and posts message 1 on success or 0 on failure to a Handler.
 * That Handler fills or empties the list and closes the loading dialog. showingOpen decides both
 * the display order and how a tapped row maps back to listMain. The static viewSelected keeps the
 * last tapped row so unSelectItem can reset its look.
 */
package com.ap4.mm.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ap4.dal.DAL;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.AdapterProjectsList;
import com.ap4.mm.LoadingDialog;
import com.ap4.mm.R;
import com.ap4.mm.model.Project;

import java.util.ArrayList;

public class ListMaintenanceReport extends Fragment {

	/**
	 * The hosting activity, set in onAttach; taps are passed to it.
	 */
	OnArticleSelectedListener mListener;
	View view;
	Context context;
	private RecyclerView m_RecyclerView;
	ArrayList<ArrayList<String>> listMain;
	Handler handler;
	LoadingDialog dialog;
	/**
	 * True for open reports, false for completed ones, which are shown newest-last reversed.
	 */
	boolean showingOpen;

	private AdapterProjectsList listAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getActivity().getApplicationContext();
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.listview, container, false);

		m_RecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
		m_RecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		// Starts empty; fillGUI replaces the rows once the fetch returns.
		listAdapter = new AdapterProjectsList(context, new ArrayList<Project>());
		m_RecyclerView.setAdapter(listAdapter);
		// A row's tag is its position; the completed list is shown in reverse order.
		listAdapter.setOnItemClickListener(new AdapterProjectsList.OnItemClickListener() {
			@Override
			public void onItemClick(View v) {
				if (listMain == null)
					return;
				int p = (Integer) v.getTag();
				// Completed reports are shown in reverse, so with 5 reports the row tagged 0 maps
				// to index 4.
				if (!showingOpen)
					p = listMain.size() - 1 - p;
				ArrayList<String> r = listMain.get(p);
				viewSelected = v;
				// Passes elements 0 to 8 of the report row, in the order of the listener's
				// parameters.
				mListener.onMaintenanceReportSelected(r.get(0), r.get(1), r.get(2), r.get(3), r.get(4), r.get(5), r.get(6), r.get(7), r.get(8));
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadInfo();
		// The Handler runs fillGUI only after this method returns, so the flag is already set when
		// the list is drawn.
		showingOpen = true;

	}

	/**
	 * Must run before getReportsConcluded, which reuses the dialog and Handler created here.
	 */
	public void loadInfo() {
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(
				context.getString(R.string.open_work_orders));

		dialog = new LoadingDialog(getActivity());
		dialog.show();

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// On a failed fetch the list is emptied rather than left with the old rows.
				if (msg.what == 0) {
					listAdapter.setProjects(new ArrayList<Project>());
					listAdapter.notifyDataSetChanged();
					dialog.dismiss();
				} else if (msg.what == 1) {

					fillGUI();

					dialog.dismiss();
				}
			}

		};

		Thread getReport = new Thread() {
			public void run() {
				// While the fetch runs, listMain is an empty list, so a tap in that window reads
				// from it rather than from the old rows.
				listMain = new ArrayList<>();
				listMain = DAL.makeDoGetArrayOfArray(context,
						"maintenance/reports/list/"
								+ AP4Mobile.getInstance().getUserInfo()
										.getToken());

				if (listMain != null) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
			}

		};
		getReport.start();
	}

	/**
	 * Fetches the completed list and reports back through the Handler from loadInfo; it shows no
	 * dialog itself.
	 */
	public void getReportsConcluded() {
		Thread getReport = new Thread() {
			public void run() {
				listMain = new ArrayList<>();
				listMain = DAL.makeDoGetArrayOfArray(context,
						"maintenance/reports/completedlist/"
								+ AP4Mobile.getInstance().getUserInfo()
										.getToken());

				if (listMain != null) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
			}

		};
		getReport.start();
	}

	@SuppressLint("ResourceAsColor")
	private void fillGUI() {
		ArrayList<Project> array_projects = new ArrayList<>();
		if (listMain.size() > 0) {
			view.findViewById(R.id.no_list_maintenance).setVisibility(View.GONE);
			if (showingOpen) {

				for (int i = 0; i < listMain.size(); i++) {
					Project task = new Project();
					task.setName(listMain.get(i).get(3));
					task.setEndDate(listMain.get(i).get(2).replace("-", "/")
							.replace("\\/", "/").split(" ")[0]);
					task.setOtherStatus(listMain.get(i).get(4));

					array_projects.add(task);

				}
			} else {
				// Reversed order, matching the index mapping in the click listener.
				for (int i = listMain.size() - 1; i >= 0; i--) {

					Project task = new Project();
					task.setName(listMain.get(i).get(3));
					task.setEndDate(listMain.get(i).get(2).replace("-", "/")
							.replace("\\/", "/").split(" ")[0]);
					task.setOtherStatus(listMain.get(i).get(4));

					array_projects.add(task);

				}
			}
			listAdapter.setProjects(array_projects);
			listAdapter.notifyDataSetChanged();
		} else {
			// An empty reply shows the no-reports message and clears the list.
			view.findViewById(R.id.no_list_maintenance).setVisibility(View.VISIBLE);
			listAdapter.setProjects(array_projects);
			listAdapter.notifyDataSetChanged();

		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Hosting activities that lack the interface fail here with a ClassCastException
			// naming the activity.
			mListener = (OnArticleSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnArticleSelectedListener");
		}
	}

	/**
	 * Shared by all instances; set on each tap and read by unSelectItem.
	 */
	public static View viewSelected;

	/**
	 * Clears the last tapped row's background and sets its R.id.dashtask text back to the default
	 * typeface; it does nothing if no row was tapped.
	 */
	public void unSelectItem() {
		if (viewSelected != null) {
			viewSelected.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));
			TextView t = (TextView) viewSelected.findViewById(R.id.dashtask);

			t.setTypeface(Typeface.DEFAULT);
		}
	}

	/**
	 * Receives the nine values of a tapped report in row order.
	 */
	public interface OnArticleSelectedListener {
		public void onMaintenanceReportSelected(String reportId,
                                                String name, String date, String type, String status,
                                                String town, String desc, String responsible, String photoUrl);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.options, menu);
		// The reports item of R.menu.options is reused as the filter menu, and logout is hidden.
		MenuItem option_filter_categories = menu.findItem(R.id.option_reports);
		option_filter_categories.setTitle(context.getString(R.string.filter_ots));
		option_filter_categories.setVisible(true);

		MenuItem option_log_out = menu.findItem(R.id.option_logout);
		option_log_out.setVisible(false);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == R.id.menuOpen) {

			showingOpen = true;
			loadInfo();

		} else if (item.getItemId() == R.id.menuClosed) {
			// The dialog from loadInfo is shown again, since getReportsConcluded shows none; the
			// Handler dismisses it.
			dialog.show();
			showingOpen = false;
			getReportsConcluded();
			((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(
					context.getString(R.string.closed_work_orders));
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
