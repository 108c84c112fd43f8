/*
 * Feeds a RecyclerView of photos from a list of string maps, choosing one of three row kinds for
 * each map: an upload row with a progress bar, a placeholder row, or a photo cell whose thumbnail
 * MyVolley fetches from a URL built from the map's ids. Each bound row carries its position as a
 * tag, and photo cells pass clicks and long clicks to the registered listeners, which can read
 * that tag. Selection is a list of checked positions. toggleSelection and selectView change that
 * list and the cell's overlay together, and binding redraws the overlay from the list.
 */
package com.ap4.mm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.android.volley.toolbox.NetworkImageView;
import com.ap4.mm.utils.MyVolley;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class AdapterPhotosGrid extends RecyclerView.Adapter<AdapterPhotosGrid.ViewHolder> implements
        View.OnClickListener, View.OnLongClickListener {
    /**
     * Highest position animated so far; setAnimation only slides in rows beyond it, so scrolling
     * back up does not replay the effect.
     */
    private int lastPosition = -1;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private final int UPLOAD_HOLDER = 0;
    private final int GRID_HOLDER = 1;
    private final int ITEM_GRID_HOLDER = 2;
    /**
     * Set by enterMultiMode, cleared by exitMultiMode and reported by isMultiMode; binding draws
     * overlays from mCheckItems whatever its value.
     */
    private boolean multiMode;
    private OnItemClickListener onItemClickListener;
    private OnLongItemClickListener onLongItemClickListener;
    /**
     * Holds the caller's list itself, so changes the caller makes, and clear, are seen on both
     * sides; the adapter sends no change notification of its own.
     */
    private ArrayList<HashMap<String, String>> array_photos;
    private int positionSelected = -1;
    /**
     * Adapter positions of checked photo cells, in the order they were checked.
     */
    private ArrayList<Integer> mCheckItems;
    Context context;

    public AdapterPhotosGrid(Context context, ArrayList<HashMap<String, String>> array) {
        setArray_photos(array);
        this.context = context;
        setCheckItems(new ArrayList<Integer>());
    }

    public void enterMultiMode() {
        multiMode = true;
    }

    /**
     * The list is replaced rather than cleared, so a list obtained earlier from getCheckItems
     * keeps its old positions.
     */
    public void exitMultiMode() {
        multiMode = false;
        if (!mCheckItems.isEmpty()) {
            mCheckItems = new ArrayList<>();
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Flips one position: a checked position becomes unchecked and an unchecked one becomes
     * checked, with the overlay updated to match.
     */
    public void toggleSelection(int postion, ViewHolder view) {
        selectView(postion, !getCheckItems().contains(postion), view);
    }

    /**
     * Does nothing when view is null, so the list and the overlay change together or not at all.
     * Removal uses Integer.valueOf so that List.remove matches by value and does not treat
     * position as an index.
     */
    public void selectView(int position, boolean value, ViewHolder view) {
        if (view != null) {
            if (value) {
                setSelected(view.itemView);
                getCheckItems().add(position);
            } else {
                setNotSelected(view.itemView);
                getCheckItems().remove(Integer.valueOf(position));
            }
        }
    }

    public int getSelectCount() {
        return getCheckItems().size();
    }

    public void setOnLongItemClickListener(OnLongItemClickListener onLongItemClickListener) {
        this.onLongItemClickListener = onLongItemClickListener;
    }

    /**
     * Empties the shared list in place, so the caller's list is emptied too, and no change
     * notification is sent.
     */
    public void clear() {
        getArray_photos().clear();
    }

    /**
     * Reached only from photo cells, the only views given this listener. onItemClickListener is
     * called without a null check, so it must be set before the first click.
     */
    @Override
    public void onClick(View v) {
        onItemClickListener.onItemClick(v);
    }

    /**
     * Returning true consumes the long press, so no ordinary click follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        onLongItemClickListener.onLongItemClick(v);
        return true;
    }

    public ArrayList<Integer> getCheckItems() {
        return mCheckItems;
    }

    public void setCheckItems(ArrayList<Integer> checkItems) {
        this.mCheckItems = checkItems;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    /**
     * getItemViewType only yields these three codes, so the trailing null is not reached through
     * it. Only photo cells get click listeners; upload and placeholder rows do not respond to
     * taps.
     */
    @Override
    public AdapterPhotosGrid.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;

        switch (viewType) {
            case UPLOAD_HOLDER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_upload_item_grid, parent, false);
                return new UploadHolder(v);
            case GRID_HOLDER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_photos_header, parent, false);
                return new GridHolder(v);
            case ITEM_GRID_HOLDER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item_grid, parent, false);
                v.setOnClickListener(this);
                v.setOnLongClickListener(this);
                return new ItemGridHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> photo = getArray_photos().get(position);
        // The tag lets click listeners, which receive only the View, recover the row's position.
        holder.itemView.setTag(position);
        // Checks keys in the same order as getItemViewType, so each cast meets the holder type
        // created for this position.
        if (photo.containsKey("uploading")) {
            UploadHolder upload = (UploadHolder) holder;
            // progress is a whole-number string: "0" shows an indeterminate bar, while "42" gives
            // a determinate bar at 42; a non-numeric value makes parseInt throw.
            if (!photo.get("progress").equals("0")) {
                upload.pb.setIndeterminate(false);
                int progress = Integer.parseInt(photo.get("progress"));
                upload.pb.setProgress(progress);
            } else {
                upload.pb.setIndeterminate(true);
            }
        } else if (!photo.containsKey("whiteGrid")) {
            ItemGridHolder itemGridHolder = (ItemGridHolder) holder;

            // A recycled cell may still show another item's overlay, so the overlay is set one way
            // or the other on every bind.
            if (getCheckItems().contains(position)) {
                setSelected(itemGridHolder.itemView);
            } else {
                setNotSelected(itemGridHolder.itemView);
            }
            if (photo != null) {
                // Thumbnail address: the urlUpload string resource, then
                // SavedPhotos/<constId>/148/<photoId>.ap4; the default drawable shows until
                // MyVolley delivers the image.
                String url = context.getString(R.string.urlUpload) + "SavedPhotos/" + photo.get("constId") + "/" + "148" + "/"
                        + photo.get("photoId") + ".ap4";
                itemGridHolder.imgAvatar.setDefaultImageResId(R.drawable.file_225);
                MyVolley.loadImage(itemGridHolder.imgAvatar,url);
                // Flags the map itself, so the caller's list records that this photo has been
                // requested.
                photo.put("loadedPhoto", "true");
            }
        }
    }

    public void setSelected(View v) {
        v.findViewById(R.id.overlaySelected).setVisibility(View.VISIBLE);
    }

    public void setNotSelected(View v) {
        v.findViewById(R.id.overlaySelected).setVisibility(View.GONE);
    }

    /**
     * Slides the view in from the left over 500 ms, once for each new highest position.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            viewToAnimate.getAnimation().setDuration(500);
            lastPosition = position;
        }
    }

    /**
     * Stops any running animation on photo cells leaving the window, so a recycled cell does not
     * carry it to a new position.
     */
    @Override
    public void onViewDetachedFromWindow(AdapterPhotosGrid.ViewHolder holder) {
        if (holder instanceof ItemGridHolder) {
            ((ItemGridHolder) holder).clearAnimation();
        }
    }

    public HashMap<String, String> getItem(int location) {
        return array_photos.get(location);
    }

    /**
     * Ids equal positions, so an item's id changes whenever items before it are inserted or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return array_photos.size();
    }

    @Override
    public int getItemViewType(int position) {
        HashMap<String, String> photo = getArray_photos().get(position);
        return (photo.containsKey("uploading")) ? UPLOAD_HOLDER : (photo.containsKey("whiteGrid")) ? GRID_HOLDER : ITEM_GRID_HOLDER;
    }

    /**
     * Turns the result of fetch into a Drawable, casting it to an InputStream; URL and I/O errors
     * are printed and give null.
     */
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

    /**
     * Opens the URL and returns URL.getContent(), whose type depends on the content handler; a
     * malformed address or an I/O error is thrown to the caller.
     */
    public Object fetch(String address) throws MalformedURLException, IOException {
        URL url = new URL(address);
        Object content = url.getContent();
        return content;
    }

    public ArrayList<HashMap<String, String>> getArray_photos() {
        return array_photos;
    }

    public void setArray_photos(ArrayList<HashMap<String, String>> array_photos) {
        this.array_photos = array_photos;
    }

    /**
     * Common base type, so onCreateViewHolder can return any of the three row holders.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }

    public class UploadHolder extends AdapterPhotosGrid.ViewHolder {
        ProgressBar pb;

        public UploadHolder(View itemView) {
            super(itemView);
            pb = (ProgressBar) itemView.findViewById(R.id.progress);
        }
    }

    public class GridHolder extends AdapterPhotosGrid.ViewHolder {
        public GridHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the NetworkImageView that MyVolley loads the thumbnail into.
     */
    public class ItemGridHolder extends AdapterPhotosGrid.ViewHolder {
        NetworkImageView imgAvatar;
        public ItemGridHolder(View itemView) {
            super(itemView);
            imgAvatar = (NetworkImageView) itemView.findViewById(R.id.photoImage);
        }

        public void clearAnimation() {
            itemView.clearAnimation();
        }
    }

    /**
     * Callbacks receive the row view, whose tag holds the adapter position.
     */
    public interface OnLongItemClickListener {
        public void onLongItemClick(View v);
    }

    public interface OnItemClickListener {
        public void onItemClick(View v);
    }
}
