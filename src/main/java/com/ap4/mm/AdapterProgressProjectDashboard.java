/*
 * Builds the rows of a scrolling activity feed from a list of HashMaps, where the keys present in
 * each map pick the row kind: an empty project row, a date header, an activity text row, a loading
 * row, or an end-of-list or no-activity notice. Activity text rows turn <strong> markup and
 * placeholder keys into styled or clickable spans, and some file and photo links become separate
 * card views. Taps fetch the file, photo or to-do item through Volley, parse it with Gson and open
 * a detail screen, and the tablet flag picks which screen. Views are reused through holder objects
 * stored as view tags, and createSectionIndexer separately maps the leading characters of dates to
 * row positions.
 */
package com.ap4.mm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.model.File;
import com.ap4.mm.model.Photo;
import com.ap4.mm.model.ToDo;
import com.ap4.mm.tablet.ProjectDashBoard;
import com.ap4.mm.utils.MyVolley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * Each row map is read by key in getView. The keys projectId, date, textOnly, loading,
 * noMoreProgress and noProgress are tested in that order, and the first one present decides the
 * row kind.
 */
public class AdapterProgressProjectDashboard extends ArrayAdapter<HashMap<String, Object>>{
	/**
	 * Supplies the layout inflater, string, colour and drawable resources, and is the context that
	 * starts detail activities.
	 */
	Context context;
	/**
	 * Filled by createSectionIndexer. It maps the first character of a date row's "date" value to
	 * the position of the first such row.
	 */
	HashMap<String, Integer> alphaIndexer;
	/**
	 * Sorted keys of alphaIndexer, rebuilt each time createSectionIndexer runs.
	 */
	String[] sections;
	/**
	 * Holds the display value of the link being processed in getView's link loop. The file and
	 * photo card branches clear it, so their key is removed from the text and no span is set.
	 */
	private String tempValue;
	private boolean tablet;
	private LoadingDialog dialog;

	/**
	 * The list that getView and createSectionIndexer index by position. The constructor passes
	 * this same list to the superclass.
	 */
	private ArrayList<HashMap<String, Object>> array;

	public AdapterProgressProjectDashboard(Context context,
			ArrayList<HashMap<String, Object>> array, boolean tablet, LoadingDialog dialog) {
		// The layout id given to the superclass is never inflated by it, because getView is
		// overridden and inflates its own layout for each row kind.
		super(context, R.layout.dash_progress_date, array);
		setArray(array);
		this.context = context;
		this.tablet = tablet;
		this.dialog = dialog;
	}
	
