/*
 * Tests MainActivity end to end over the temporary media folder. The areas covered are the
 * month-grouped grid, the permission flow, opening the viewer, multi-selection with share and
 * delete, the overflow menu, the rate-us dialog on back, scroll restore, and the banner and
 * analytics hooks. Rows are addressed by adapter position in twoMonths' five-row layout: positions
 * 0 and 3 are headers, and 1, 2 and 4 are media. Helpers read a row's views, the selection counter
 * or the rate-us dialog's view, and idle follows any action that posts work.
 */
package com.dorvanex.gallerygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanex.gallerygo.activities.GalleryViewerActivity;
import com.dorvanex.gallerygo.activities.MainActivity;
import com.facebook.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog.LogItem;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends GalleryTestBase {

    /**
     * Reads a month header's text, so it is meant for header rows such as 0 and 3.
     */
    private static String month(RecyclerView grid, int position) {
        return ((TextView) row(grid, position).findViewById(R.id.txtMonth)).getText().toString();
    }

    /**
     * The media image inside a row; a long click on it starts selection, and a plain click opens
     * the viewer or toggles selection.
     */
    private static View tile(RecyclerView grid, int position) {
        return row(grid, position).findViewById(R.id.imgGalleryItem);
    }

    /**
     * The counter text, for example "2 item selected".
     */
    private static String selectionCount(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtSelectionCount)).getText().toString();
    }

    @Test
    public void browseGroupsNewestFirstUnderMonthHeaders() throws Exception {
        twoMonths();
        RecyclerView grid = startMain(true).get().findViewById(R.id.rvGalleryItems);

        // Three files plus two month headers give five rows.
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals("March, 2024", month(grid, 0));
        assertEquals("February, 2024", month(grid, 3));
        // Row 1 is b.mp4, the newest file, so only that row shows the video icon.
        assertEquals(View.VISIBLE, row(grid, 1).findViewById(R.id.imgVideoIcon).getVisibility());
        assertEquals(View.GONE, row(grid, 2).findViewById(R.id.imgVideoIcon).getVisibility());
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        // A header spans all 4 grid columns, while a media tile takes one.
        assertEquals(4, layout.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, layout.getSpanSizeLookup().getSpanSize(1));
    }

    @Test
    public void browseEmptyFolderGivesEmptyGrid() {
        RecyclerView grid = startMain(true).get().findViewById(R.id.rvGalleryItems);
        // An empty folder still gives the grid an adapter, with zero rows; a denied permission
        // leaves the adapter null instead.
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void permissionIsAskedAndLoadsOnlyWhenGranted() throws Exception {
        twoMonths();
        MainActivity activity = startMain(false).get();
        RecyclerView grid = activity.findViewById(R.id.rvGalleryItems);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission results below are replayed with this same request code.
        assertEquals(123, request.requestCode);

        // An empty result array, which Android delivers when the request is interrupted, and an
        // explicit denial both leave the grid without an adapter.
        activity.onRequestPermissionsResult(123, request.requestedPermissions, new int[0]);
        activity.onRequestPermissionsResult(123, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(grid.getAdapter());

        activity.onRequestPermissionsResult(123, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only a granted result loads the grid, with the same five rows.
        assertEquals(5, grid.getAdapter().getItemCount());
    }

    @Test
    public void tapOpensViewerAtItemAmongAllItems() throws Exception {
        twoMonths();
        MainActivity activity = startMain(true).get();
        tile(activity.findViewById(R.id.rvGalleryItems), 4).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryViewerActivity.class.getName(), intent.getComponent().getClassName());
        // Grid row 4 maps to viewer page 2 because the two headers before it are not counted.
        assertEquals(2, intent.getIntExtra("position", -1));
    }

    @Test
    public void selectionTogglesCountsSelectsAllAndBackLeavesIt() throws Exception {
        twoMonths();
        MainActivity activity = startMain(true).get();
        RecyclerView grid = activity.findViewById(R.id.rvGalleryItems);
        View selectAll = activity.findViewById(R.id.imgSelectAll);
        assertEquals(View.GONE, selectAll.getVisibility());

        // The long click enters selection mode, reveals select-all and marks this tile; the other
        // media rows show the unselected mark.
        tile(grid, 1).performLongClick();
        idle();
        assertEquals(View.VISIBLE, selectAll.getVisibility());
        assertEquals("1 item selected", selectionCount(activity));
        assertEquals(View.VISIBLE, row(grid, 1).findViewById(R.id.imgSelect).getVisibility());
        assertEquals(View.VISIBLE, row(grid, 2).findViewById(R.id.imgDeselect).getVisibility());
        // A repeated long click on an already selected tile keeps the count at 1 instead of
        // toggling it off.
        tile(grid, 1).performLongClick();
        idle();
        assertEquals("1 item selected", selectionCount(activity));

        // In selection mode a plain tap toggles the tile instead of opening the viewer, so no
        // activity is started.
        tile(grid, 2).performClick();
        assertEquals("2 item selected", selectionCount(activity));
        tile(grid, 2).performClick();
        assertEquals("1 item selected", selectionCount(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        selectAll.performClick();
        // Select-all counts only the three media rows, not the headers.
        assertEquals("3 item selected", selectionCount(activity));

        // Back during selection only leaves selection mode: the rate-us dialog is not shown, and a
        // tap opens the viewer again.
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, selectAll.getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_rate_us"));
        tile(grid, 1).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    private AlertDialog deleteSelected(MainActivity activity) {
        // Row 2 is a.jpg, which is marchImage; it becomes the only selection, and the delete-all
        // button opens the confirm dialog.
        tile(activity.findViewById(R.id.rvGalleryItems), 2).performLongClick();
        idle();
        activity.findViewById(R.id.imgDeleteAll).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void deleteSelectedAfterConfirmation() throws Exception {
        twoMonths();
        MainActivity activity = startMain(true).get();
        RecyclerView grid = activity.findViewById(R.id.rvGalleryItems);

        // Cancel keeps the file and all five rows.
        deleteSelected(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(marchImage.exists());
        assertEquals(5, grid.getAdapter().getItemCount());

        // The helper long-presses row 2 again, and a repeated long click leaves it selected, so
        // the same file is the target.
        deleteSelected(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(marchImage.exists());
        // One media row goes away; the March header stays because b.mp4 is still in that month.
        assertEquals(4, grid.getAdapter().getItemCount());
        // Selection mode ends after the delete, which hides the delete button.
        assertEquals(View.GONE, activity.findViewById(R.id.imgDeleteAll).getVisibility());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast carries the deleted file's URI, for the media scan.
        assertEquals(Uri.fromFile(marchImage), broadcasts.get(broadcasts.size() - 1).getData());
    }

    @Test
    public void shareSelectedGivesContentUris() throws Exception {
        twoMonths();
        ActivityController<MainActivity> controller = startMain(true);
        MainActivity activity = controller.get();
        RecyclerView grid = activity.findViewById(R.id.rvGalleryItems);
        // Rows 1 (b.mp4) and 4 (c.jpg) end up selected.
        tile(grid, 1).performLongClick();
        idle();
        tile(grid, 4).performClick();
        activity.findViewById(R.id.imgShareAll).performClick();
        // The share sheet stops the grid; the selection is still there on return.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals("2 item selected", selectionCount(activity));
        activity.findViewById(R.id.imgShareAll).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Both selected files are shared, and the second URI is for c.jpg, the row selected second
        // and lower in the grid.
        assertEquals(2, uris.size());
        assertEquals("content", uris.get(0).getScheme());
        assertTrue(uris.get(1).getPath().endsWith("/c.jpg"));
    }

    @Test
    public void menuSharesAndRatesTheAppOrToastsWithoutApp() {
        MainActivity activity = startMain(true).get();
        // App share goes through a chooser that wraps a text intent holding a link with the
        // package id.
        shadowOf(activity).clickMenuItem(R.id.menuAppShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.dorvanex.gallerygo"));

        shadowOf(activity).clickMenuItem(R.id.menuRateApp);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        // Rate opens a VIEW intent whose data ends with the package id.
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith("id=com.dorvanex.gallerygo"));

        // With activity checks on, Robolectric throws when no activity resolves an intent, so the
        // rate handler falls back to a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.menuRateApp);
        assertEquals("No suitable app found", ShadowToast.getTextOfLatestToast());
    }

    /** Back outside selection, and the rate-us dialog's view that it shows. */
    private static View backToRateUs(MainActivity activity) {
        activity.onBackPressed();
        // Commits the dialog fragment right away so findFragmentByTag can find it.
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_rate_us")).requireView();
    }

    @Test
    public void backOutsideSelectionShowsRateUsDialog() {
        MainActivity activity = startMain(true).get();
        View dialog = backToRateUs(activity);
        // Rate us starts a VIEW intent; cancel then removes the dialog fragment and leaves the
        // activity running.
        dialog.findViewById(R.id.btnRateUs).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        dialog.findViewById(R.id.btnCancel).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_rate_us"));
        assertFalse(activity.isFinishing());

        // Exit on a newly shown dialog finishes the activity.
        backToRateUs(activity).findViewById(R.id.btnExit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateUsFailingToOpenStoreFinishes() {
        MainActivity activity = startMain(true).get();
        // With the checks on, the store intent cannot resolve, and the dialog's rate button
        // finishes the activity instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        backToRateUs(activity).findViewById(R.id.btnRateUs).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scrollPositionKeptAcrossRecreation() throws Exception {
        // Creates 60 files, 10.jpg to 69.jpg, dated March 10 to 29 by i % 20 + 10 (for example, i
        // = 45 gives day 15). That is one month header plus 60 tiles, enough for the grid to
        // scroll.
        for (int i = 10; i < 70; i++) media(i + ".jpg", "2024-03-" + (i % 20 + 10) + "T12:00");
        ActivityController<MainActivity> controller = startMain(true);
        RecyclerView grid = controller.get().findViewById(R.id.rvGalleryItems);
        grid.scrollToPosition(40);
        idle();
        int first = ((GridLayoutManager) grid.getLayoutManager()).findFirstVisibleItemPosition();
        // After scrolling to position 40, the first visible row must be below the top, or the
        // restore check below would prove nothing.
        assertTrue(first > 0);

        // recreate destroys the activity and rebuilds it with saved state; the new grid must open
        // at the same first visible row.
        controller.recreate();
        idle();
        RecyclerView recreated = controller.get().findViewById(R.id.rvGalleryItems);
        assertEquals(first, ((GridLayoutManager) recreated.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void bannerAdAndAnalyticsEvents() {
        MainActivity activity = startMain(true).get();
        LinearLayout banner = activity.findViewById(R.id.banner_container);
        // The banner container's first child is the AdView that the activity adds.
        assertTrue(banner.getChildAt(0) instanceof AdView);

        shadowOf(activity).clickMenuItem(R.id.menuAppShare);
        shadowOf(activity).clickMenuItem(R.id.menuRateApp);
        List<LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Each menu action logs one event, in click order, with a menu_action parameter, read back
        // from the log under the FirebaseAnalytics tag.
        assertEquals("share_app menu_action=Share App", events.get(0).msg);
        assertEquals("rate_app menu_action=Rate App", events.get(1).msg);
    }
}
