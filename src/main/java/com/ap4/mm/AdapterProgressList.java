/*
 * Binds a mixed activity feed to a RecyclerView, where each row is a HashMap whose keys decide
 * whether it is a project header, a date header, a text entry, a loading indicator or an
 * end-of-list notice. getItemViewType and onBindViewHolder test those keys in the same order, and
 * onBindViewHolder casts the holder to the subclass that onCreateViewHolder built for that type.
 * Text entries take the most work: markers and strong tags in the row text become bold spans, and
 * each link key is replaced by its display value with a clickable or styled span, or by a file or
 * photo card added below the text. File, photo and task clicks fetch the object again by id and
 * open a detail screen chosen by the tablet flag, while user and project clicks are passed to the
 * owning fragment. createSectionIndexer builds an index from the first character of each date
 * header to a row position.
 */
package com.ap4.mm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
 * The row list is held by reference, not copied, so the caller and this adapter share it, and size
 * and rows are read from it on every call.
 */
public class AdapterProgressList extends RecyclerView.Adapter<AdapterProgressList.ViewHolder> {

    /**
     * Feed rows in display order; each map carries one of the keys projectId, date, textOnly,
     * loading, noMoreProgress or noProgress, plus the fields that row type reads, such as
     * projectName, userId, hour, text, links and constId.
     */
    private ArrayList<HashMap<String, Object>> array;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder;
     * VIEW_TYPE_PROJECT, being 0, is also what a row with none of the known keys gets.
     */
    private final int VIEW_TYPE_PROJECT = 0;
    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_LOADING = 2;
    private final int VIEW_TYPE_ALLPROGRESS = 3;
    private final int VIEW_TYPE_DATE = 4;
    Context context;
    /**
     * Chooses where file, photo and task clicks go: true opens ProjectDashBoard, false opens the
     * phone detail activities.
     */
    private boolean tablet;
    private LoadingDialog dialog;
    /**
     * Owner used by linkOpenProject and linkOpenUser, which cast it to ListProgressFragment; when
     * it is null those clicks do nothing.
     */
    private Fragment fragment;
    /**
     * Filled by createSectionIndexer: the first character of a date header mapped to a row
     * position, with sections holding those characters sorted.
     */
    HashMap<String, Integer> alphaIndexer;
    String[] sections;
    /**
     * Scratch value shared by the link loop in onBindViewHolder: the display text of the current
     * link, set to the empty string after a file or photo card is added so the key is removed from
     * the text and no span is applied.
     */
    private String tempValue;

    /**
     * Common base so onCreateViewHolder can return any row holder; onBindViewHolder casts it back
     * to the subclass that matches the row's keys.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for a project header: name label, tappable area, and a divider that is hidden when
     * the previous row is a date header.
     */
    public class ProjectViewHolder extends ViewHolder {
        RelativeLayout rlProject;
        TextView txProject;
        View line;
        public ProjectViewHolder(View view) {
            super(view);
            rlProject = (RelativeLayout)view.findViewById(R.id.projectRL);
            txProject = (TextView)view.findViewById(R.id.project);
            line = (View)view.findViewById(R.id.line);
        }
    }

    /**
     * Holder for a text entry: author thumbnail, time, styled text, and the textRL container whose
     * first child is kept while file and photo cards are appended after it.
     */
    public class ItemViewHolder extends ViewHolder {
        NetworkImageView userImage;
        TextView txFile;
        TextView txHour;
        LinearLayout llText;
        public ItemViewHolder(View view) {
            super(view);
            userImage = (NetworkImageView)view.findViewById(R.id.userImage);
            txHour = (TextView)view.findViewById(R.id.hour);
            txFile = (TextView)view.findViewById(R.id.textFile);
            llText = (LinearLayout)view.findViewById(R.id.textRL);
        }
    }

    /**
     * Holder for the loading row, whose progress bar is shown and animated on bind.
     */
    public class LoadingHolder extends ViewHolder {
        RelativeLayout rlProgress;
        ProgressBar pbProgress;
        public LoadingHolder(View view) {
            super(view);
            rlProgress = (RelativeLayout)view.findViewById(R.id.loadingProgress);
            pbProgress = (ProgressBar)view.findViewById(R.id.progressBar);
        }
    }

