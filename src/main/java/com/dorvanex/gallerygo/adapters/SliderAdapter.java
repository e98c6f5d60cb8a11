/*
 * Builds the full-screen pages of GalleryViewerActivity's ViewPager, one per gallery item. Each
 * page shows either a zoomable photo loaded with Glide or a VideoView with play, pause, seek bar
 * and time labels. Pressing play starts the video, writes its length and posts an UpdateTimeTask
 * on a shared Handler, which refreshes the current time and seek bar once a second. hidePlayerUi
 * and showPlayerUi take one page's views as arguments and record in mControlsVisibility whether
 * controls are shown. Taps on the photo or video, and each start of playback, are reported through
 * TouchCallBack, which the context must implement.
 */
package com.dorvanex.gallerygo.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.github.chrisbanes.photoview.PhotoView;
import com.dorvanex.gallerygo.R;
import com.dorvanex.gallerygo.activities.GalleryViewerActivity;
import com.dorvanex.gallerygo.glide.GlideApp;
import com.dorvanex.gallerygo.models.GalleryItem;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SliderAdapter extends PagerAdapter {

    /**
     * This is the caller's list, not a copy, so removeView deletes from it.
     */
    private ArrayList<GalleryItem> mGalleryItems;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Only hidePlayerUi and showPlayerUi write this; true means the player controls are meant to
     * be shown.
     */
    public boolean mControlsVisibility = true;
    /**
     * The Handler is bound to the looper of the thread that builds the adapter. UpdateTimeTask
     * runs there and changes views there.
     */
    private Handler mHandler;
    private UpdateTimeTask mUpdateTimeTask;
    private TouchCallBack mTouchCallBack;

    public SliderAdapter(Context context, ArrayList<GalleryItem> galleryItems) {
        this.mContext = context;
        this.mGalleryItems = galleryItems;
        this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mHandler = new Handler();
        // The cast throws ClassCastException unless the context is a GalleryViewerActivity, which
        // is also the TouchCallBack.
        this.mTouchCallBack = (GalleryViewerActivity) context;
    }

    @Override
    public int getCount() {
        // A null list reports zero pages.
        if (mGalleryItems != null) {
            return mGalleryItems.size();
        } else {
            return 0;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key object, so comparing by identity
        // is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // attachToRoot is false because the view is added to the container explicitly before it is
        // returned.
        final View itemView = mLayoutInflater.inflate(R.layout.item_gallery_file, container, false);

        /* Find all the java-object */
        final PhotoView photoView = itemView.findViewById(R.id.photoView);
        final TextView mTxtVideoLength = itemView.findViewById(R.id.txtVideoLength);
        final TextView mTxtCurrentProgress = itemView.findViewById(R.id.txtCurrentProgress);
        final AppCompatSeekBar mSeekBarProgress = itemView.findViewById(R.id.seekBarProgress);
        final ImageView mImgPauseBtn = itemView.findViewById(R.id.imgPauseBtn);
        final ImageView mImgPlayBtn = itemView.findViewById(R.id.imgPlayBtn);
        final VideoView mVideoView = itemView.findViewById(R.id.videoView);

        /* Tag the views with their name and the page position */
        // Each tag is a name plus the page position, for example "videoView3" on page 3, so a
        // page's views can be found by tag string.
        mTxtVideoLength.setTag("txtVideoLength" + position);
        mTxtCurrentProgress.setTag("txtCurrentProgress" + position);
        mSeekBarProgress.setTag("seekBarProgress" + position);
        mImgPauseBtn.setTag("imgPauseBtn" + position);
        mImgPlayBtn.setTag("imgPlayBtn" + position);
        mVideoView.setTag("videoView" + position);

        /* Loading the images or video with Glide and also set the visibility of the view */
        GalleryItem current = mGalleryItems.get(position);

        // The same substring test as the grid applies: a type containing "video" gets the player,
        // and any other type gets the photo.
        if (current.type.contains("video")) {
            photoView.setVisibility(View.GONE);
            mImgPauseBtn.setVisibility(View.GONE);

            mVideoView.setVisibility(View.VISIBLE);
            mImgPlayBtn.setVisibility(View.VISIBLE);
            mTxtVideoLength.setVisibility(View.VISIBLE);
            mTxtCurrentProgress.setVisibility(View.VISIBLE);
            mSeekBarProgress.setVisibility(View.VISIBLE);

            mVideoView.setVideoURI(Uri.parse(current.path));
            // Before the first play, the video is positioned at 100 ms rather than at 0.
            mVideoView.seekTo(100);
        } else {
            mImgPauseBtn.setVisibility(View.GONE);
            mImgPlayBtn.setVisibility(View.GONE);

            mTxtVideoLength.setVisibility(View.GONE);
            mTxtCurrentProgress.setVisibility(View.GONE);
            mSeekBarProgress.setVisibility(View.GONE);

            mVideoView.setVisibility(View.GONE);
            photoView.setVisibility(View.VISIBLE);
            GlideApp.with(mContext).load(current.path).into(photoView);
        }

        /* ===== Handling the OnClickListeners */
        mImgPlayBtn.setOnClickListener(v -> {
            // Only a video that is not playing is started; if it is already playing, only the
            // pause button is shown.
            if (!mVideoView.isPlaying()) {
                mImgPlayBtn.setVisibility(View.GONE);
                mImgPauseBtn.setVisibility(View.VISIBLE);
                playVideo(
                        mVideoView,
                        mTxtVideoLength,
                        mTxtCurrentProgress,
                        mSeekBarProgress
                );
            } else {
                mImgPlayBtn.setVisibility(View.GONE);
                mImgPauseBtn.setVisibility(View.VISIBLE);
            }
        });


        // Pausing keeps the playback position, so the next play resumes from it, and the running
        // UpdateTimeTask keeps refreshing the labels.
        mImgPauseBtn.setOnClickListener(v -> {
            if (mVideoView.isPlaying()) {
                mImgPauseBtn.setVisibility(View.GONE);
                mImgPlayBtn.setVisibility(View.VISIBLE);
                mVideoView.pause();
            } else {
                mImgPauseBtn.setVisibility(View.GONE);
                mImgPlayBtn.setVisibility(View.VISIBLE);
            }
        });

        // Both the photo and the video report taps to GalleryViewerActivity through TouchCallBack.
        photoView.setOnClickListener(v -> mTouchCallBack.clickedView());
        mVideoView.setOnClickListener(v -> mTouchCallBack.clickedView());

        // The pager needs the page added to the container here, and the same view is returned as
        // its key.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast requires the root of item_gallery_file to be a ConstraintLayout.
        container.removeView((ConstraintLayout) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // The pager passes the key objects returned by instantiateItem. Any object not found in
        // the item list yields POSITION_NONE, which makes the pager destroy and rebuild that page
        // after notifyDataSetChanged.
        if (mGalleryItems.contains(object)) {
            return mGalleryItems.indexOf(object);
        } else {
            return POSITION_NONE;
        }
    }

    public GalleryItem getCurrentGalleryItem(int position) {
        return mGalleryItems.get(position);
    }

    public void removeView(int position) {
        // Removing from the list and then notifying shifts every later page down by one.
        mGalleryItems.remove(position);
        notifyDataSetChanged();
    }

    private void playVideo(VideoView videoView, TextView txtVideoLength, TextView txtCurrentProgress, AppCompatSeekBar seekBarProgress) {
        videoView.start();
        // The duration is split into whole hours, leftover minutes and leftover seconds. For
        // example, 3,725,000 ms gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds,
        // shown as 01:02:05.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration()) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(videoView.getDuration()));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(videoView.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videoView.getDuration()));
        long hours = TimeUnit.MILLISECONDS.toHours(videoView.getDuration());

        String videoDuration = String.format(Locale.US, "%02d:%02d:%02d",
                hours,
                minutes,
                seconds
        );

        txtVideoLength.setText(videoDuration);
        // This starts the once-a-second refresh of the current time and seek bar.
        updateProgressBar(txtCurrentProgress, videoView, seekBarProgress);

        // Each play press sets a new listener, which replaces the one set by the previous press.
        seekBarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags seek. Progress set by UpdateTimeTask also calls this
                    // listener, with fromUser false, so it never seeks back.
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                /* no use of this code yet */
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                /* no use of this code yet */
            }
        });

        // Starting playback reports a click, the same as tapping the video.
        mTouchCallBack.clickedView();
    }

    private void updateProgressBar(TextView textView, VideoView videoView, AppCompatSeekBar appCompatSeekBar) {
        mUpdateTimeTask = new UpdateTimeTask(textView, videoView, appCompatSeekBar);
        // The first refresh runs one second after play, so the current time label keeps its old
        // text until then.
        mHandler.postDelayed(mUpdateTimeTask, 1000);
    }

    /**
     * Every player control is hidden whatever the item type. The caller passes the views of one
     * page.
     */
    public void hidePlayerUi(ImageView imgPauseBtn, ImageView imgPlayBtn, TextView txtVideoLength, TextView txtCurrentProgress, AppCompatSeekBar seekBarProgress) {
        mControlsVisibility = false;
        imgPauseBtn.setVisibility(View.GONE);
        imgPlayBtn.setVisibility(View.GONE);
        txtVideoLength.setVisibility(View.GONE);
        txtCurrentProgress.setVisibility(View.GONE);
        seekBarProgress.setVisibility(View.GONE);
    }

    public void showPlayerUi(VideoView videoView, ImageView imgPlayBtn, ImageView imgPauseBtn, TextView txtVideoLength, TextView txtCurrentProgress, AppCompatSeekBar seekBarProgress, int position) {
        mControlsVisibility = true;
        // Photo pages only get the flag set, since they have no player controls to show.
        if (mGalleryItems.get(position).type.contains("video")) {
            txtVideoLength.setVisibility(View.VISIBLE);
            txtCurrentProgress.setVisibility(View.VISIBLE);
            seekBarProgress.setVisibility(View.VISIBLE);

            // The play or pause button is chosen from the actual playing state, not from the last
            // button pressed.
            if (videoView.isPlaying()) {
                imgPlayBtn.setVisibility(View.GONE);
                imgPauseBtn.setVisibility(View.VISIBLE);
            } else {
                imgPauseBtn.setVisibility(View.GONE);
                imgPlayBtn.setVisibility(View.VISIBLE);
            }
        }
    }


    /* ========== Callback for clicks on the shown item ========== */
    public interface TouchCallBack {
        /**
         * This is called when a page's photo or video is tapped and each time playback starts.
         */
        void clickedView();
    }

    /* ========== Default Runnable implementation, Which are handling the updating time-sensitive data ========== */
    public class UpdateTimeTask implements Runnable {

        private TextView textView;
        private VideoView videoView;
        private AppCompatSeekBar appCompatSeekBar;

        UpdateTimeTask(TextView textView, VideoView videoView, AppCompatSeekBar appCompatSeekBar) {
            this.textView = textView;
            this.videoView = videoView;
            this.appCompatSeekBar = appCompatSeekBar;
        }

        @Override
        public void run() {
            // A page destroyed by the pager, or a closed viewer, has its views detached: stop.
            if (!videoView.isAttachedToWindow()) return;
            // The current position is formatted the same way as the duration in playVideo; for
            // example, 65,000 ms gives 0 hours, 1 − 0 = 1 minute and 65 − 60 = 5 seconds, shown as
            // 00:01:05.
            String videoDuration = String.format(
                    Locale.US,
                    "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(videoView.getCurrentPosition()),
                    TimeUnit.MILLISECONDS.toMinutes(videoView.getCurrentPosition()) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(videoView.getCurrentPosition())),
                    TimeUnit.MILLISECONDS.toSeconds(videoView.getCurrentPosition()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videoView.getCurrentPosition()))
            );

            textView.setText(videoDuration);
            // Max is set again on each tick, so the seek bar's range is the duration in
            // milliseconds. Progress then uses the same units that onProgressChanged passes to
            // seekTo.
            appCompatSeekBar.setMax(videoView.getDuration());
            appCompatSeekBar.setProgress(videoView.getCurrentPosition());
            // This reposts itself every second, whether the video is playing or paused, for as
            // long as its page is shown.
            mHandler.postDelayed(this, 1000);
        }
    }
}
