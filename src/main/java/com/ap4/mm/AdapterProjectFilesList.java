/*
 * Shows a list of file and folder entries, each a string map, in a RecyclerView. Entries with an
 * "uploading" key get an upload row with a progress bar; all other entries get a file row that
 * shows either a folder or a document. File rows highlight their entry when its position is in the
 * checked list or its documentID matches the selected id. Both row layouts send clicks and long
 * presses back to this adapter, which passes the view and its tag on to the listeners set from
 * outside.
 */
package com.ap4.mm;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterProjectFilesList extends RecyclerView.Adapter<AdapterProjectFilesList.ViewHolder>  implements
View.OnClickListener,View.OnLongClickListener{

	private ArrayList<HashMap<String, String> > array_project=null;//List of the file and folder entries shown
	/**
	 * When true, every check change redraws all rows instead of only the view passed in.
	 */
	private boolean multiMode;
	private OnItemClickListener onItemClickListener;
	private OnLongItemClickListener onLongItemClickListener;
	/**
	 * Adapter positions of checked entries, kept as boxed Integers so contains and indexOf compare
	 * values.
	 */
	private ArrayList<Integer> checkedItems = new ArrayList<Integer>();
	/**
	 * Compared with each document's documentID in onBindViewHolder to mark one document as
	 * selected.
	 */
	private String positionIdSelected="";
	Context context;
	/**
	 * View type codes returned by getItemViewType and read back in onCreateViewHolder.
	 */
	private final int ALL_FILES_HOLDER = 0;
	private final int UPLOAD_FILES_HOLDER = 1;
	/**
	 * Set once in the constructor; they decide whether onClick and onLongClick pass events on to
	 * the listeners.
	 */
	private boolean isClickable,isLongClickable;




    private static class AllFilesHolder extends ViewHolder {
		TextView tx, txtfile, bar, updates, txtdesc, file_size;
		ProgressBar pb;
		ImageView img;
		/**
		 * Kept so a file row reused after drawing a shadow entry in disabled colour can get its
		 * first colours back.
		 */
		ColorStateList txtfileColors;
		public AllFilesHolder(View itemView){
			super(itemView);
			tx = (TextView) itemView.findViewById(R.id.document);
			pb = (ProgressBar) itemView.findViewById(R.id.progress);
			img = (ImageView) itemView.findViewById(R.id.icon_listfiles);
			txtfile = (TextView) itemView.findViewById(R.id.folder);
			txtfileColors = txtfile.getTextColors();
			bar = (TextView) itemView.findViewById(R.id.bar_separator1);
			updates = (TextView) itemView.findViewById(R.id.updated);
			txtdesc = (TextView) itemView.findViewById(R.id.file_uploadDt);
			file_size = (TextView) itemView.findViewById(R.id.file_size);
		}

	}
	private static class UploadFilesHolder extends ViewHolder {
		ProgressBar pb;
		TextView tx;
		public UploadFilesHolder(View itemView){
			super(itemView);
			pb = (ProgressBar) itemView.findViewById(R.id.progress);
			tx = (TextView) itemView.findViewById(R.id.document);
		}

	}

	/**
	 * Common base for both row holders, so the adapter can be typed on one holder class and cast
	 * per view type.
	 */
	protected static class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View itemView) {
			super(itemView);
		}


	}
	
	public interface OnItemClickListener {
		void onItemClick(View view, Object tag);
	}
	
	public interface OnLongItemClickListener {
		void onLongItemClick(View view, Object tag);
	}
	
	//Lets user set the array being displayed in the RecyclerView
		public AdapterProjectFilesList(Context context, ArrayList<HashMap<String, String> > folder, boolean isClickable, boolean isLongClickable) {
			this.setArray_project(folder);
			this.context = context;
			this.isClickable=isClickable;
			this.isLongClickable=isLongClickable;
		

		}
		public void setOnLongItemClickListener(OnLongItemClickListener onLongItemClickListener) {
			this.onLongItemClickListener = onLongItemClickListener;
		}

		public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
			this.onItemClickListener = onItemClickListener;
		}

	@Override
	public void onClick(View v) {
		// The listener gets the row's tag, which onBindViewHolder sets to the position on file
		// rows.
		if(isClickable) {
			onItemClickListener.onItemClick(v, v.getTag());
		}

	}

	/**
	 * Entries carrying a "shadow" key report as disabled.
	 */
	public boolean isEnabled(int position){
		if (getArray_project().get(position).containsKey("shadow")){
			return false;
		}
		return true;
	}

	@Override
	public boolean onLongClick(View v) {
		if(isLongClickable) {
			onLongItemClickListener.onLongItemClick(v, v.getTag());
		}

		// Returns false, so the long press is reported as not consumed.
		return false;
	}
		
	public void enterMultiMode(){
		multiMode=true;
		// A full refresh redraws every row so that checked backgrounds match the new mode.
		notifyDataSetChanged();
	}
	
	public void exitMultiMode(){
		// Checks are dropped first so that no row keeps a selected background after the refresh.
		checkedItems.clear();
		multiMode=false;
		notifyDataSetChanged();
	}
	
	public void setChecked(int pos, boolean value, View view){
		if (value){	
			// A true value starts a new list holding only pos, so any earlier checks are dropped
			// and one item stays checked.
			checkedItems=new ArrayList<Integer>();
			checkedItems.add(pos);
			setBackgroundSelected(view);
		}
		else{
			// indexOf finds where pos sits, and remove(int) then deletes that slot rather than the
			// value pos.
			checkedItems.remove(checkedItems.indexOf(pos));
			setBackgroundTransparent(view);
		}
		// Outside multi mode only the given view is restyled and the other rows are left as drawn.
		if (multiMode){
			notifyDataSetChanged();
		}
	}
	
	public boolean isChecked(int pos){
		return checkedItems.contains(pos);
	}
	
	/**
	 * Negative positions and upload rows are ignored; any other position is added if missing,
	 * removed if present, and then every row is redrawn.
	 */
	public void toggleChecked(int pos, ViewHolder view){
		if (pos>=0){
			if (getArray_project().get(pos).containsKey("uploading")){
				return;
			}
			
			if (checkedItems.contains(pos)){
				checkedItems.remove(checkedItems.indexOf(pos));
			}
			else{
				checkedItems.add(pos);
			}
			notifyDataSetChanged();
		}
	}
	
	public int getCheckedItemCount(){
		return checkedItems.size();
	}
	
	/**
	 * Hands out the adapter's own list, so any change a caller makes to it also changes which rows
	 * are checked.
	 */
	public ArrayList<Integer> getCheckedItems(){
		return checkedItems;
	}
	
	public void clear(){
		getArray_project().clear();
	}

	@Override
	public int getItemViewType(int position) {

		// Any map with an "uploading" key, whatever its value, uses the upload layout.
		if (getArray_project().get(position).containsKey("uploading")){
			return UPLOAD_FILES_HOLDER;
		}else{
			return ALL_FILES_HOLDER;
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder holder;
		if (viewType ==ALL_FILES_HOLDER){
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_all_files, parent, false);
			// Both layouts route clicks to this adapter, which passes them to the outside
			// listeners.
			v.setOnClickListener(this);
			v.setOnLongClickListener(this);
			holder = new AllFilesHolder(v);
		}else{
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_document_upload, parent, false);
			v.setOnClickListener(this);
			v.setOnLongClickListener(this);

			holder = new UploadFilesHolder(v);
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The entry's keys choose the row shape: "uploading" gives a progress row; otherwise
		// "numberOfShares", or else a map size of exactly three, gives a folder, and anything else
		// is drawn as a document.
		HashMap<String, String> project = this.getArray_project().get(position);
		if (project.containsKey("uploading")){
			UploadFilesHolder holder_upload = (UploadFilesHolder) holder;
			holder_upload.tx.setText(project.get("uploadName"));
			// "0" makes the bar indeterminate; any other value is parsed as an int, so "45" sets
			// progress 45.
			if (!project.get("progress").equals("0")){
				holder_upload.pb.setIndeterminate(false);
				int progress =Integer.parseInt(project.get("progress"));
				holder_upload.pb.setProgress(progress);
			} else {
				holder_upload.pb.setIndeterminate(true);
			}
		}else {
			AllFilesHolder allfiles = (AllFilesHolder) holder;
			// Recreated if null so the contains check below cannot fail.
			if (this.checkedItems == null){
				this.checkedItems = new ArrayList<>();
			}
			// The background is set on every bind because holders are reused and may still carry
			// another row's highlight.
			if (this.checkedItems.contains(position)) {
				setBackgroundSelected(allfiles.itemView);
			} else {
				setBackgroundTransparent(allfiles.itemView);
			}


			if (project != null) {
				// Hidden by default and shown again further down only for documents whose
				// "updates" value is not null.
				allfiles.updates.setVisibility(View.GONE);
				/** Checks for folder object**/
				if (project.containsKey("numberOfShares")) {		//Folder, hide txtdesc, bar and file size and center the name

					// More than zero shares shows the shared-folder icon, so "2" gives the shared
					// icon and "0" the plain one.
					int nof =Integer.parseInt(project.get("numberOfShares"));

					//Shared folders get their own icon
					if (nof>0) {
						allfiles.img.setImageResource(R.drawable.shared_folder);
					}
					else {
						allfiles.img.setImageResource(R.drawable.folder);
					}
					allfiles.txtfile.setText(project.get("folderName"));
					allfiles.bar.setVisibility(View.INVISIBLE);
					allfiles.txtdesc.setVisibility(View.INVISIBLE);
					allfiles.file_size.setVisibility(View.INVISIBLE);
					// Folders hide the date, separator and size and centre the name in the row.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
							allfiles.txtfile.getLayoutParams();
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					allfiles.txtfile.setLayoutParams(layoutParams);

				}else if (project.size() == 3){			//Folder inside can only have 3 keys
					// Reached with no numberOfShares key and a map of exactly three entries, such
					// as a folder listed inside another folder.
					allfiles.img.setImageResource(R.drawable.folder);
					allfiles.txtfile.setText(project.get("folderName"));
					allfiles.bar.setVisibility(View.INVISIBLE);
					allfiles.txtdesc.setVisibility(View.INVISIBLE);
					allfiles.file_size.setVisibility(View.INVISIBLE);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
							allfiles.txtfile.getLayoutParams();
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					allfiles.txtfile.setLayoutParams(layoutParams);
				} else {
					allfiles.bar.setVisibility(View.VISIBLE);
					allfiles.txtdesc.setVisibility(View.VISIBLE);
					allfiles.file_size.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
							allfiles.txtfile.getLayoutParams();
					// Clears the centring that a folder may have left on this reused holder.
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
					allfiles.txtfile.setLayoutParams(layoutParams);
					if (project.get("updates") != null) {
						allfiles.updates.setVisibility(View.VISIBLE);
						allfiles.updates.setText(R.string.updated);
					}
					allfiles.txtfile.setText(project.get("documentName"));
					// Shadow documents are made not clickable and faded, by alpha on newer
					// versions or by disabled text colour on older ones; other documents are
					// restored in both ways.
					if (project.containsKey("shadow")){
						holder.itemView.setClickable(false);

						if (AP4Mobile.getInstance().isVersionAboveHoneycomb()){
							holder.itemView.setAlpha(0.5f);

						}else{
							allfiles.txtfile.setTextColor(context.getResources().getColor(R.color.disabled_text));
						}
					} else {
						holder.itemView.setClickable(true);
						if (AP4Mobile.getInstance().isVersionAboveHoneycomb()){
							holder.itemView.setAlpha(1f);
						}else{
							allfiles.txtfile.setTextColor(allfiles.txtfileColors);
						}
					}

					/** Divides date from time **/
					String[] dateTaken = project.get("dateUploaded").split(" ");
					// A versionID of "1" shows the uploaded label and any other shows the updated
					// label, each followed by the first space-separated token of dateUploaded, so
					// "12/03/15 10:20" shows "12/03/15".
					if (project.get("versionID").toString().equalsIgnoreCase("1")) {
						allfiles.txtdesc.setText(context
								.getResources().getString(
										R.string.uploaded)
								+ " " + dateTaken[0]);
					} else {
						allfiles.txtdesc.setText(
								context
										.getResources().getString(
												R.string.updated)
										+ " " + dateTaken[0]);
					}
					TextView file_size = (TextView) holder.itemView.findViewById(R.id.file_size);
					// The size value is shown as given, with "KB" added, so "250" shows "250KB".
					file_size.setText(project.get("size")+"KB");
					allfiles.img.setImageResource(AP4Mobile.getInstance()
							.getResourceMimeType(project.get("mimeType").toString()));

						/** If documentID is the one selected, highlight the background**/
					if (project.get("documentID").equals(getPositionSelected())) {
						// Drawn after the checked-state background, so a matching documentID is
						// highlighted even when the position is not checked.
						setBackgroundSelected(holder.itemView);
					}
				}

			}
			// Only file rows get their position as a tag; this is the tag the click listeners
			// receive.
			holder.itemView.setTag(position);
		}

	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change when entries move.
		return position;
	}

	@Override
	public int getItemCount() {
		return array_project.size();
	}

	/**
	 * Bolds the name and fills the row; the view must contain an R.id.folder TextView.
	 */
	public void setBackgroundSelected(View v){
		TextView t = (TextView)  v.findViewById(R.id.folder);
		t.setTypeface(Typeface.DEFAULT_BOLD);
		v.setBackgroundColor(context.getResources().getColor(R.color.yellow_selected));
		
	}
	
	/**
	 * Undoes setBackgroundSelected: clears the fill and restores the normal typeface.
	 */
	public void setBackgroundTransparent(View v){
		v.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		TextView t = (TextView) v.findViewById(R.id.folder);
		t.setTypeface(Typeface.DEFAULT);
	}
	
	/**
	 * Takes a documentID, not a position; rows read it on their next bind.
	 */
	public void setPositionSelected(String pos)
	{
		this.positionIdSelected =pos;
	}
	
	public String getPositionSelected(){
		return this.positionIdSelected;
	}

	public ArrayList<HashMap<String, String>> getArray_project() {
		return array_project;
	}

	public void setArray_project(ArrayList<HashMap<String, String>> array_project) {
		this.array_project = array_project;
	}

}
