/*
 * Shows the gallery's media one page at a time in a ViewPager and lets the user share or delete
 * the page in view. It opens at the page index passed in the launching intent. SliderAdapter
 * builds the pages from MainActivity.loadGalleryItems, and the tests show that pages count media
 * only: grid row 4 arrives as page 2 once the two month headers are left out. Taps on a page come
 * back through clickedView, which shows or hides the adapter's player controls and the top bar
 * together. Share and delete both act on the item at the pager's current index.
 */
package com.dorvanex.gallerygo.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.viewpager.widget.ViewPager;

import com.dorvanex.gallerygo.R;
import com.dorvanex.gallerygo.adapters.SliderAdapter;
import com.dorvanex.gallerygo.models.GalleryItem;
import com.dorvanex.gallerygo.utils.Utils;

import java.io.File;

/**
 * Full screen pager over every media item, in grid order, opened at the tapped one.
 */
public class GalleryViewerActivity extends AppCompatActivity implements SliderAdapter.TouchCallBack {

    /**
     * Extra key that start writes and onCreate reads back; a missing extra opens the first page.
     */
    private static final String POSITION = "position";

    private ViewPager mViewPager;
    private SliderAdapter mAdapter;
    private View mViewerBar;

    /**
     * The position is a page index into the media-only list, not a grid row; the caller converts
     * it, for example grid row 4 to page 2.
     */
    public static void start(Context context, int position) {
        Intent intent = new Intent(context, GalleryViewerActivity.class);
        intent.putExtra(POSITION, position);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_viewer);

        mViewerBar = findViewById(R.id.viewerBar);
        mViewPager = findViewById(R.id.viewPager);
        // The list is loaded again here rather than passed in the intent, so the incoming position
        // must index this list in the same order the caller counted.
        mAdapter = new SliderAdapter(this, MainActivity.loadGalleryItems(this));
        mViewPager.setAdapter(mAdapter);
        // Passing false skips the scroll animation, so the first page drawn is already the tapped
        // item.
        mViewPager.setCurrentItem(getIntent().getIntExtra(POSITION, 0), false);

        findViewById(R.id.imgShare).setOnClickListener(v -> share());
        findViewById(R.id.imgDelete).setOnClickListener(v -> delete());
    }

    @Override
    public void clickedView() {
        // SliderAdapter tags each page's views with their name plus the page position.
        int position = mViewPager.getCurrentItem();
        // Each tag is a view name plus the current page index, for example "videoView1", so pages
        // the pager keeps alive beside this one are not touched.
        VideoView videoView = mViewPager.findViewWithTag("videoView" + position);
        ImageView imgPlayBtn = mViewPager.findViewWithTag("imgPlayBtn" + position);
        ImageView imgPauseBtn = mViewPager.findViewWithTag("imgPauseBtn" + position);
        TextView txtVideoLength = mViewPager.findViewWithTag("txtVideoLength" + position);
        TextView txtCurrentProgress = mViewPager.findViewWithTag("txtCurrentProgress" + position);
        AppCompatSeekBar seekBarProgress = mViewPager.findViewWithTag("seekBarProgress" + position);

        // The adapter's flag records whether the controls are up, so the same tap hides them when
        // shown and shows them when hidden, and the viewer bar follows in step.
        if (mAdapter.mControlsVisibility) {
            mAdapter.hidePlayerUi(imgPauseBtn, imgPlayBtn, txtVideoLength, txtCurrentProgress, seekBarProgress);
            mViewerBar.setVisibility(View.GONE);
        } else {
            mAdapter.showPlayerUi(videoView, imgPlayBtn, imgPauseBtn, txtVideoLength, txtCurrentProgress, seekBarProgress, position);
            mViewerBar.setVisibility(View.VISIBLE);
        }
    }

    private void share() {
        // The item is taken at the pager's current index, so it is whatever page is on screen when
        // share is tapped.
        GalleryItem item = mAdapter.getCurrentGalleryItem(mViewPager.getCurrentItem());
        Intent intentShareFile = new Intent(Intent.ACTION_SEND);
        // The MIME type comes from the item, and the file goes out as a content URI from
        // Utils.getUri; the tests check its content scheme.
        intentShareFile.setType(item.type);
        intentShareFile.putExtra(Intent.EXTRA_STREAM, Utils.getUri(this, new File(item.path)));
        startActivity(intentShareFile);
    }

    private void delete() {
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete this file?")
                .setPositiveButton("DELETE", (dialog, which) -> {
                    // The position is read inside the confirm callback, so it is the page on
                    // screen when DELETE is pressed.
                    int position = mViewPager.getCurrentItem();
                    File file = new File(mAdapter.getCurrentGalleryItem(position).path);
                    if (file.delete()) {
                        // The scan broadcast carries the deleted file's URI so the media store can
                        // update its entry; it is sent only when the delete succeeds.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    }
                    // Removing the page shifts later pages down one; deleting page 2 of 3 leaves
                    // the pager on page 1.
                    mAdapter.removeView(position);
                    // With no pages left the viewer closes instead of showing an empty pager.
                    if (mAdapter.getCount() == 0) finish();
                })
                .setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
