/*
 * Opens the viewer the way a user would: it taps a grid row and then builds the activity from the
 * intent that the tap started. The page helper finds views by name plus the pager's current index,
 * the same tagging the activity uses, so each helper reads only the page on screen. The tests
 * cover the starting page, video playback and its time labels, toggling the controls, sharing as a
 * content URI, and deleting until no page is left.
 */
package com.dorvanex.gallerygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvanex.gallerygo.activities.GalleryViewerActivity;
import com.dorvanex.gallerygo.activities.MainActivity;
import com.dorvanex.gallerygo.adapters.SliderAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

public class GalleryViewerActivityTest extends GalleryTestBase {

    /** Taps the grid row at that position and opens the viewer with the intent the tap starts. */
    private GalleryViewerActivity open(int row) throws Exception {
        // In twoMonths rows 1, 2 and 4 are media, so open(1) lands on the March video and open(4)
        // lands on the February image.
        twoMonths();
        MainActivity main = startMain(true).get();
        RecyclerView grid = main.findViewById(R.id.rvGalleryItems);
        row(grid, row).findViewById(R.id.imgGalleryItem).performClick();
        // Under Robolectric the tap only records the intent; building the viewer from it tests the
        // position extra that MainActivity wrote.
        Intent intent = shadowOf(main).getNextStartedActivity();
        GalleryViewerActivity viewer = Robolectric.buildActivity(GalleryViewerActivity.class, intent).setup().get();
        idle();
        return viewer;
    }

    private static View page(GalleryViewerActivity viewer, String name) {
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        // The tag is a name followed by the page index, for example "imgPlayBtn2" on page 2.
        return pager.findViewWithTag(name + pager.getCurrentItem());
    }

    private static String text(GalleryViewerActivity viewer, String name) {
        return ((TextView) page(viewer, name)).getText().toString();
    }

    @Test
    public void opensOnTappedItemAmongAllItems() throws Exception {
        // Row 4 is the February image; without the two headers it becomes page 2 of 3 media pages.
        GalleryViewerActivity viewer = open(4);
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(februaryImage.getPath(), ((SliderAdapter) pager.getAdapter()).getCurrentGalleryItem(2).path);
        // On an image page the play button stays hidden.
        assertEquals(View.GONE, page(viewer, "imgPlayBtn").getVisibility());

        pager.setCurrentItem(0, false);
        idle();
        // Page 0 is b.mp4, the newest file, so its VideoView is visible.
        assertEquals(View.VISIBLE, page(viewer, "videoView").getVisibility());
    }

    @Test
    public void playsPausesAndShowsTimesOfVideo() throws Exception {
        GalleryViewerActivity viewer = open(1);
        VideoView video = (VideoView) page(viewer, "videoView");
        ShadowVideoView shadowVideo = shadowOf(video);
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, so the length label must read "01:02:05".
        shadowVideo.setDuration(3725000);

        page(viewer, "imgPlayBtn").performClick();
        assertTrue(video.isPlaying());
        assertEquals("01:02:05", text(viewer, "txtVideoLength"));

        SeekBar seekBar = (SeekBar) page(viewer, "seekBarProgress");
        // Acts as a user drag to 65000 ms, or 65 s. After one second of looper time the progress
        // label reads "00:01:05", and the bar's maximum equals the duration.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        shadowOf(viewer.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01:05", text(viewer, "txtCurrentProgress"));
        assertEquals(65000, seekBar.getProgress());
        assertEquals(3725000, seekBar.getMax());

        // Playing hid the controls; a tap shows them with pause, which pauses.
        page(viewer, "videoView").performClick();
        // Pause is offered while the video plays, and pressing it brings the play button back.
        assertEquals(View.VISIBLE, page(viewer, "imgPauseBtn").getVisibility());
        page(viewer, "imgPauseBtn").performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, page(viewer, "imgPlayBtn").getVisibility());

        // Once the pager destroys the played page, its progress ticks stop.
        TextView progress = (TextView) page(viewer, "txtCurrentProgress");
        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        // The progress label of the played page is kept in a local so it can still be watched
        // after the page change.
        idle();
        // The label is blanked after the move; if progress ticks were still writing to it, text
        // would come back during the two seconds idled below.
        progress.setText("");
        shadowOf(viewer.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", progress.getText().toString());
    }

    @Test
    public void tapHidesThenShowsControls() throws Exception {
        GalleryViewerActivity viewer = open(1);
        View bar = viewer.findViewById(R.id.viewerBar);

        // The first tap hides the play button, the seek bar and the viewer bar; the second tap
        // restores them, following the adapter's visibility flag.
        page(viewer, "videoView").performClick();
        assertEquals(View.GONE, page(viewer, "imgPlayBtn").getVisibility());
        assertEquals(View.GONE, page(viewer, "seekBarProgress").getVisibility());
        assertEquals(View.GONE, bar.getVisibility());

        page(viewer, "videoView").performClick();
        assertEquals(View.VISIBLE, page(viewer, "imgPlayBtn").getVisibility());
        assertEquals(View.VISIBLE, page(viewer, "txtVideoLength").getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void sharesShownItemAsContentUri() throws Exception {
        // Page 2 is c.jpg, so the stream URI's path must end with that name.
        GalleryViewerActivity viewer = open(4);
        viewer.findViewById(R.id.imgShare).performClick();

        Intent intent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content scheme shows that the file went out through the FileProvider rather than as
        // a file URI.
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getPath().endsWith("/c.jpg"));
    }

    /**
     * Opens the confirm dialog and presses the given button; idle lets the deletion and adapter
     * changes settle before the checks.
     */
    private void delete(GalleryViewerActivity viewer, int button) {
        viewer.findViewById(R.id.imgDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void deletesShownItemAfterConfirmationAndClosesWhenNoneLeft() throws Exception {
        GalleryViewerActivity viewer = open(4);
        ViewPager pager = viewer.findViewById(R.id.viewPager);

        // Cancel leaves both the file and the page count untouched.
        delete(viewer, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(februaryImage.exists());
        assertEquals(3, pager.getAdapter().getCount());

        delete(viewer, AlertDialog.BUTTON_POSITIVE);
        assertFalse(februaryImage.exists());
        assertEquals(2, pager.getAdapter().getCount());
        // Deleting the last page leaves the pager on the new last page, index 1.
        assertEquals(1, pager.getCurrentItem());
        assertFalse(viewer.isFinishing());

        // The current page is now marchImage and then marchVideo, so these two deletions empty the
        // pager and the activity finishes.
        delete(viewer, AlertDialog.BUTTON_POSITIVE);
        delete(viewer, AlertDialog.BUTTON_POSITIVE);
        assertFalse(marchVideo.exists());
        assertTrue(viewer.isFinishing());
    }
}
