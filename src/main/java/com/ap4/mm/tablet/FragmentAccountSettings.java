/*
 * Shows the signed-in user's account details and lets them change their name, company name and
 * password, and upload a new thumbnail. All data comes from the shared User object held by the
 * AP4Mobile singleton, which onCreateView reads to fill the layout. Each edit dialog sends a small
 * JSON object through a static User helper with Volley callbacks; on success the callback writes
 * the new value back into the shared User and, if the view still exists, into the matching
 * TextView. The thumbnail upload runs on its own thread with a multipart HttpClient post. Its
 * result returns to the UI thread through updateImage or errorNotification, which bracket the
 * loadingDialog that executeFileUpload shows.
 */
package com.ap4.mm.tablet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.AP4Mobile;
import com.ap4.mm.LoadingDialog;
import com.ap4.mm.R;
import com.ap4.mm.UpgradeActivity;
import com.ap4.mm.model.User;
import com.ap4.mm.utils.MyVolley;
import com.ap4.mm.utils.ProgressMultiPartEntity;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class FragmentAccountSettings extends Fragment {
	/**
	 * Application context, captured once in onCreate and used for inflation, toasts and the User
	 * request helpers.
	 */
	private Context	context;
	/**
	 * Built in onCreate, shown by executeFileUpload, dismissed on the success path or in
	 * errorNotification, and cancelled in onDestroy.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Request code that editImage passes to startActivityForResult; it comes back in
	 * onActivityResult with the picker's result.
	 */
	private static final int GALLERY_INTENT_CALLED = 11;
	private Button btnUpgrade;
	private LinearLayout llUpgrade;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so onCreate runs once per instance
		// rather than on every rotation, and the analytics event and loading dialog below are made
		// once.
		setRetainInstance(true);
		context = getActivity().getApplicationContext();
		loadingDialog = new LoadingDialog(context);

        // Sends one "User / Account Details" analytics event each time a new instance is created.
        AP4Mobile.tracker.send( new HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Account Details")
                .build());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();
        // Cancels the loading dialog so it is not left on screen after the fragment is gone.
        LoadingDialog.cancelDialog(loadingDialog);
	}	

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.acc_settings, container, false);
		User u = AP4Mobile.getInstance().getUserInfo();

        //Configure the upgrade for this plan
        if(AP4Mobile.getInstance().getUserInfo().isCompanyOwner() && getResources().getBoolean(R.bool.iap_enabled)) {
            // Reached only when the user owns the company and the iap_enabled resource flag is
            // true; both branches look up the same row and differ only in its visibility.
            llUpgrade = (LinearLayout) view.findViewById(R.id.llUpgrade);
            llUpgrade.setVisibility(View.VISIBLE);

            btnUpgrade = (Button) view.findViewById(R.id.btnUpgrade);

            btnUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent myIntent = new Intent(getActivity(), UpgradeActivity.class);
                    // Request code 0 is used for the upgrade screen, distinct from
                    // GALLERY_INTENT_CALLED.
                    startActivityForResult(myIntent, 0);
                }
            });
        } else {
            llUpgrade = (LinearLayout) view.findViewById(R.id.llUpgrade);
            llUpgrade.setVisibility(View.GONE);
        }

		TextView acctype = (TextView) view.findViewById(R.id.type);
        // Invited users see a fixed label in place of their plan name.
        if(AP4Mobile.getInstance().getUserInfo().isInviteToProject()) {
            acctype.setText(getString(R.string.invited));
        } else  {
		    acctype.setText(u.getPlan());
        }

		TextView space = (TextView) view.findViewById(R.id.space);			
		// Both values are joined as they are, with no unit formatting; space used 3 and total 10
		// shows as "3/10".
		space.setText(u.getSpaceUsed() + "/" + u.getTotalSpace());		

		TextView numprojects = (TextView) view.findViewById(R.id.projects);
		numprojects.setText(u.getProjectsInUse() + "/" + u.getProjectsAvailable());
		TextView user_mail = (TextView) view.findViewById(R.id.user_mail);
		user_mail.setText(u.getEmail());

        // updateImage builds this same URL string, so the two must stay identical for its cache
        // clear to hit the entry loaded here.
        final String url = getString(R.string.urlUpload) + "MobileHandlers/GetUserThumbnail.ashx?uId=" + AP4Mobile.getInstance().getUserInfo().getUserId();

        NetworkImageView imgAvatar = (NetworkImageView) view.findViewById(R.id.thumbnail);
        MyVolley.loadCollaboratorImage(imgAvatar, url);

		// The edit-image button is hidden; its listener still routes to editImage if the button is
		// made visible.
		view.findViewById(R.id.btnEditUserImg).setVisibility(View.GONE);
		view.findViewById(R.id.btnEditUserImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editImage();
			}
		});

		TextView userName = (TextView) view.findViewById(R.id.user_name);
		userName.setText(u.getName());

		view.findViewById(R.id.btnEditUserName).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editName();
			}
		});
		view.findViewById(R.id.btnEditPassword).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editPassword();
			}
		});

        // Both branches show the company name; only an owner also gets the edit button that opens
        // editCompanyName.
        if(u.isCompanyOwner()) {
            TextView editCompanyText = (TextView) view.findViewById(R.id.companyNameText);
            editCompanyText.setVisibility(View.VISIBLE);
            editCompanyText.setText(u.getCompanyName());

            view.findViewById(R.id.btnEditCompanyName).setVisibility(View.VISIBLE);

            view.findViewById(R.id.btnEditCompanyName).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    editCompanyName();
                }
            });
        } else {
            TextView companyNameText = (TextView) view.findViewById(R.id.companyNameText);
            companyNameText.setVisibility(View.VISIBLE);
            companyNameText.setText(u.getCompanyName());

            view.findViewById(R.id.btnEditCompanyName).setVisibility(View.GONE);
        }

		return view;
	}

	/**
	 * Reuses the add_folder layout as a single-field dialog, pre-filled with the current name from
	 * the shared User.
	 */
	public void editName(){
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = factory.inflate(R.layout.add_folder, null);
		EditText username = (EditText) layout.findViewById(R.id.editText1);
		username.setText(AP4Mobile.getInstance().getUserInfo().getName());

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.rename)).setView(layout).setIcon(R.drawable.edit)
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText username = (EditText) layout.findViewById(R.id.editText1);
				// Read from the layout on click rather than from the outer field, since the
				// dialog's own inflated view holds the typed text.
				final String nameOfUser = username.getText().toString();

				// The comparison ignores case, so current "abc" and input "ABC" count as unchanged
				// and show the valid_name toast, as does an empty entry.
				if(!nameOfUser.equalsIgnoreCase(AP4Mobile.getInstance().getUserInfo().getName()) && !nameOfUser.equalsIgnoreCase("")){

					try {
						JSONObject obj = new JSONObject();
						obj.put("name", nameOfUser);

						// The request is asynchronous; the shared User is updated only after the
						// server answers successfully, so a failed call leaves the old name in
						// place.
						User.editName(context, obj, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        User u = AP4Mobile.getInstance().getUserInfo();
                                        u.setName(nameOfUser);
                                        AP4Mobile.getInstance().setUserInfo(u);
                                        // The reply can arrive after the fragment's view is
                                        // destroyed, in which case only the shared User is
                                        // updated.
                                        if (getView() != null) {
                                            TextView tx = (TextView)getView().findViewById(R.id.user_name);
                                            tx.setText(nameOfUser);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // No network response when the request never reached the server
                                        if (error.networkResponse != null) {
                                            AP4Mobile.getInstance().showMessageError(getActivity(), error.networkResponse.statusCode);
                                        }
                                    }
                                }
						);
					} catch (Exception e) {
					}

				} else {
					Toast.makeText(context, getString(R.string.valid_name), Toast.LENGTH_SHORT).show();
				}
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		builder.show();
	}

    /**
     * Same flow as editName, posted through User.editCompanyName with the key "companyName".
     */
    public void editCompanyName(){
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = factory.inflate(R.layout.add_folder, null);
        EditText companyName = (EditText) layout.findViewById(R.id.editText1);
        companyName.setText(AP4Mobile.getInstance().getUserInfo().getCompanyName());

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.rename)).setView(layout).setIcon(R.drawable.edit)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText companyNameTxt = (EditText) layout.findViewById(R.id.editText1);
                        final String companyName = companyNameTxt.getText().toString();

                        if(!companyName.equalsIgnoreCase(AP4Mobile.getInstance().getUserInfo().getCompanyName()) && !companyName.equalsIgnoreCase("")){

                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("companyName", companyName);

                                User.editCompanyName(context, obj, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        User u = AP4Mobile.getInstance().getUserInfo();
                                        u.setCompanyName(companyName);
                                        AP4Mobile.getInstance().setUserInfo(u);
                                        if (getView() != null) {
                                            TextView tx = (TextView)getView().findViewById(R.id.companyNameText);
                                            tx.setText(companyName);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // No network response when the request never reached the server
                                                if (error.networkResponse != null) {
                                                    AP4Mobile.getInstance().showMessageError(getActivity(), error.networkResponse.statusCode);
                                                }
                                            }
                                        }
                                );
                            } catch (Exception e) {
                            }

                        } else {
                            Toast.makeText(context, getString(R.string.valid_name), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }

	/**
	 * Asks for a JPEG image with ACTION_PICK, wrapped in a chooser titled select_pic; the result
	 * is delivered with GALLERY_INTENT_CALLED.
	 */
	public void editImage() {
		Intent intent = new Intent();
		intent.setType("image/jpeg");
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.select_pic)), GALLERY_INTENT_CALLED);
	}

	/**
	 * Uses the themed change_password layout with old, new and confirm fields, all read only when
	 * OK is pressed.
	 */
	public void editPassword(){
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = factory.inflate(R.layout.change_password, null);

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(), R.style.Theme_IAPTheme));
		builder.setTitle(getString(R.string.change_password)).setView(layout).setIcon(R.drawable.edit)
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				final EditText oldPassword = ((EditText) layout.findViewById(R.id.oldPassword));
				final EditText newPassword = ((EditText) layout.findViewById(R.id.newPassword));
				final EditText confirmPassword = ((EditText) layout.findViewById(R.id.confirmPassword));

				final String oldPassw = oldPassword.getText().toString();
				final String newPassw = newPassword.getText().toString();
				final String confirmPassw = confirmPassword.getText().toString();

				// Empty fields are checked first, so a form with a blank field shows
				// fill_all_fields even if the new and confirm values differ.
				if(!oldPassw.equals("") && !newPassw.equals("") && !confirmPassw.equals("")) {
					// Exact, case-sensitive comparison: "Pass1" and "pass1" do not match and show
					// password_dont_match.
					if (newPassw.equals(confirmPassw)) {
						try {
							final JSONObject jsonObject = new JSONObject();
							jsonObject.put("oldPass", oldPassw);
							jsonObject.put("newPass", newPassw);

							// On success the server has accepted the change, and only then is the
							// new password handed to AP4Mobile.changePassword along with the
							// toast.
							User.editPassword(context, jsonObject, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									Toast.makeText(context, getString(R.string.options_edited_success), Toast.LENGTH_SHORT).show();
									AP4Mobile.getInstance().changePassword(context, newPassw);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// No network response when the request never reached the server
									if (error.networkResponse != null) {
										AP4Mobile.getInstance().showMessageError(getActivity(), error.networkResponse.statusCode);
									}
								}
							});
						} catch (Exception e) {
						}

					} else {
						Toast.makeText(context, getString(R.string.password_dont_match), Toast.LENGTH_SHORT).show();;
					}
				} else {
					Toast.makeText(context, getString(R.string.task_msg_fill_all_fields), Toast.LENGTH_SHORT).show();
				}
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		builder.show();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Shows the loading dialog on the calling thread, then posts the file as a multipart request
	 * on a new thread so the network call stays off the UI thread. A new HttpClient is created for
	 * each call.
	 */
	public void executeFileUpload(final File file) {
		LoadingDialog.showDialog(loadingDialog);

		new Thread(new Runnable() {
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				try {

					HttpPost postRequest = new HttpPost(getString(R.string.urlUpload)+
							"MobileHandlers/ChangeUserThumbnail.ashx");

					ProgressMultiPartEntity reqEntity = new ProgressMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
							new ProgressMultiPartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
						}
					});

					String userID = AP4Mobile.getInstance().getUserInfo().getUserId();
					StringBody user = new StringBody(userID);

					// The request carries two parts: "file" with the image and "userId" with the
					// current user's id from the shared User.
					reqEntity.addPart("file", new FileBody(file));
					reqEntity.addPart("userId", user);

					postRequest.setEntity(reqEntity);
					HttpResponse response = httpClient.execute(postRequest);

					// Only status 200 counts as success; any other code, such as 201 or 500, goes
					// to errorNotification.
					if(response.getStatusLine().getStatusCode() != 200){
						errorNotification();
					} else {
						// getActivity returns null if the fragment was detached while the upload
						// ran; nothing is posted to the UI thread then.
						final android.app.Activity activity = getActivity();
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									updateImage();
									// The error paths dismiss the dialog in errorNotification instead.
									LoadingDialog.dismissDialog(loadingDialog);
								}
							});
						}
					}
				}
				catch(Exception e) {
					// Any exception while building or sending the request, including network
					// failures, takes the same error path as a non-200 status.
					errorNotification();
				}
				finally {
					// Runs on every path to release this call's client connections.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	/**
	 * Can be called from any thread; it posts the dialog dismissal and the error toast to the UI
	 * thread, and returns without doing anything if the fragment is detached.
	 */
	public void errorNotification() {
		android.app.Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				LoadingDialog.dismissDialog(loadingDialog);
				Toast.makeText(context, getString(R.string.error_upload_file), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Must run on the UI thread while the view exists, since it reads the thumbnail view from
	 * getView.
	 */
	public void updateImage() {
        final String url = getString(R.string.urlUpload) + "MobileHandlers/GetUserThumbnail.ashx?uId=" + AP4Mobile.getInstance().getUserInfo().getUserId();

        // Removes the cached image for this URL so the reload fetches the newly uploaded thumbnail
        // instead of the old copy.
        MyVolley.clearUrlCache(url);
        NetworkImageView imgAvatar = (NetworkImageView) getView().findViewById(R.id.thumbnail);
        MyVolley.loadCollaboratorImage(imgAvatar, url);
	}
}
