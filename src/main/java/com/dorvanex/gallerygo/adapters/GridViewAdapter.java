/*
 * Shows a grid of gallery media with month header rows between them, and runs a multi-select mode
 * for the hosting MainActivity. Each list entry with a non-empty month string becomes a header
 * row, and every other entry becomes a square thumbnail loaded with Glide. A long press on a
 * thumbnail turns selection on and adds that item. While selection is on, taps toggle items and
 * report the count to MainActivity; otherwise a tap opens GalleryViewerActivity at the item's
 * index among media rows only. selectAll, deleteItems and resetSelection all act on one selection
 * list, and getSelectedItems returns that same list object.
 */
package com.dorvanex.gallerygo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanex.gallerygo.R;
import com.dorvanex.gallerygo.activities.GalleryViewerActivity;
import com.dorvanex.gallerygo.activities.MainActivity;
import com.dorvanex.gallerygo.glide.GlideApp;
import com.dorvanex.gallerygo.models.GalleryItem;

import java.util.ArrayList;

public class GridViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the caller's list, not a copy, so deleteItems also removes entries from the list the
     * caller holds.
     */
    private ArrayList<GalleryItem> mGalleryItemList;
    /**
     * These are the view type codes. getItemViewType returns one of them, and onCreateViewHolder
     * and onBindViewHolder branch on it.
     */
    private static final int ITEM_TYPE = 23;
    private static final int MONTH_TYPE = 26;
    private Context mContext;
    /**
     * Every GalleryViewHolder bind gets this same list by reference, so each row's tap listener
     * changes the adapter's selection directly.
     */
    private ArrayList<GalleryItem> mSelectedItems = new ArrayList<>();
    /**
     * When true, thumbnails show select or deselect marks and taps toggle selection instead of
     * opening the viewer.
     */
    public boolean mSelectionStarted = false;

    /**
     * The context is cast to MainActivity whenever the selection changes, so it must be a
     * MainActivity.
     */
    public GridViewAdapter(Context context, ArrayList<GalleryItem> galleryItemList) {
        this.mGalleryItemList = galleryItemList;
        this.mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Any type other than MONTH_TYPE gets a thumbnail holder.
        if (viewType == MONTH_TYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_month, parent, false);
            return new MonthViewHolder(v);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_square_image, parent, false);
            return new GalleryViewHolder(view);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GalleryItem current = mGalleryItemList.get(position);

        if (holder.getItemViewType() == MONTH_TYPE && holder instanceof MonthViewHolder) {
            ((MonthViewHolder) holder).bind(current.month);
        }

        // The holder gets the adapter, the full list and the selection list, so its tap listener
        // can toggle items, refresh its own row and work out the viewer index itself.
        if (holder.getItemViewType() == ITEM_TYPE && holder instanceof GalleryViewHolder) {
            GalleryViewHolder galleryViewHolder = (GalleryViewHolder) holder;
            galleryViewHolder.bind(
                    this,
                    current,
                    mContext,
                    mGalleryItemList,
                    position,
                    mSelectionStarted,
                    mSelectedItems);

            // This is set here rather than in the holder so it can turn on the adapter-wide flag.
            // notifyDataSetChanged then rebinds every row, so all thumbnails show their marks and
            // their tap listeners are rebuilt with selection on.
            galleryViewHolder.mImgGalleryItem.setOnLongClickListener(v -> {
                mSelectionStarted = true;
                // The contains check keeps a second long press on an already selected item from
                // adding a duplicate.
                if (!mSelectedItems.contains(current)) mSelectedItems.add(current);
                notifyDataSetChanged();
                ((MainActivity) mContext).selectionStarted();
                ((MainActivity) mContext).updateSelectionCount(mSelectedItems.size());
                return true;
            });
        }
    }

    @Override
    public int getItemCount() {
        return mGalleryItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null or empty month marks a media row, and any non-empty month string makes the row a
        // header, whatever else the item holds.
        if (mGalleryItemList.get(position).month != null && mGalleryItemList.get(position).month.length() > 0) {
            return MONTH_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    /**
     * Only media rows are selected: header rows have no file to share or delete.
     */
    public void selectAll() {
        // Clearing first means manual picks made before selectAll are not added twice.
        mSelectedItems.clear();
        for (int i = 0; i < mGalleryItemList.size(); i++) {
            if (getItemViewType(i) == ITEM_TYPE) mSelectedItems.add(mGalleryItemList.get(i));
        }
        notifyDataSetChanged();
        ((MainActivity) mContext).updateSelectionCount(mSelectedItems.size());
    }

    public void deleteItems() {
        // removeAll drops every entry equal to a selected one. The grid is then redrawn by
        // resetSelection.
        mGalleryItemList.removeAll(mSelectedItems);
        resetSelection();
    }

    public void resetSelection() {
        // The flag is cleared before the refresh, so the rebind hides all marks and restores
        // normal tap behaviour.
        mSelectionStarted = false;
        notifyDataSetChanged();
        mSelectedItems.clear();
    }

    public ArrayList<GalleryItem> getSelectedItems() {
        return mSelectedItems;
    }



    /* ========== ViewHolders starts here ========== */
    static class GalleryViewHolder extends RecyclerView.ViewHolder {

        private ImageView mImgPlayIcon, mImgGalleryItem, mImgVideoIcon, mImgSelect, mImgDeselect;
        private View mViewSelect;

        GalleryViewHolder(View v) {
            super(v);
            mImgPlayIcon = v.findViewById(R.id.imgPlayIcon);
            mImgGalleryItem = v.findViewById(R.id.imgGalleryItem);
            mImgVideoIcon = v.findViewById(R.id.imgVideoIcon);
            mImgSelect = v.findViewById(R.id.imgSelect);
            mImgDeselect = v.findViewById(R.id.imgDeselect);
            mViewSelect = v.findViewById(R.id.viewSelect);
        }

        void bind(GridViewAdapter adapter, GalleryItem item, Context context, ArrayList<GalleryItem> galleryItemList, int position, boolean selectionStarted, ArrayList<GalleryItem> selectedItems) {

            // The type is matched by substring, so any type containing "video" shows the video and
            // play icons.
            if (item.type.contains("video")) {
                mImgVideoIcon.setVisibility(View.VISIBLE);
                mImgPlayIcon.setVisibility(View.VISIBLE);
            } else {
                mImgVideoIcon.setVisibility(View.GONE);
                mImgPlayIcon.setVisibility(View.GONE);
            }

            // The placeholder is shown until Glide has loaded item.path into the thumbnail.
            GlideApp.with(context)
                    .load(item.path)
                    .placeholder(R.drawable.ic_photo_placeholder)
                    .into(mImgGalleryItem);

            /* Update UI according to selection */
            if (selectionStarted) {
                if (selectedItems.contains(item)) {
                    mImgDeselect.setVisibility(View.GONE);
                    mImgSelect.setVisibility(View.VISIBLE);
                    mViewSelect.setVisibility(View.VISIBLE);
                } else {
                    mViewSelect.setVisibility(View.GONE);
                    mImgSelect.setVisibility(View.GONE);
                    mImgDeselect.setVisibility(View.VISIBLE);
                }
            } else {
                mImgSelect.setVisibility(View.GONE);
                mImgDeselect.setVisibility(View.GONE);
                mViewSelect.setVisibility(View.GONE);
            }

            mImgGalleryItem.setOnClickListener(view -> {
                // selectionStarted is the value captured at bind time. The long press calls
                // notifyDataSetChanged, so every listener is rebuilt with the new value.
                if (selectionStarted) {
                    if (selectedItems.contains(item)) {
                        selectedItems.remove(item);
                        // Only this row is rebound, which redraws its mark.
                        adapter.notifyItemChanged(position);
                    } else {
                        selectedItems.add(item);
                        adapter.notifyItemChanged(position);
                    }

                    ((MainActivity) context).updateSelectionCount(selectedItems.size());
                } else {
                    // The viewer index counts media rows only. For example, with the list [header,
                    // A, B, header, C], a tap on C at position 4 builds [A, B, C], and indexOf
                    // gives 2.
                    GalleryItem clickedItem = galleryItemList.get(position);
                    ArrayList<GalleryItem> imagesToShowInSlider = new ArrayList<>();
                    for (GalleryItem galleryItem : galleryItemList) {
                        if (galleryItem.month == null || galleryItem.month.length() <= 0) {
                            imagesToShowInSlider.add(galleryItem);
                        }
                    }
                    int clickedImagePosition = imagesToShowInSlider.indexOf(clickedItem);
                    GalleryViewerActivity.start(context, clickedImagePosition);
                }
            });
        }
    }

    static class MonthViewHolder extends RecyclerView.ViewHolder {
        private TextView mTxtMonth;

        MonthViewHolder(View v) {
            super(v);
            mTxtMonth = v.findViewById(R.id.txtMonth);
        }

        void bind(String month) {
            mTxtMonth.setText(month);
        }
    }
}