    /**
     * Returns the view for one row. If the row map has none of the recognised keys, no branch runs
     * and convertView is returned as it was passed in.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final HashMap<String, Object> typeProgress = array.get(position);
		// Project rows always get a fresh dash_empty view with no holder tag. They also act as
		// markers that text rows search back to.
		if(typeProgress.containsKey("projectId")) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.dash_empty, null);
		} else if (typeProgress.containsKey("date")) {
			final DateViewHolder dateHolder;
			
			// A recycled view is reused only when its tag is a DateViewHolder. Views from other
			// row kinds carry other holder types or no tag, so they fail this check and a new date
			// layout is inflated.
			if (v != null && convertView.getTag() instanceof DateViewHolder) {
				dateHolder = (DateViewHolder) v.getTag();
			} else {
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.projectdash_progress_date, null);
				dateHolder = new DateViewHolder();
				dateHolder.txDate = (TextView) v.findViewById(R.id.date);
				v.setTag(dateHolder);
			}

			// For day "Mon", date "12" and month "JAN", this shows "Mon, 12 " followed by the
			// localised January string from getMonthName.
			dateHolder.txDate.setText(typeProgress.get("day") + ", "
					+ typeProgress.get("date") + " "
					+ getMonthName((String) typeProgress.get("month")));
		} else if(typeProgress.containsKey("textOnly")) {
			final ItemViewHolder itemHolder;

			String s = "";
			// Walks backwards from this row to the nearest row containing projectId and reads its
			// projectName into s. If no such row exists at or before this position, s stays empty.
			for (int i = position; i >= 0; i--) {
				if (array.get(i).containsKey("projectId")) {
					s = (String) array.get(i).get("projectName");
					break;
				}
			}

			if (v != null && convertView.getTag() instanceof ItemViewHolder) {
				itemHolder = (ItemViewHolder) v.getTag();
			} else {
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.dash_progress_text, null);
				itemHolder = new ItemViewHolder();

				itemHolder.userImage = (NetworkImageView) v.findViewById(R.id.userImage);
				itemHolder.txHour = (TextView) v.findViewById(R.id.hour);
				itemHolder.txFile = (TextView) v.findViewById(R.id.textFile);
				itemHolder.llText = (LinearLayout) v.findViewById(R.id.textRL);
				v.setTag(itemHolder);
			}

			// The thumbnail URL is the urlUpload string resource, then the handler path, then this
			// row's userId as the uId query value.
			String url = context.getString(R.string.urlUpload) + "MobileHandlers/GetUserThumbnail.ashx?uId=" + typeProgress.get("userId");
			MyVolley.loadCollaboratorImage(itemHolder.userImage, url);

			itemHolder.txHour.setText((String) typeProgress.get("hour"));

			// Every text row must carry a "links" list. Its size fixes how many placeholder keys
			// the loop below tries to replace.
			final ArrayList<ProgressLinks> listLinks = (ArrayList<ProgressLinks>) typeProgress.get("links");
			int tam = listLinks.size();
			String text = (String) typeProgress.get("text");

			// Both substitutions run before spanText is built, so spanText starts as an exact copy
			// of text. From then on every offset found in text also holds in spanText.
			text = text.replace("BREAKLINE", "\n");
			text = text.replace("u0027", "\"");

			SpannableStringBuilder spanText = new SpannableStringBuilder(text);

			// Strip <strong> tags and make the enclosed text bold
			int startBold;

			// Each pass removes the first <strong> pair from both text and spanText and bolds the
			// enclosed part. Tracing "a <strong>b</strong> c": startBold is 2 and endBold is 11,
			// so tempBold is "b" and text becomes "a b c". spanText drops [2,20), inserts "b" at 2
			// and bolds [2,3). Each <strong> is expected to have a later </strong>.
			do {
				startBold = text.indexOf("<strong>");
				if (startBold != -1) {
					int endBold = text.indexOf("</strong>");
					String tempBold = text.substring(startBold + 8, endBold);

					text = text.replaceFirst("<strong>", "");
					text = text.replaceFirst("</strong>", "");

					spanText.delete(startBold, endBold + 9);
					spanText.insert(startBold, tempBold);
					StyleSpan ss = new StyleSpan(Typeface.BOLD);
					spanText.setSpan(ss, startBold, startBold + tempBold.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			} while (startBold != -1);

			// Shows the unstyled text for now. The span-carrying version is set once all links
			// have been applied.
			itemHolder.txFile.setText(text);

			// Removes every child except the one at index 0. This clears file and photo cards that
			// an earlier binding of this recycled view appended.
			for (int j = itemHolder.llText.getChildCount() - 1; j > 0; j--) {
				itemHolder.llText.removeViewAt(j);
			}

			// Replace each link key in the text with its value and attach a span for its type
			for (int i = 0; i < tam; i++) {
				// Each key is looked up in the text as already rewritten by earlier links, and
				// only its first occurrence is replaced. A key that is not found is skipped,
				// leaving the text and spans unchanged.
				ProgressLinks pl = listLinks.get(i);

				int start = text.indexOf(pl.key);
				if (start >= 0) {

					// A missing value is treated as empty, so the key is simply cut out of the
					// text.
					if (pl.value == null) {
						pl.value = "";
					}

					// Only a link that starts the text is compared with the signed-in user's id.
					// If they match, the shown value becomes the progress_you string.
					if (start == 0) {
						String currentUserId = AP4Mobile.getInstance().getUserInfo().getUserId();

						if (pl.objectId.equalsIgnoreCase(currentUserId)) {
							pl.value = context.getString(R.string.progress_you);
						}
					}

					// Applies the same u0027 substitution as the body text to aux and to the
					// value.
					pl.aux = pl.aux.replace("u0027", "\"");
					pl.value = pl.value.replace("u0027", "\"");

					// The trimmed value is what gets spliced in place of the key. end marks the
					// key's end in the current text.
					tempValue = pl.value.trim();
					int end = start + pl.key.length();

					ClickableSpan link;
					// Matches any type that contains "file", such as file_added and file_removed.
					// An aux of "nothumbnail" gives an underlined inline link. Any other aux is
					// shown as a size in a separate card.
					if (pl.type.contains("file")) {

						if(pl.aux.equals("nothumbnail")) {
							link = new ClickableSpan() {
								@Override
								public void updateDrawState(TextPaint ds) {
									ds.setColor(context.getResources().getColor(R.color.link_progress));
									ds.setUnderlineText(true);
								}
								@Override
								public void onClick(View textView) {
									// The tap fetches the file by its objectId within this row's
									// constId. On success the response is parsed into a File and
									// passed as "document" with the fromNotification and
									// projectIdFromNotification extras.
									final String constId = (String) typeProgress.get("constId");
									String fileId = pl.objectId;

									File.getFileByProjectId(
											AP4Mobile.getInstance().getApplicationContext(),
											fileId, constId, null, new Response.Listener<JSONObject>() {

												public void onResponse(JSONObject response) {
													Gson gson = new Gson();

													Type collectionType = new TypeToken<File>() {
													}.getType();

													File file = gson.fromJson(response.toString(), collectionType);

													// On tablets ProjectDashBoard receives type "file".
													// On phones ObjectDetailsActivity receives isFile
													// true.
													if (tablet) {
														Bundle bundle = new Bundle();
														bundle.putString("type", "file");
														bundle.putSerializable("document", file);
														bundle.putBoolean("fromNotification", true);
														bundle.putString("projectIdFromNotification", constId);

														Intent myIntent = new Intent(context, ProjectDashBoard.class);
														myIntent.putExtras(bundle);
														context.startActivity(myIntent);
													} else {
														Intent myIntent = new Intent(context, ObjectDetailsActivity.class);
														Bundle bundle = new Bundle();
														bundle.putBoolean("isFile", true);
														bundle.putSerializable("document", file);
														bundle.putBoolean("fromNotification", true);
														bundle.putString("projectIdFromNotification", constId);

														myIntent.putExtras(bundle);
														// FLAG_ACTIVITY_NEW_TASK lets startActivity run when
														// the context is not an Activity. Only the phone
														// path adds it.
														myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														context.startActivity(myIntent);
													}
												}
											}, new Response.ErrorListener() {
												public void onErrorResponse(VolleyError error) {
													Toast.makeText(context, context.getString(R.string.error_geral), Toast.LENGTH_SHORT).show();
												}
											});
								}
							};
						} else {
							LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// The card is inflated fresh on every binding and attached to llText,
							// where the loop above clears it on the next binding of this view.
							RelativeLayout fileView = (RelativeLayout) inflater.inflate(R.layout.file_description_progress, null);
							TextView txTitle = (TextView) fileView.findViewById(R.id.fileTitle);
							TextView txSize = (TextView) fileView.findViewById(R.id.fileSize);
							NetworkImageView imageThumb = (NetworkImageView) fileView.findViewById(R.id.iconFiles);

							// file_removed shows the cancel icon and file_added shows the add
							// icon. Other file types leave the option image as the layout defines
							// it.
							if(pl.type.equals("file_removed")) {
								ImageView option = (ImageView) fileView.findViewById(R.id.option);
								option.setImageDrawable(context.getResources().getDrawable(R.drawable.cancel));
								option.setVisibility(View.VISIBLE);
							} else if(pl.type.equals("file_added")) {
								ImageView option = (ImageView) fileView.findViewById(R.id.option);
								option.setImageDrawable(context.getResources().getDrawable(R.drawable.add));
								option.setVisibility(View.VISIBLE);
							}

							// The extension after the last dot picks the default icon, so
							// "plan.pdf" gives "pdf". A name with no dot gives lastIndexOf -1, and
							// the whole name is used.
							String mime = tempValue;
							mime = mime.substring(mime.lastIndexOf(".") + 1);
							imageThumb.setDefaultImageResId(AP4Mobile.getInstance().getResourceMimeType(mime));

							txTitle.setText(tempValue);
							// In this branch aux holds the size, so an aux of "120" displays as
							// "120kb".
							txSize.setText(pl.aux + "kb");

							itemHolder.llText.addView(fileView);

                            // Tapping the card runs the same fetch-and-open sequence as the inline
                            // file link.
                            fileView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
									final String constId = (String) typeProgress.get("constId");
									String fileId = pl.objectId;

									File.getFileByProjectId(
											AP4Mobile.getInstance().getApplicationContext(),
											fileId, constId, null, new Response.Listener<JSONObject>() {

												public void onResponse(JSONObject response) {
													Gson gson = new Gson();

													Type collectionType = new TypeToken<File>() {
													}.getType();

													File file = gson.fromJson(response.toString(), collectionType);

													if (tablet) {
														Bundle bundle = new Bundle();
														bundle.putString("type", "file");
														bundle.putSerializable("document", file);
														bundle.putBoolean("fromNotification", true);
														bundle.putString("projectIdFromNotification", constId);

														Intent myIntent = new Intent(context, ProjectDashBoard.class);
														myIntent.putExtras(bundle);
														context.startActivity(myIntent);
													} else {
														Intent myIntent = new Intent(context, ObjectDetailsActivity.class);
														Bundle bundle = new Bundle();
														bundle.putBoolean("isFile", true);
														bundle.putSerializable("document", file);
														bundle.putBoolean("fromNotification", true);
														bundle.putString("projectIdFromNotification", constId);

														myIntent.putExtras(bundle);
														myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														context.startActivity(myIntent);
													}
												}
											}, new Response.ErrorListener() {
												public void onErrorResponse(VolleyError error) {

												}
											});
                                }
                            });

							// The inline span does nothing, because the card carries the
							// interaction. Clearing tempValue removes the key from the text, and
							// the check before setSpan then skips it.
							link = new ClickableSpan() {
								@Override
								public void onClick(View textView) {}
							};
							tempValue = "";
						}

					} else if (pl.type.contains("photo")) {

						// Photos follow the file logic. With thumbnails, the card image loads from
						// the SavedPhotos path built from constId and the photo's objectId.
						if (pl.aux.equals("nothumbnail")) {
							link = new ClickableSpan() {
								@Override
								public void updateDrawState(TextPaint ds) {
									ds.setColor(context.getResources().getColor(R.color.link_progress));
									ds.setUnderlineText(true);
								}

								@Override
								public void onClick(View textView) {

									final String constId = (String) typeProgress.get("constId");
									String photoId = pl.objectId;


									Photo.getPhotoByProjectId(
											AP4Mobile.getInstance().getApplicationContext(),
											photoId, constId, null, new Response.Listener<JSONObject>() {

												public void onResponse(JSONObject response) {
													Gson gson = new Gson();

													Type collectionType = new TypeToken<Photo>() {
													}.getType();

													// On success the response is parsed into a Photo.
													// Tablets get type "photo" and phones get isFile
													// false.
													Photo photo = gson.fromJson(response.toString(), collectionType);

													if (tablet) {
														Bundle bundle = new Bundle();
														bundle.putString("type", "photo");
														bundle.putSerializable("document", photo);
														bundle.putBoolean("fromNotification", true);
														bundle.putString("projectIdFromNotification", constId);

														Intent myIntent = new Intent(context, ProjectDashBoard.class);
														myIntent.putExtras(bundle);
														context.startActivity(myIntent);
													} else {
														Intent myIntent = new Intent(context, ObjectDetailsActivity.class);
														Bundle bundle = new Bundle();
														bundle.putBoolean("isFile", false);
														bundle.putSerializable("document", photo);
														bundle.putBoolean("fromNotification", true);
														bundle.putString("projectIdFromNotification", constId);

														myIntent.putExtras(bundle);
														myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														context.startActivity(myIntent);
													}
												}
											}, new Response.ErrorListener() {
												public void onErrorResponse(VolleyError error) {

												}
											});
								}
							};
						} else {
							LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							RelativeLayout fileView = (RelativeLayout) inflater.inflate(R.layout.file_description_progress, null);
							TextView txTitle = (TextView) fileView.findViewById(R.id.fileTitle);
							TextView txSize = (TextView) fileView.findViewById(R.id.fileSize);
							NetworkImageView imageThumb = (NetworkImageView) fileView.findViewById(R.id.iconFiles);

							if(pl.type.equals("photo_removed")) {
								ImageView option = (ImageView) fileView.findViewById(R.id.option);
								option.setImageDrawable(context.getResources().getDrawable(R.drawable.cancel));
								option.setVisibility(View.VISIBLE);
							} else if(pl.type.equals("photo_added")) {
								ImageView option = (ImageView) fileView.findViewById(R.id.option);
								option.setImageDrawable(context.getResources().getDrawable(R.drawable.add));
								option.setVisibility(View.VISIBLE);
							}

							String url2 = context.getString(R.string.urlUpload) + "SavedPhotos/" + (String) typeProgress.get("constId") + "/98/" + pl.objectId + ".ap4";
							MyVolley.loadFileThumbnail(imageThumb, url2);

							txTitle.setText(tempValue);
							txSize.setText(pl.aux + "kb");

							// This is the same textRL container already held in itemHolder.llText,
							// so the card joins the one cleared at the start of binding.
							LinearLayout rlText = (LinearLayout) v.findViewById(R.id.textRL);
							rlText.addView(fileView);

							fileView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									final String constId = (String) typeProgress.get("constId");
									String photoId = pl.objectId;


									Photo.getPhotoByProjectId(
											AP4Mobile.getInstance().getApplicationContext(),
											photoId, constId, null, new Response.Listener<JSONObject>() {

												public void onResponse(JSONObject response) {
													Gson gson = new Gson();

													Type collectionType = new TypeToken<Photo>() {
													}.getType();

													Photo photo = gson.fromJson(response.toString(), collectionType);

													if (tablet) {
														Bundle bundle = new Bundle();
														bundle.putString("type", "photo");
														bundle.putSerializable("document", photo);
														bundle.putBoolean("fromNotification", true);
														bundle.putString("projectIdFromNotification", constId);

														Intent myIntent = new Intent(context, ProjectDashBoard.class);
														myIntent.putExtras(bundle);
														context.startActivity(myIntent);
													} else {
														Intent myIntent = new Intent(context, ObjectDetailsActivity.class);
														Bundle bundle = new Bundle();
														bundle.putBoolean("isFile", false);
														bundle.putSerializable("document", photo);
														bundle.putBoolean("fromNotification", true);
														bundle.putString("projectIdFromNotification", constId);

														myIntent.putExtras(bundle);
														myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														context.startActivity(myIntent);
													}
												}
											}, new Response.ErrorListener() {
												public void onErrorResponse(VolleyError error) {

												}
											});
								}
							});

							link = new ClickableSpan() {
								@Override
								public void onClick(View textView) {}
							};
							tempValue = "";
						}

					} else if (pl.type.equals("folder")) {
						// Folder names are drawn bold and do nothing when tapped.
						link = new ClickableSpan() {
							@Override
							public void updateDrawState(TextPaint ds) {
								ds.setTypeface(Typeface.create(ds.getTypeface() , Typeface.BOLD));
							}
							@Override
							public void onClick(View textView) {}
						};
					} else if (pl.type.equals("task")) {
						link = new ClickableSpan() {
							@Override
							public void updateDrawState(TextPaint ds) {
								ds.setColor(context.getResources().getColor(R.color.link_progress));
								ds.setUnderlineText(true);
							}
							@Override
							public void onClick(View textView) {
								final String constId = (String) typeProgress.get("constId");
								String todoId = pl.objectId;


								ToDo.getTodoByProjectId(
										AP4Mobile.getInstance().getApplicationContext(),
										todoId, constId, null, new Response.Listener<JSONObject>() {

											public void onResponse(JSONObject response) {
												Gson gson = new Gson();

												Type collection = new TypeToken<ToDo>() {
												}.getType();

												ToDo todo = gson.fromJson(response.toString(), collection);

												if (tablet) {
													Bundle bundle = new Bundle();
													bundle.putString("type", "todo");
													bundle.putSerializable("document", todo);
													bundle.putBoolean("fromNotification", true);
													bundle.putString("projectIdFromNotification", constId);

													Intent myIntent = new Intent(context, ProjectDashBoard.class);
													myIntent.putExtras(bundle);
													context.startActivity(myIntent);
												} else {
													Intent myIntent = new Intent(context, TodoDetailsActivity.class);
													myIntent.putExtra("todo", todo);
													myIntent.putExtra("fromNotification", true);
													myIntent.putExtra("projectIdFromNotification", constId);

													myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													context.startActivity(myIntent);
												}

											}
										}, new Response.ErrorListener() {
											public void onErrorResponse(VolleyError error) {
												Toast.makeText(context, context.getString(R.string.error_geral), Toast.LENGTH_SHORT).show();
											}
										});
							}
						};
					} else if (pl.type.equals("user")) {
						// Both overrides are empty, so the user name keeps the TextView's normal
						// paint without underline or colour.
						link = new ClickableSpan() {
							@Override
							public void updateDrawState(TextPaint ds) {
							}
							@Override
							public void onClick(View textView) {
							}
						};
					} else if (pl.type.equals("project")) {
						// Project links are underlined in the link colour, and a tap passes the
						// project's objectId to linkOpenProject.
						link = new ClickableSpan() {
							@Override
							public void updateDrawState(TextPaint ds) {
								ds.setColor(context.getResources().getColor(R.color.link_progress));
								ds.setUnderlineText(true);
							}
							@Override
							public void onClick(View textView) {
								linkOpenProject(pl.objectId);
							}
						};
					} else if (pl.type.equals("light")) {
						// Light text is drawn in the normal typeface and grey.
						link = new ClickableSpan() {
							@Override
							public void updateDrawState(TextPaint ds) {
								ds.setTypeface(Typeface.create(ds.getTypeface() , Typeface.NORMAL));
								ds.setColor(context.getResources().getColor(R.color.grey_text));
							}
							@Override
							public void onClick(View textView) {
							}
						};
					} else {
						// Any other type is drawn grey and bold and does nothing when tapped.
						link = new ClickableSpan() {
							@Override
							public void updateDrawState(TextPaint ds) {
								ds.setColor(context.getResources().getColor(R.color.grey_text));
								ds.setTypeface(Typeface.create(ds.getTypeface() , Typeface.BOLD));
							}
							@Override
							public void onClick(View textView) {
							}
						};
					}

					// Splices the value in place of the key in both copies. With text "Hi, @1 ok",
					// key "@1" at start 4 and value "Ann", both become "Hi, Ann ok" and the span
					// covers [4,7).
					text = text.substring(0, start) + tempValue + text.substring(end);
					spanText.delete(start, end);
					spanText.insert(start, tempValue);

					// No span is set for an empty value, including the cleared card case, or for a
					// lone colon.
					if (!tempValue.equals("") && !tempValue.equals(":")) {
						spanText.setSpan(link, start, start + tempValue.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}

				}
			}

			// The styled text replaces the plain text. The movement method is then checked,
			// because ClickableSpan.onClick only fires under a LinkMovementMethod.
			itemHolder.txFile.setText(spanText);
			makeLinksFocusable(itemHolder.txFile);

		} else if (typeProgress.containsKey("loading")) {
			final LoadingHolder loadingHolder;
			
			if (v != null && convertView.getTag() instanceof LoadingHolder) {
				loadingHolder = (LoadingHolder) v.getTag();
			} else {
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.dash_progress_loading, null);
				loadingHolder = new LoadingHolder();
				loadingHolder.rlProgress = (RelativeLayout) v.findViewById(R.id.loadingProgress);
				loadingHolder.pbProgress = (ProgressBar) v.findViewById(R.id.progressBar);
				v.setTag(loadingHolder);
			}
			
			// Each binding makes the spinner visible and plays the slide_up animation again.
			loadingHolder.pbProgress.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_up);
			loadingHolder.pbProgress.startAnimation(anim);
			
		} else if(typeProgress.containsKey("noMoreProgress")) {
			// The end-of-list and no-progress rows both use AllProgressListedHolder but inflate
			// different layouts. Each shows its text and replays slide_up.
			final AllProgressListedHolder allProgressListedHolder;
			
			if (v != null && convertView.getTag() instanceof AllProgressListedHolder) {
				allProgressListedHolder = (AllProgressListedHolder) v.getTag();
			} else {
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.dash_progress_end, null);
				allProgressListedHolder = new AllProgressListedHolder();
				allProgressListedHolder.txText = (TextView) v.findViewById(R.id.text);
				v.setTag(allProgressListedHolder);
			}
			
			allProgressListedHolder.txText.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_up);
			allProgressListedHolder.txText.startAnimation(anim);
			
		} else if(typeProgress.containsKey("noProgress")) {
			final AllProgressListedHolder allProgressListedHolder;
			
			if (v != null && convertView.getTag() instanceof AllProgressListedHolder) {
				allProgressListedHolder = (AllProgressListedHolder) v.getTag();
			} else {
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.dash_no_progress, null);
				allProgressListedHolder = new AllProgressListedHolder();
				allProgressListedHolder.txText = (TextView) v.findViewById(R.id.text);
				v.setTag(allProgressListedHolder);
			}
			
			allProgressListedHolder.txText.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_up);
			allProgressListedHolder.txText.startAnimation(anim);
			
		}
		
		return v;
	}
    
    /**
     * Not called by getView, so it must be run after the array is set or changed before
     * alphaIndexer and sections reflect the rows. Rows without a "date" key are ignored, and each
     * date value must be a non-empty String.
     */
    public void createSectionIndexer(){
		int size = getArray().size();
		alphaIndexer = new HashMap<String, Integer>();
		
		String date = "";
        for (int x = 0; x < size; x++) {
            if (array.get(x).containsKey("date")) {
                // Only the first row for each leading character is indexed. For dates "12", "15",
                // "21", "1" maps to the "12" row and "2" to the "21" row.
                if (!alphaIndexer.containsKey(((String) array.get(x).get("date")).substring(0, 1))) {
                    date = ((String) array.get(x).get("date")).substring(0, 1);
                    alphaIndexer.put(date, x);
                }
            }
        }
		
		// Sorting follows String order, so the keys "2", "1", "3" become the sections "1", "2",
		// "3".
		Set<String> sectionLetters = alphaIndexer.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}

