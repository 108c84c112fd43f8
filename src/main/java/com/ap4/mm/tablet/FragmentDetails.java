/*
 * Fills the file_details layout from the Serializable "document" argument and hides its toolbar,
 * share and turn controls. Id, upload date, size and comment count come from either a File or a
 * Photo. Files show an icon chosen by extension, while photos load their picture over the network.
 * The comment counter is held in comments and shown in numComm.
 */
package com.ap4.mm.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.R;
import com.ap4.mm.model.File;
import com.ap4.mm.model.Photo;
import com.ap4.mm.utils.MyVolley;

/**
 * The details pane of a file or a photo (arguments "document" and "isFile"), showing what
 * ObjectDetailsActivity shows: its name, upload date and size, comment count and picture. Its
 * comments open in FragmentCommentsDialog, which reports each added comment back here.
 * Lint's ValidFragment check is suppressed.
 */
@SuppressLint("ValidFragment")
public class FragmentDetails extends Fragment {

	/**
	 * Request code set with setTargetFragment so that onActivityResult can recognise replies from
	 * the comments dialog.
	 */
	private static final int COMMENTS = 1;
	private TextView numComm;
	/**
	 * Count behind numComm, incremented once per reported comment.
	 */
	private int comments;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.file_details, container, false);
		view.findViewById(R.id.toolbar_file_details).setVisibility(View.GONE);
		view.findViewById(R.id.btnShare).setVisibility(View.GONE);
		view.findViewById(R.id.btnTurn).setVisibility(View.GONE);
		// If isFile is missing it defaults to true, and the document is read as a File.
		final boolean isFile = getArguments().getBoolean("isFile", true);
		final String id, date, size;
		NetworkImageView image = (NetworkImageView) view.findViewById(R.id.imageView1);
		if (isFile) {
			File file = (File) getArguments().getSerializable("document");
			((TextView) view.findViewById(R.id.file_name)).setText(file.getName());
			id = file.getId();
			date = file.getDateUploaded();
			size = file.getSize();
			comments = file.getNumComments();
			image.setDefaultImageResId(AP4Mobile.getInstance().getResourceMimeType(file.getExtension()));
		} else {
			Photo photo = (Photo) getArguments().getSerializable("document");
			((TextView) view.findViewById(R.id.file_name)).setText(photo.getName());
			id = photo.getId();
			date = photo.getDateUploaded();
			size = photo.getSize();
			comments = photo.getNumComments();
			// The photo URL combines the urlUpload base with the photo id and the current
			// project's id.
			MyVolley.loadImage(image, getString(R.string.urlUpload) + "MobileHandlers/GetPhotoForDetails.ashx?pId=" + id + "&cId=" + AP4Mobile.getInstance().getProjectInfo().getId());
		}
		((TextView) view.findViewById(R.id.file_desc)).setText(getString(R.string.uploaded) + " " + date.split(" ")[0].replace("-", "/").replace("\\/", "/") + " \u2022 " + size + "KB");
		numComm = (TextView) view.findViewById(R.id.num_comments);
		numComm.setText(comments + "");
		view.findViewById(R.id.btnComment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog receives numComm along with the id and a type string of "file" or
				// "photo".
				FragmentCommentsDialog dialog = new FragmentCommentsDialog(id, numComm, isFile ? "file" : "photo");
				dialog.setTargetFragment(FragmentDetails.this, COMMENTS);
				dialog.show(getFragmentManager(), "comments");
			}
		});
		return view;
	}

	/**
	 * FragmentCommentsDialog reports each comment it adds.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK on the COMMENTS request increments the counter, by one per call.
		if (requestCode == COMMENTS && resultCode == Activity.RESULT_OK)
			numComm.setText(++comments + "");
	}
}
