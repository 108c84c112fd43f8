/*
 * Builds ListView rows for photos held as string maps, inflating a fresh row on each call. Upload
 * rows show the file name and progress, and other rows show the thumbnail, description, upload
 * day, size and an optional updates count. Two selection schemes run side by side: in multi mode
 * the positions in checkedItems are highlighted, and positionSelected highlights one row in either
 * mode. Methods that change checks call notifyDataSetChanged so the list redraws the highlights.
 */
package com.ap4.mm;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.utils.MyVolley;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class AdapterPhotosList extends ArrayAdapter<HashMap<String, String>> {
    ArrayList<HashMap<String, String>> array_photos;
    /**
     * Static, so every instance of this adapter shares one selected position; -1 means none.
     */
    private static int positionSelected =-1;
    private boolean multiMode;
    /**
     * Positions of checked rows, drawn as highlights only while multiMode is true.
     */
    ArrayList<Integer> checkedItems = new ArrayList<Integer>();
    Context context;

    public AdapterPhotosList(Context context, ArrayList<HashMap<String, String>> array) {

        // ArrayAdapter is given the same list, so its count and items follow array_photos.
        super(context, R.layout.dash_photos, array);
        array_photos = array;
        this.context = context;
    }

    public void enterMultiMode() {
        multiMode = true;
        notifyDataSetChanged();
    }

    public void exitMultiMode() {
        checkedItems.clear();
        multiMode = false;
        notifyDataSetChanged();
    }

    /**
     * Checking replaces the list with one that holds only pos. Unchecking needs pos to be present,
     * because indexOf gives -1 otherwise and remove(-1) throws. The view argument is not read.
     */
    public void setChecked(int pos, boolean checked, View view) {
        if (checked) {
            checkedItems = new ArrayList<Integer>();
            checkedItems.add(pos);
        } else {
            checkedItems.remove(checkedItems.indexOf(pos));
        }
        if (multiMode) {
            notifyDataSetChanged();
        }
    }

    public boolean isChecked(int pos) {
        return checkedItems.contains(pos);
    }

    /**
     * Upload rows cannot be toggled. Example: with checks [2, 5], toggling 5 leaves [2] and
     * toggling 7 gives [2, 7]; removal goes through indexOf, so the list removes by index rather
     * than treating the Integer as a position.
     */
    public void toggleChecked(int pos, View view) {
        if (!((HashMap<String, String>) array_photos.get(pos)).containsKey("uploading")) {
            if (checkedItems.contains(pos)) {
                checkedItems.remove(checkedItems.indexOf(pos));
            } else {
                checkedItems.add(pos);
            }
            notifyDataSetChanged();
        }
    }

    public int getCheckedItemCount() {
        return checkedItems.size();
    }

    public ArrayList<Integer> getCheckedItems() {
        return checkedItems;
    }

    /**
     * Empties the list shared with the caller and the superclass without calling
     * notifyDataSetChanged.
     */
    @Override
    public void clear() {
        array_photos.clear();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Ids are positions, so the list treats the row at a given position as the same item across
     * redraws.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Rows whose map has a shadow key cannot be clicked or selected.
     */
    @Override
    public boolean isEnabled(int position) {
        return !((HashMap<String, String>) array_photos.get(position)).containsKey("shadow");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        HashMap<String, String> photo = array_photos.get(position);
        if (v == null) {
            // Upload rows return early, so they never get highlights or photo details. A progress
            // of "0" leaves the bar as the layout defines it, and any other value must parse as an
            // integer.
            if (photo.containsKey("uploading")) {
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.dash_photo_upload, null);

                TextView tx = (TextView) v.findViewById(R.id.document);
                tx.setText(photo.get("uploadName"));
                if (!photo.get("progress").equals("0")) {
                    ProgressBar pb = (ProgressBar) v.findViewById(R.id.progress);
                    pb.setIndeterminate(false);
                    int progress = Integer.parseInt(photo.get("progress"));
                    pb.setProgress(progress);
                }
                return v;
            } else {
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.dash_photos, null);
            }
        }

        // Outside multi mode the newly inflated row keeps its layout background.
        if (multiMode) {
            if (checkedItems == null) {
                checkedItems = new ArrayList<Integer>();
            }
            if (checkedItems.contains(position))
                setSelected(v);
            else
                setBackgroundTransparent(v);
        }
        if (photo != null) {
            // The updates label keeps its layout visibility unless the map has this key.
            if (photo.get("updates") != null) {
                TextView updates = (TextView) v.findViewById(R.id.updated);
                updates.setVisibility(View.VISIBLE);
                updates.setText(photo.get("updates"));
            }
            // Thumbnail URL: the urlUpload resource, then SavedPhotos/<constId>/98/<photoId>.ap4,
            // loaded through MyVolley.loadCollaboratorImage.
            String url = context.getString(R.string.urlUpload) + "SavedPhotos/"+photo.get("constId")+"/"+"98"+"/"+photo.get("photoId")+".ap4";
            NetworkImageView imgAvatar = (NetworkImageView) v.findViewById(R.id.photo_preview);
            MyVolley.loadCollaboratorImage(imgAvatar,url);

            TextView photo_desc = (TextView) v.findViewById(R.id.photodescription);
            photo_desc.setText(photo.get("description").trim());
            // Shows only the text before the first space, so "day time" shows "day"; a value with
            // no space is shown whole.
            String[] dateTaken = photo.get("dateUploaded").split(" ");

            TextView photo_det = (TextView) v.findViewById(R.id.photo_uploaded);
            photo_det.setText(context.getString(R.string.photo_uploaded)+" "+dateTaken[0]);

            TextView photo_size = (TextView) v.findViewById(R.id.photo_size);
            photo_size.setText(photo.get("size")+"KB");

            // Runs after the multi-mode styling, so the single selected row is highlighted even
            // when it is not checked.
            if (position == positionSelected)
                setSelected(v);


        }
        return v;
    }

    private Drawable ImageOperations(Context ctx, String url, String saveFilename) {
        Drawable drawable = null;
        try {
            drawable = Drawable.createFromStream((InputStream) this.fetch(url), "src");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    public Object fetch(String address) throws MalformedURLException, IOException {
        URL url = new URL(address);
        Object content = url.getContent();
        return content;
    }

    /**
     * Bold description and a yellow background; setBackgroundTransparent undoes both.
     */
    public void setSelected(View v) {
        TextView t = (TextView) v.findViewById(R.id.photodescription);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        v.setBackgroundColor(context.getResources().getColor(R.color.yellow_selected));
    }

    public void setBackgroundTransparent(View v) {
        v.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        TextView t = (TextView) v.findViewById(R.id.photodescription);
        t.setTypeface(Typeface.DEFAULT);
    }
    public void setPositionSelected(int pos){
        positionSelected=pos;
    }
    public int getPositionSelected(){
        return positionSelected;
    }
}