	public ArrayList<HashMap<String, Object>> getArray() {
		return array;
	}

	/**
	 * Replaces only this field. The list held by the superclass is the one given to the
	 * constructor.
	 */
	public void setArray(ArrayList<HashMap<String, Object>> array) {
		this.array = array;
	}

	/**
	 * A ClickableSpan that forwards each tap to the View.OnClickListener given at construction.
	 */
	private static class ClickableString extends ClickableSpan {

		private View.OnClickListener mListener;
	
	    public ClickableString(View.OnClickListener l) {
	        mListener = l;
	    }
	    
	    @Override
	    public void onClick(View v) {
	        mListener.onClick(v);
	    }
	    
	}
	
	/**
	 * Caches the views of an activity text row. llText is the container that file and photo cards
	 * are added to and removed from.
	 */
	static class ItemViewHolder {
		NetworkImageView userImage;
		TextView txHour;
		TextView txFile;
		LinearLayout llText;
	}
	
	/**
	 * Holds a project title view, a line view and a container layout.
	 */
	static class ProjectViewHolder {
		TextView txProject;
		View line;
		RelativeLayout rlProject;
	}
	
	static class DateViewHolder {
		TextView txDate;
	}
	
	static class AllProgressListedHolder {
		TextView txText;
	}
	