    /**
     * Holder shared by noMoreProgress and noProgress rows, which both show and animate the same
     * text view.
     */
    public class AllProgressListedHolder extends ViewHolder {
        TextView txText;
        public AllProgressListedHolder(View view) {
            super(view);
            txText = (TextView)view.findViewById(R.id.text);
        }
    }

    /**
     * Holder for a date header with separate date, day and month labels.
     */
    public class DateViewHolder extends ViewHolder {
        TextView txDate;
        TextView txDay;
        TextView txMonth;
        public DateViewHolder(View view) {
            super(view);
            txDate = (TextView)view.findViewById(R.id.date);
            txDay = (TextView)view.findViewById(R.id.day);
            txMonth = (TextView)view.findViewById(R.id.month);
        }
    }

    /**
     * context is used for inflating, strings, colors, toasts and starting activities, so it must
     * stay valid while rows are bound or clicked.
     */
    public AdapterProgressList(Context context, Fragment fragment, ArrayList<HashMap<String, Object>> array, boolean tablet, LoadingDialog dialog) {
        this.setArray(array);
        this.context = context;
        this.tablet = tablet;
        this.dialog = dialog;
        this.fragment = fragment;
    }

    @Override
    public int getItemViewType(final int position) {
        final HashMap<String, Object> typeProgress = array.get(position);

        // The first matching key wins, so a row holding both projectId and date is a project
        // header; onBindViewHolder tests the keys in this same order, and if the two drift apart
        // its casts fail. A row with none of these keys falls through to 0, the project layout,
        // and onBindViewHolder then fills nothing in it.
        if(typeProgress.containsKey("projectId")){
            return VIEW_TYPE_PROJECT;
        } else if(typeProgress.containsKey("date")){
            return VIEW_TYPE_DATE;
        } else if(typeProgress.containsKey("textOnly")){
            return VIEW_TYPE_ITEM;
        } else if(typeProgress.containsKey("loading")){
            return VIEW_TYPE_LOADING;
        } else if(typeProgress.containsKey("noMoreProgress") || typeProgress.containsKey("noProgress")){
            return VIEW_TYPE_ALLPROGRESS;
        }
        else return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for a type code that no case handles; every code getItemViewType returns has
        // a case here.
        ViewHolder holder = null;
        switch (viewType){
            case VIEW_TYPE_ITEM:
                // Like the end and date rows, the row passes parent with attachToRoot false so that
                // its layout_* attributes apply and it spans the list.
                View view_i = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_progress_text, parent, false);
                holder = new ItemViewHolder(view_i);
                break;
            case VIEW_TYPE_PROJECT:
                // Project and loading rows inflate with a null root, so the layout_* attributes on
                // those layouts' root views are not applied and the layout manager's default
                // params are used instead.
                View view_p = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_progress_project, null);
                holder = new ProjectViewHolder(view_p);
                break;
            case VIEW_TYPE_LOADING:
                View view_l = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_progress_loading, null);
                holder = new LoadingHolder(view_l);
                break;
            case VIEW_TYPE_ALLPROGRESS:
                View view_a = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_progress_end, parent, false);
                holder = new AllProgressListedHolder(view_a);
                break;
            case VIEW_TYPE_DATE:
                View view_d = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_progress_date, parent, false);
                holder = new DateViewHolder(view_d);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final HashMap<String, Object> typeProgress = array.get(position);

        if (typeProgress.containsKey("projectId")) {

            ((ProjectViewHolder)holder).txProject.setText((String) typeProgress.get("projectName"));
            ((ProjectViewHolder)holder).rlProject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    linkOpenProject((String)typeProgress.get("projectId"));
                }
            });
            // Hides the divider right after a date header. At position 0, array.get(-1) throws and
            // the catch hides it as well, so the first row never shows a divider.
            try{
                if(array.get(position - 1).containsKey("date")){
                    ((ProjectViewHolder) holder).line.setVisibility(View.GONE);
                } else {
                    ((ProjectViewHolder) holder).line.setVisibility(View.VISIBLE);
                }
            } catch(Exception e){
                ((ProjectViewHolder) holder).line.setVisibility(View.GONE);
            }

        } else if(typeProgress.containsKey("date")){

            ((DateViewHolder)holder).txDate.setText((String) typeProgress.get("date"));
            ((DateViewHolder)holder).txDay.setText((String) typeProgress.get("day"));
            ((DateViewHolder)holder).txMonth.setText((String) typeProgress.get("month"));

        } else if (typeProgress.containsKey("textOnly")) {

            int i = position;

            String projectName = "";

            while(i >= 0){

                if(array.get(i).containsKey("projectId")){
                    projectName = (String)array.get(i).get("projectName");
                    break;
                }
                i--;
            }

            // Author thumbnail URL: the urlUpload string, then the user thumbnail handler with the
            // row's userId as the uId value.
            String url = context.getString(R.string.urlUpload) +"MobileHandlers/GetUserThumbnail.ashx?uId="+ typeProgress.get("userId");

            MyVolley.loadCollaboratorImage(((ItemViewHolder)holder).userImage, url);

            ((ItemViewHolder)holder).txHour.setText((String) typeProgress.get("hour"));

            // The loop below edits these ProgressLinks objects in place, so changes such as the
            // you label and the quote clean-up stay on them for later binds of the same row.
            final ArrayList<ProgressLinks> listLinks = (ArrayList<ProgressLinks>) typeProgress.get("links");

            int tam = listLinks.size();

            String text = (String) typeProgress.get("text");

            // BREAKLINE markers become newlines and the u0027 marker becomes a double quote; both
            // run before tag parsing, so every offset below is computed on the final characters.
            text = text.replace("BREAKLINE", "\n");

            text = text.replace("u0027", "\"");

            int startBold = 0;

            // spanText starts as a copy of text, and every later edit is made to both, keeping
            // their characters equal so that an index found in text is valid in spanText.
            SpannableStringBuilder spanText = new SpannableStringBuilder(text);

            // Each pass handles the first remaining tag pair. With a<strong>bc</strong>d,
            // startBold is 1 and endBold is 11, so tempBold is substring(9, 11) = bc; text becomes
            // abcd, spanText drops indices 1 to 19 (8 and 9 are the tag lengths), reinserts bc at
            // 1 and bolds 1 to 3. The loop ends once indexOf finds no opening tag; each opening
            // tag needs a closing tag after it.
            do {
                startBold = text.indexOf("<strong>");

                if(startBold != -1) {

                    int endBold = text.indexOf("</strong>");
                    String tempBold = text.substring(startBold + 8, endBold);

                    // replaceFirst takes a regular expression, but these tags contain no special
                    // characters, so it removes the first literal occurrence, the same pair whose
                    // positions were just measured.
                    text = text.replaceFirst("<strong>", "");
                    text = text.replaceFirst("</strong>", "");

                    spanText.delete(startBold, endBold+9);
                    spanText.insert(startBold, tempBold);

                    StyleSpan ss = new StyleSpan(Typeface.BOLD);
                    spanText.setSpan(ss, startBold, startBold + tempBold.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            } while(startBold != -1);
            ((ItemViewHolder)holder).txFile.setText(text);

            // I always leave the first position to add a new row

            for (i = ((ItemViewHolder)holder).llText.getChildCount() - 1; i > 0 ; i--) {
                ((ItemViewHolder)holder).llText.removeViewAt(i);
            }

            // Recycled holders still hold the cards added by an earlier bind; the loop just above
            // removes every child of llText after the first, so only this row's cards remain. link
            // is assigned in every branch below, as Java requires before it is read.
            ClickableSpan link;

            // Links are handled in list order against the already edited text, so each key is
            // searched for after earlier replacements have shifted positions; only the first
            // occurrence of a key is replaced, and a key not found is skipped.
            for (i = 0; i < tam; i++) {

                final ProgressLinks pl = listLinks.get(i);

                int start = text.indexOf(pl.key);

                if(start >= 0) {

                    // A null value becomes empty text, which later removes the key with no span.
                    if (pl.value == null)
                        pl.value = "";

                    if(start == 0){ // a leading link that points to the current user is shown as "you"

                        String currentUserId = AP4Mobile.getInstance().getUserInfo().getUserId();

                        // The match ignores case; the progress_you label set here is matched again
                        // in linkOpenUser to recover the user's real name.
                        if(pl.objectId.equalsIgnoreCase(currentUserId)) {
                            pl.value = context.getString(R.string.progress_you);
                        }
                    }

                    // Same quote clean-up as the row text; aux is compared with nothumbnail and
                    // shown as a size below, so it must not be null.
                    pl.aux = pl.aux.replace("u0027", "\"");
                    pl.value = pl.value.replace("u0027", "\"");

                    // Trimmed display text for this link; the card branches use it as the card
                    // title and then clear it.
                    tempValue = pl.value.trim();

                    // end is exclusive: for a two-character key at 11 it is 13.
                    int end = start + pl.key.length();

                    // contains rather than equals, so any type with file in it, such as file_added
                    // or file_removed, lands here.
                    if(pl.type.contains("file")){

                        // nothumbnail keeps the file inline as a link in the text; any other aux
                        // draws a card below the text with aux as its size.
                        if(pl.aux.equals("nothumbnail")){

                            link = new ClickableSpan() {
                                @Override
                                public void onClick(View textView) {

                                    final String constId = (String) typeProgress.get("constId");
                                    final String fileId = pl.objectId;



                                    // The file is fetched again by id before anything opens. A
                                    // failed request shows a short message.
                                    File.getFileByProjectId(AP4Mobile.getInstance().getApplicationContext(), fileId, constId, null, new Response.Listener<JSONObject>() {

                                                @Override
                                                public void onResponse(JSONObject response) {

                                                    Gson gson = new Gson();
                                                    Type collectionType = new TypeToken<File>() {
                                                    }.getType();
                                                    // The whole JSON response is mapped to a File with
                                                    // Gson, and that object goes into the Bundle as a
                                                    // Serializable under document.
                                                    File file = gson.fromJson(response.toString(), collectionType);

                                                    // Tablet: ProjectDashBoard receives type file, the
                                                    // document and the project id. Phone:
                                                    // ObjectDetailsActivity receives isFile true;
                                                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from
                                                    // a context that is not an Activity.
                                                    if(tablet) {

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
                                                        bundle.putBoolean("isFile",true);
                                                        bundle.putSerializable("document", file);
                                                        bundle.putBoolean("fromNotification", true);
                                                        bundle.putString("projectIdFromNotification", constId);

                                                        myIntent.putExtras(bundle);
                                                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(myIntent);
                                                    }
                                                }
                                            },
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    showLoadError();
                                                }
                                            });
                                }

                                @Override
                                public void updateDrawState(TextPaint ds) {// override updateDrawState
                                    // Overriding without calling super replaces ClickableSpan's
                                    // default link color with link_progress, and the underline is
                                    // set back on explicitly.
                                    ds.setColor(context.getResources().getColor(R.color.link_progress));
                                    ds.setUnderlineText(true); // set to false to remove underline
                                }
                            };

                        } else {

                            // Card path: a fresh file_description_progress view is inflated with
                            // no parent for each such link and attached to llText below.
                            LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            RelativeLayout fileView = (RelativeLayout) li.inflate(R.layout.file_description_progress, null);
                            TextView txTitle = (TextView) fileView.findViewById(R.id.fileTitle);
                            TextView txSize = (TextView) fileView.findViewById(R.id.fileSize);
                            NetworkImageView imageThumb = (NetworkImageView)fileView.findViewById(R.id.iconFiles);

                            // removed and added types mark the card with the cancel or add
                            // drawable; any other file type leaves the option view as the layout
                            // defines it.
                            if(pl.type.equals("file_removed")){
                                ImageView option = (ImageView)fileView.findViewById(R.id.option);
                                option.setImageDrawable(context.getResources().getDrawable(R.drawable.cancel));
                                option.setVisibility(View.VISIBLE);

                            } else if(pl.type.equals("file_added")){
                                ImageView option = (ImageView)fileView.findViewById(R.id.option);
                                option.setImageDrawable(context.getResources().getDrawable(R.drawable.add));
                                option.setVisibility(View.VISIBLE);
                            }

                            // The icon comes from the text after the last dot: plan.pdf gives pdf,
                            // and a name with no dot gives the whole name because lastIndexOf
                            // returns -1 and the substring starts at 0.
                            String mime = tempValue;
                            mime = mime.substring(mime.lastIndexOf(".") + 1);

                            imageThumb.setDefaultImageResId(AP4Mobile.getInstance().getResourceMimeType(mime));

                            txTitle.setText(tempValue);
                            // aux is shown with KB appended, so 120 reads 120KB.
                            txSize.setText(pl.aux + "KB");

                            ((ItemViewHolder) holder).llText.addView(fileView);

                            // Tapping the card runs the same fetch and navigation as the inline
                            // file link above.
                            fileView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    final String constId = (String) typeProgress.get("constId");
                                    final String fileId = pl.objectId;

                                    File.getFileByProjectId(AP4Mobile.getInstance().getApplicationContext(), fileId, constId, null, new Response.Listener<JSONObject>() {

                                                @Override
                                                public void onResponse(JSONObject response) {

                                                    Gson gson = new Gson();
                                                    Type collectionType = new TypeToken<File>() {
                                                    }.getType();
                                                    File file = gson.fromJson(response.toString(), collectionType);

                                                    if(tablet) {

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
                                                        bundle.putBoolean("isFile",true);
                                                        bundle.putSerializable("document", file);
                                                        bundle.putBoolean("fromNotification", true);
                                                        bundle.putString("projectIdFromNotification", constId);

                                                        myIntent.putExtras(bundle);
                                                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(myIntent);
                                                    }
                                                }
                                            },
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    showLoadError();
                                                }
                                            });

                                }
                            });

                            // A span with no action; it is never applied because tempValue is
                            // cleared on the next line, which also makes the key vanish from the
                            // text.
                            link = new ClickableSpan() {
                                @Override
                                public void onClick(View textView) {}
                            };

                            tempValue = "";
                        }

                    } else if(pl.type.contains("photo")){

                        // Photo links follow the file logic, using Photo.getPhotoByProjectId, type
                        // photo on tablet and isFile false on phone.
                        if(pl.aux.equals("nothumbnail")) {
                            link = new ClickableSpan() {
                                @Override
                                public void onClick(View textView) {

                                    final String constId = (String) typeProgress.get("constId");
                                    final String photoId = pl.objectId;

                                    Photo.getPhotoByProjectId(AP4Mobile.getInstance().getApplicationContext(), photoId, constId, null, new Response.Listener<JSONObject>() {

                                                @Override
                                                public void onResponse(JSONObject response) {

                                                    Gson gson = new Gson();
                                                    Type collectionType = new TypeToken<Photo>() {
                                                    }.getType();
                                                    Photo photo = gson.fromJson(response.toString(), collectionType);

                                                    if(tablet){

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
                                                        bundle.putBoolean("isFile",false);
                                                        bundle.putSerializable("document", photo);
                                                        bundle.putBoolean("fromNotification", true);
                                                        bundle.putString("projectIdFromNotification", constId);

                                                        myIntent.putExtras(bundle);
                                                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(myIntent);
                                                    }
                                                }
                                            },
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    showLoadError();
                                                }
                                            });
                                }

                                @Override
                                public void updateDrawState(TextPaint ds) {// override updateDrawState
                                    ds.setColor(context.getResources().getColor(R.color.link_progress));
                                    ds.setUnderlineText(true); // set to false to remove underline
                                }
                            };
                        } else {

                            LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            RelativeLayout fileView = (RelativeLayout) li.inflate(R.layout.file_description_progress, null);
                            TextView txTitle = (TextView) fileView.findViewById(R.id.fileTitle);
                            TextView txSize = (TextView) fileView.findViewById(R.id.fileSize);
                            NetworkImageView imageThumb = (NetworkImageView)fileView.findViewById(R.id.iconFiles);

                            if(pl.type.equals("photo_removed")){
                                ImageView option = (ImageView)fileView.findViewById(R.id.option);
                                option.setImageDrawable(context.getResources().getDrawable(R.drawable.cancel));
                                option.setVisibility(View.VISIBLE);

                            } else if(pl.type.equals("photo_added")){
                                ImageView option = (ImageView)fileView.findViewById(R.id.option);
                                option.setImageDrawable(context.getResources().getDrawable(R.drawable.add));
                                option.setVisibility(View.VISIBLE);
                            }

                            // Thumbnail URL: the urlUpload string, SavedPhotos, the row's constId,
                            // then /98/ and the photo id with the .ap4 extension.
                            String photoUrl = context.getString(R.string.urlUpload) + "SavedPhotos/"+ typeProgress.get("constId") + "/98/"+ pl.objectId + ".ap4";
                            MyVolley.loadFileThumbnail(imageThumb, photoUrl);

                            txTitle.setText(tempValue);
                            txSize.setText(pl.aux + "KB");

                            // Looks up the same R.id.textRL container that llText holds, so photo
                            // cards are cleared on rebind just like file cards.
                            LinearLayout rlText = (LinearLayout) holder.itemView.findViewById(R.id.textRL);
                            rlText.addView(fileView);

                            // Tapping the photo card runs the same fetch and navigation as the
                            // inline photo link above.
                            fileView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    final String constId = (String) typeProgress.get("constId");
                                    final String photoId = pl.objectId;

                                    Photo.getPhotoByProjectId(AP4Mobile.getInstance().getApplicationContext(), photoId, constId, null, new Response.Listener<JSONObject>() {

                                                @Override
                                                public void onResponse(JSONObject response) {

                                                    Gson gson = new Gson();
                                                    Type collectionType = new TypeToken<Photo>() {}.getType();
                                                    Photo photo = gson.fromJson(response.toString(), collectionType);

                                                    if(tablet){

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
                                                        bundle.putBoolean("isFile",false);
                                                        bundle.putSerializable("document", photo);
                                                        bundle.putBoolean("fromNotification", true);
                                                        bundle.putString("projectIdFromNotification", constId);

                                                        myIntent.putExtras(bundle);
                                                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(myIntent);
                                                    }
                                                }
                                            },
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    showLoadError();
                                                }
                                            });

                                }
                            });

                            // Never applied, for the same reason as in the file card branch:
                            // tempValue is cleared next.
                            link = new ClickableSpan() {
                                @Override
                                public void onClick(View textView) {}
                            };

                            tempValue = "";
                        }

                    }else if(pl.type.equals("folder")) {

                        // No click action, and overriding updateDrawState without super drops
                        // ClickableSpan's link color and underline, so folder names only turn
                        // bold.
                        link = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {// override updateDrawState
                                ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD));
                            }
                        };

                    } else if(pl.type.equals("task")) {

                        link = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {

                                final String constId = (String) typeProgress.get("constId");
                                final String todoId = pl.objectId;

                                ToDo.getTodoByProjectId(AP4Mobile.getInstance().getApplicationContext(), todoId, constId, null, new Response.Listener<JSONObject>() {

                                            @Override
                                            public void onResponse(JSONObject response) {

                                                Gson gson = new Gson();
                                                Type collectionType = new TypeToken<ToDo>() {
                                                }.getType();
                                                ToDo todo = gson.fromJson(response.toString(), collectionType);

                                                if(tablet) {

                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("type", "todo");
                                                    bundle.putSerializable("document", todo);
                                                    bundle.putBoolean("fromNotification", true);
                                                    bundle.putString("projectIdFromNotification", constId);

                                                    Intent myIntent = new Intent(context, ProjectDashBoard.class);
                                                    myIntent.putExtras(bundle);
                                                    context.startActivity(myIntent);
                                                } else {

                                                    // The phone path puts extras straight on the intent
                                                    // instead of through a Bundle, using the same
                                                    // fromNotification and projectIdFromNotification
                                                    // keys as the other paths.
                                                    Intent myIntent = new Intent(context, TodoDetailsActivity.class);
                                                    myIntent.putExtra("todo", todo);
                                                    myIntent.putExtra("fromNotification", true);
                                                    myIntent.putExtra("projectIdFromNotification", constId);
                                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    context.startActivity(myIntent);
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                showLoadError();
                                            }
                                        });
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {// override updateDrawState
                                ds.setColor(context.getResources().getColor(R.color.link_progress));
                                ds.setUnderlineText(true); // set to false to remove underline
                            }
                        };

                    } else if(pl.type.equals("user")) {

                        // value may be the progress_you label set above; linkOpenUser turns it
                        // back into the current user's name before passing it on.
                        link = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                linkOpenUser(pl.objectId, pl.value);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {// override updateDrawState
                                ds.setColor(context.getResources().getColor(R.color.link_progress));
                                ds.setUnderlineText(true); // set to false to remove underline
                            }
                        };

                    } else if(pl.type.equals("discussion")) {

                        // Opens the comments list with this link's id and display value and the
                        // row's constId.
                        link = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {

                                linkOpenDiscussion(pl.objectId, pl.value,  (String) typeProgress.get("constId"));
                            }
                            @Override
                            public void updateDrawState(TextPaint ds) {// override updateDrawState
                                ds.setColor(context.getResources().getColor(R.color.link_progress));
                                ds.setUnderlineText(true); // set to false to remove underline
                            }
                        };

                    } else if(pl.type.equals("project")) {

                        // Passed to the fragment, as a tap on a project header is.
                        link = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                linkOpenProject(pl.objectId);
                            }
                            @Override
                            public void updateDrawState(TextPaint ds) {// override updateDrawState
                                ds.setColor(context.getResources().getColor(R.color.link_progress));
                                ds.setUnderlineText(true); // set to false to remove underline
                            }
                        };

                    } else if(pl.type.equals("light")) {

                        // Not clickable: normal weight in grey, without the default link color and
                        // underline.
                        link = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {}

                            @Override
                            public void updateDrawState(TextPaint ds) {// override updateDrawState
                                ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.NORMAL));
                                ds.setColor(context.getResources().getColor(R.color.grey_text));
                            }
                        };

                    } else {

                        // Any other type shows grey bold text with no click action.
                        link = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {

                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {// override updateDrawState
                                ds.setColor(context.getResources().getColor(R.color.grey_text));
                                ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD));
                            }
                        };
                    }

                    // Applies the same replacement to text and spanText so that offsets for the
                    // next link still line up.
                    text = text.substring(0, start) + tempValue + text.substring(end);
                    // With text Ana edited K1 today, key K1 and value Plan, start is 11 and end is
                    // 13; both strings become Ana edited Plan today, and the span below covers 11
                    // to 15.
                    spanText.delete(start, end);
                    spanText.insert(start, tempValue);

                    // No span for empty text, which covers card links and null values, or for a
                    // lone colon.
                    if(!tempValue.equals("") && !tempValue.equals(":"))
                        spanText.setSpan(link, start, start + tempValue.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }

            }

            ((ItemViewHolder)holder).txFile.setText(spanText);

            // ClickableSpan clicks reach onClick only through LinkMovementMethod; the helper sets
            // it once and leaves it on the recycled view.
            makeLinksFocusable(((ItemViewHolder)holder).txFile);

        } else if(typeProgress.containsKey("loading")){
            ((LoadingHolder) holder).pbProgress.setVisibility(View.VISIBLE);
            // The progress bar is shown and the slide_up animation restarted on every bind,
            // including rebinds of the same row.
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_up);
            ((LoadingHolder) holder).pbProgress.startAnimation(anim);

        } else if(typeProgress.containsKey("noMoreProgress")){
            ((AllProgressListedHolder) holder).txText.setVisibility(View.VISIBLE);
            // This bind does not set the text, only makes the view visible and animates it; the
            // noProgress branch below does the same.
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_up);
            ((AllProgressListedHolder) holder).txText.startAnimation(anim);

        } else if(typeProgress.containsKey("noProgress")){
            ((AllProgressListedHolder) holder).txText.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_up);
            ((AllProgressListedHolder) holder).txText.startAnimation(anim);
        }
    }

    @Override
    public int getItemCount() {
        // Counts every row, including headers and the loading or end rows.
        return array.size();
    }

    /**
     * Rebuilds alphaIndexer and sections from the date headers in the current list. Each header's
     * first character is stored with its row position, and a later header with the same first
     * character replaces it: headers 12, 15 and 3 at rows 0, 4 and 9 leave 1 at 4 and 3 at 9, and
     * sections is 1, 3.
     */
    public void createSectionIndexer(){

        String compare = "";
        String s;

        int size = this.getArray().size();

        alphaIndexer = new HashMap<String, Integer>();

        for(int x = 0; x < size; x++) {

            if (array.get(x).containsKey("date")) {
                if (!array.get(x).get("date").equals(compare)) {

                    s = ((String) array.get(x).get("date")).substring(0, 1);
                    compare = s;

                    alphaIndexer.put(s, x);
                }
            }
        }
        Set<String> sectionLetters = alphaIndexer.keySet();     // creating a set of sections
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);  // creating a list of sections
        Collections.sort(sectionList);      // sorting them, otherwise they would be randomly organized
        sections = new String[sectionList.size()]; // creating a string of sections
        sectionList.toArray(sections);
    }

    /**
     * Returns the shared list itself; edits through it change what the adapter shows once the
     * RecyclerView is notified.
     */
    public ArrayList<HashMap<String, Object>> getArray() {
        return array;
    }

    /**
     * Replaces the list reference only; no change notification is raised here.
     */
    public void setArray(ArrayList<HashMap<String, Object>> array) {
        this.array = array;
    }

    /**
     * Adapts a View.OnClickListener into a span; the listener must not be null because onClick
     * calls it directly.
     */
    private static class ClickableString extends ClickableSpan {

        private View.OnClickListener mListener;

        public ClickableString(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }
    }

    /**
     * Covers the whole text, from 0 to its length, with a ClickableString for the listener and a
     * link_progress color span.
     */
    private SpannableString makeLinkSpan(CharSequence text, View.OnClickListener listener) {
        SpannableString link = new SpannableString(text);
        link.setSpan(new ClickableString(listener), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        link.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.link_progress)), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return link;
    }
    /**
     * Sets a LinkMovementMethod on a TextView that has none yet, if its links are clickable.
     *
     * @param tv TextView whose links should react to clicks.
     */
    private void makeLinksFocusable(TextView tv) {
        MovementMethod m = tv.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            if (tv.getLinksClickable()) {
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Sets both fromProgress and fromNotification, with constId as projectIdFromNotification;
     * unlike the phone detail paths, no FLAG_ACTIVITY_NEW_TASK is added.
     */
    private void linkOpenDiscussion(String discussionId, String discussionName, String constId){

        Bundle bundle = new Bundle();
        bundle.putString("type","discussion");
        bundle.putString("discussionId",discussionId);
        bundle.putString("discussionName", discussionName);
        bundle.putBoolean("fromProgress", true);
        bundle.putBoolean("fromNotification", true);
        bundle.putString("projectIdFromNotification", constId);

        Intent myIntent = new Intent(context, ListDiscussionCommentsActivity.class);
        myIntent.putExtras(bundle);
        context.startActivity(myIntent);
    }

    /**
     * Receives projectId from a header row or objectId from a project link; fragment must be a
     * ListProgressFragment for the cast to succeed.
     */
    private void linkOpenProject(String constId){

        if(fragment != null){
            ((ListProgressFragment)fragment).openLinkProject(constId);
        }
    }

    /**
     * Short toast with the error_geral string, shown by every failed fetch in the link clicks.
     */
    private void showLoadError() {
        Toast.makeText(context, context.getString(R.string.error_geral), Toast.LENGTH_SHORT).show();
    }

    /**
     * userName is the link's display text; if it equals the progress_you label, the current user's
     * name is sent instead, undoing the swap made while binding.
     */
    private void linkOpenUser(String userId, String userName){

        if(userName.equals(context.getString(R.string.progress_you)))
            userName = AP4Mobile.getInstance().getUserInfo().getName();

        if(fragment != null){
            ((ListProgressFragment)fragment).openLinkUser(userId, userName);
        }
    }
}
