/*
 * Handles file requests arriving through the BoxOneCloudReceiver callbacks; each of the four
 * callbacks hands its request to openNewTodo. If either stored login value is empty, the user is
 * sent to IntroActivity instead. Otherwise a worker thread copies the incoming file into a local
 * folder and then messages a Handler, which starts NewTodoActivity with the cloud data and the
 * local copy. The tempFile field carries the copied file from the worker thread to the Handler.
 */
package com.ap4.mm.box;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.ap4.mm.AP4Mobile;
import com.ap4.mm.IntroActivity;
import com.ap4.mm.NewTodoActivity;
import com.box.onecloud.android.BoxOneCloudReceiver;
import com.box.onecloud.android.OneCloudData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyReceiver extends BoxOneCloudReceiver{
	/**
	 * Assigned on the copy thread and read by the Handler once the copy has completed.
	 */
	private File tempFile;
	
	/**
	 * Keeps only the last path segment, so "a/b/report.pdf" becomes "report.pdf". An empty result,
	 * ".", ".." or a null name throw instead of resolving to the folder itself or its parent.
	 */
	private static String baseFileName(String name) throws IOException {
		String base = name == null ? "" : new File(name).getName();
		if (base.length() == 0 || base.equals(".") || base.equals("..")) {
			throw new IOException("Invalid file name: " + name);
		}
		return base;
	}
	
	public void openNewTodo(final Context context, final OneCloudData oneCloudData){
		String username = AP4Mobile.getInstance().getUsernameForLogin(context);
		String password = AP4Mobile.getInstance().getPasswordForLogin(context);
		
		// Both the username and the password must be non-empty to proceed; an empty one sends the
		// user to the intro screen.
		if(username.equalsIgnoreCase("") || password.equalsIgnoreCase("")){
			Intent i = new Intent(context, IntroActivity.class); 
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}else{
			// A no-argument Handler is bound to the looper of the thread calling openNewTodo, so
			// the activity is started on that thread rather than on the copy thread.
			final Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {	
					// The copy thread sends what 1 only after both streams are closed, so the
					// extra "file" refers to a complete copy.
					if(msg.what == 1){
						Intent i = new Intent(context, NewTodoActivity.class); 
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("box", oneCloudData);
						i.putExtra("file", tempFile);
						i.putExtra("newTodoBox", true);
						context.startActivity(i);
					}
				}};
				
				Thread copyFile = new Thread(){
					@Override
					public void run() {
						// Any exception, including an invalid file name, skips sendEmptyMessage,
						// so NewTodoActivity is not started for that request.
						try {
							InputStream boxInputStream = oneCloudData.getInputStream();
							try {
							// The name is reduced to its final segment before it is resolved
							// inside the local folder.
							tempFile = AP4Mobile.getInstance().getFileInAP4BoxFolder(baseFileName(oneCloudData.getFileName()));
							OutputStream outputStream = new FileOutputStream(tempFile);
							try {

							byte[] buffer = new byte[40960];
							int len;
							// read returns -1 at end of stream and may return fewer than 40960
							// bytes, so only len bytes are written each pass.
							while ((len = boxInputStream.read(buffer)) != -1) {
								outputStream.write(buffer, 0, len);
							}

							} finally {
							outputStream.close();
							}
							} finally {
							// The input stream is closed even when resolving the file or opening
							// the output fails.
							boxInputStream.close();
							}
							handler.sendEmptyMessage(1);
						} catch (Exception e) {}
					}
				};copyFile.start();
		}
	}
	
	/**
	 * Edit, create, view and launch requests are all handled identically.
	 */
	@Override
	public void onEditFileRequested(Context context, OneCloudData oneCloudData) {
		openNewTodo(context, oneCloudData);
	}

	@Override
	public void onCreateFileRequested(Context context, OneCloudData oneCloudData) {
		openNewTodo(context, oneCloudData);
	}

	@Override
	public void onViewFileRequested(Context context, OneCloudData oneCloudData) {
		openNewTodo(context, oneCloudData);
	}

	@Override
	public void onLaunchRequested(Context context, OneCloudData oneCloudData) {
		openNewTodo(context, oneCloudData);
	}

}