	static class LoadingHolder {
		ProgressBar pbProgress;
		RelativeLayout rlProgress;
	}
	
	/**
	 * Returns a copy of text in which the whole range is both clickable through ClickableString
	 * and coloured with link_progress.
	 */
	private SpannableString makeLinkSpan(CharSequence text, View.OnClickListener listener) {
	    SpannableString link = new SpannableString(text);
	    link.setSpan(new ClickableString(listener), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    link.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.link_progress)), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    return link;
	}
	
	/**
	 * Installs the shared LinkMovementMethod only if the TextView lacks one and its linksClickable
	 * flag is true. A view that already has it is left unchanged.
	 */
	private void makeLinksFocusable(TextView tv) {
	    MovementMethod m = tv.getMovementMethod();
	    if ((m == null) || !(m instanceof LinkMovementMethod)) {
	        if (tv.getLinksClickable()) {
	            tv.setMovementMethod(LinkMovementMethod.getInstance());
	        }
	    }
	}
	
	private void linkOpenProject(String constId) {

	}
	
	/**
	 * Matches the month case-insensitively against a three-letter abbreviation, with a second
	 * accepted spelling for several months such as FEV and DEZ. It returns the localised month
	 * name, or an empty string for anything else, and month must not be null.
	 */
	public String getMonthName(String month) {
		if (month.equalsIgnoreCase("JAN")) {
			return context.getString(R.string.january);
		} else if (month.equalsIgnoreCase("FEB") || month.equalsIgnoreCase("FEV")) {
			return context.getString(R.string.february);
		} else if (month.equalsIgnoreCase("MAR")) {
			return context.getString(R.string.march);
		} else if (month.equalsIgnoreCase("APR") || month.equalsIgnoreCase("ABR")) {
			return context.getString(R.string.april);
		} else if (month.equalsIgnoreCase("MAY") || month.equalsIgnoreCase("MAI")) {
			return context.getString(R.string.may);
		} else if (month.equalsIgnoreCase("JUN")) {
			return context.getString(R.string.june);
		} else if (month.equalsIgnoreCase("JUL")) {
			return context.getString(R.string.july);
		} else if (month.equalsIgnoreCase("AUG") || month.equalsIgnoreCase("AGO")) {
			return context.getString(R.string.august);
		} else if (month.equalsIgnoreCase("SEP") || month.equalsIgnoreCase("SET")) {
			return context.getString(R.string.september);
		} else if (month.equalsIgnoreCase("OCT") || month.equalsIgnoreCase("OUT")) {
			return context.getString(R.string.october);
		} else if (month.equalsIgnoreCase("NOV")) {
			return context.getString(R.string.november);
		} else if (month.equalsIgnoreCase("DEC") || month.equalsIgnoreCase("DEZ")) {
			return context.getString(R.string.december);
		} else {
			return "";
		}
	}
}
