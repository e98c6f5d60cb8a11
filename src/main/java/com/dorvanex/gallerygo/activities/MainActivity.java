/*
 * Shows the device's images and videos in a four-column grid grouped under month headers, and runs
 * a selection mode for deleting or sharing several files at once. loadGalleryItems queries the
 * media store newest first, and sortByMonth inserts a header item each time the formatted month
 * changes. The result feeds a GridViewAdapter that is rebuilt in onStart, or in
 * onRequestPermissionsResult once storage permission is granted. The public selectionStarted and
 * updateSelectionCount methods, together with hideUi and showUi, swap the toolbar between the
 * title with menu items and the selection icons. The first visible position is saved across
 * recreation and scrolled back to after each rebuild.
 */
package com.dorvanex.gallerygo.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorvanex.gallerygo.R;
import com.dorvanex.gallerygo.adapters.GridViewAdapter;
import com.dorvanex.gallerygo.models.GalleryItem;
import com.dorvanex.gallerygo.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    //important classes
    private RecyclerView mRvGalleryItems;
    /**
     * Kept as a field so onSaveInstanceState can ask it for the first visible position.
     */
    private GridLayoutManager mGridLayoutManager;
    /**
     * Null until the first load after permission is granted, which is why onStart and
     * onBackPressed check it before use.
     */
    private GridViewAdapter mAdapter;

    //important views
    private Toolbar mToolbar;
    private ImageView mImgSelectAll, mImgDeleteAll, mImgBackButton, mImgShareAll;
    private TextView mTxtSelectionCount;
    /**
     * Null until onCreateOptionsMenu runs, so hideUi and showUi only toggle them once the menu
     * exists.
     */
    private MenuItem mMenuRate, mMenuShare;

    //constants
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 123;
    /**
     * View type that the span lookup gives a single column; every other view type spans the full
     * row of four.
     */
    private static final int ITEM_TYPE = 23;
    private static final String SHARE_APP_SUBJECT = "Gallery Go";
    private static final String SHARE_APP_TEXT = "Download Gallery for Android from below link.\nhttps://play.google.com/store/apps/details?id=com.dorvanex.gallerygo";
    /**
     * Bundle key under which the first visible adapter position is saved and read back.
     */
    private static final String SCROLL_POS = "scrollPos";

    //facebook ad
    private AdView adView;

    private static final String PLACEMENT_ID = "YOUR_PLACEMENT_ID";

    //firebase analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Adapter position to scroll to after a rebuild; 0 means stay at the top, and no scroll call
     * is made.
     */
    private int mScrollPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        
        // Read here as well because onStart, which scrolls to this position, runs before
        // onRestoreInstanceState.
        if (savedInstanceState != null) {
            mScrollPos = savedInstanceState.getInt(SCROLL_POS);
        } else mScrollPos = 0;

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle(R.string.app_name);
        }

        mImgSelectAll = findViewById(R.id.imgSelectAll);
        mImgDeleteAll = findViewById(R.id.imgDeleteAll);
        mImgBackButton = findViewById(R.id.imgBackButton);
        mImgShareAll = findViewById(R.id.imgShareAll);
        mTxtSelectionCount = findViewById(R.id.txtSelectionCount);

        // The selection controls start hidden; hideUi also resets the title to the app name.
        hideUi(mImgSelectAll, mImgShareAll, mImgDeleteAll, mImgBackButton, mTxtSelectionCount);

        // The lookup reads mAdapter only when the grid lays out items, which happens after an
        // adapter is set, so it being null at this point does no harm. With four spans, a row
        // holds four single-column tiles or one full-width item.
        final GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // this is to make header take complete width of recycler view.
                return (mAdapter.getItemViewType(position) == ITEM_TYPE) ? 1 : 4 ;
            }
        };

        mGridLayoutManager = new GridLayoutManager(this, 4);
        mGridLayoutManager.setSpanSizeLookup(lookup);

        mRvGalleryItems = findViewById(R.id.rvGalleryItems);
        mRvGalleryItems.setLayoutManager(mGridLayoutManager);

        // Routed through onBackPressed so the on-screen back icon clears a selection exactly like
        // the system back key.
        mImgBackButton.setOnClickListener(v -> onBackPressed());

        mImgDeleteAll.setOnClickListener(v -> deleteAll());
        
        mImgShareAll.setOnClickListener(v -> shareAll());
        
        mImgSelectAll.setOnClickListener(v -> selectAll());

        // The banner is built in code, placed into the layout's container, and released in
        // onDestroy.
        adView = new AdView(this, PLACEMENT_ID, AdSize.BANNER_HEIGHT_50);
        LinearLayout ad = findViewById(R.id.banner_container);
        ad.addView(adView);
        adView.loadAd();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // grantResults can be empty if the request was interrupted; only the first entry is
        // checked because only one permission is requested.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mAdapter = new GridViewAdapter(this, sortByMonth());
                mRvGalleryItems.setAdapter(mAdapter);
                if (mScrollPos != 0) mRvGalleryItems.scrollToPosition(mScrollPos);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (checkPermission() && (mAdapter == null || !mAdapter.mSelectionStarted)) {
            // Rebuilt on every start so files added or deleted elsewhere appear, except while a
            // selection is open (for example on return from sharing it), which would drop it.
            // Without permission, checkPermission asks for it and loading moves to
            // onRequestPermissionsResult.
            mAdapter = new GridViewAdapter(this, sortByMonth());
            mRvGalleryItems.setAdapter(mAdapter);
            if (mScrollPos != 0) mRvGalleryItems.scrollToPosition(mScrollPos);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // References are kept so showUi and hideUi can hide these items during selection and show
        // them again afterwards.
        mMenuRate = menu.findItem(R.id.menuRateApp);
        mMenuShare = menu.findItem(R.id.menuAppShare);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // Handled items return true; anything else goes to the default handling.
        switch (menuItem.getItemId()){
            case R.id.menuAppShare:
                shareApp();
                return true;
            case R.id.menuRateApp:
                rateApp();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    private void shareApp(){
        //log event
        Bundle params = new Bundle();
        // An analytics event is logged before the share sheet opens, whether or not sharing
        // succeeds.
        params.putString("menu_action", "Share App");
        mFirebaseAnalytics.logEvent("share_app", params);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, SHARE_APP_SUBJECT);
        sendIntent.putExtra(Intent.EXTRA_TEXT, SHARE_APP_TEXT);
        try {
            // A chooser is shown; when no activity can take the intent, the exception is caught
            // and a toast is shown instead.
            startActivity(Intent.createChooser(sendIntent, "Share Using"));
        } catch (ActivityNotFoundException | SecurityException | IllegalArgumentException e){
            Toast.makeText(getApplicationContext(), "No suitable app found", Toast.LENGTH_SHORT).show();
        }
    }

    private void rateApp() {
        //log event
        Bundle params = new Bundle();
        params.putString("menu_action", "Rate App");
        mFirebaseAnalytics.logEvent("rate_app", params);

        //rate the app
        String BASE_URL = "https://play.google.com/store/apps/details?id=com.dorvanex.gallerygo";
        // Opens the store listing through any app that can view the URL, with the same toast
        // fallback as shareApp.
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(BASE_URL));
        try {
            startActivity(rateIntent);
        } catch (ActivityNotFoundException | SecurityException | IllegalArgumentException | NullPointerException e){
            Toast.makeText(getApplicationContext(), "No suitable app found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Taken at save time rather than tracked while scrolling, so the value always reflects the
        // grid's current first visible item.
        mScrollPos = mGridLayoutManager.findFirstVisibleItemPosition();
        outState.putInt(SCROLL_POS, mScrollPos);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Overwrites the value already read in onCreate with the same saved key.
        mScrollPos = savedInstanceState.getInt(SCROLL_POS);
    }

    @Override
    public void onBackPressed() {
        // While a selection is open, back only clears it and restores the normal toolbar instead
        // of leaving the screen.
        if (mAdapter != null && mAdapter.mSelectionStarted){
            mAdapter.resetSelection();
            hideUi(mImgSelectAll, mImgShareAll, mImgDeleteAll, mImgBackButton, mTxtSelectionCount);
        }
        else {
            try {
                // Otherwise the rate dialog is offered; if showing it throws
                // IllegalStateException, finishAffinity closes this activity and those below it in
                // the task that share its affinity.
                RateUsDialog rateUsDialog = RateUsDialog.newInstance();
                rateUsDialog.show(getSupportFragmentManager(), "dialog_rate_us");
            } catch (IllegalStateException e) {
                finishAffinity();
            }
        }
    }


    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Shows the selection icons and count, and hides the share and rate menu items.
     */
    public void selectionStarted(){
        showUi(mImgSelectAll, mImgShareAll, mImgDeleteAll, mImgBackButton, mTxtSelectionCount);
    }

    @SuppressLint("SetTextI18n")
    public void updateSelectionCount(int count){
        // For example, a count of 3 is shown as "3 item selected", always formatted in English.
        mTxtSelectionCount.setText(String.format(Locale.ENGLISH,"%d item selected", count));
    }

    private void hideUi(View... views){
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle(R.string.app_name);
        }
        // Hides each given view, and puts back the title and the menu items that showUi removed.
        for (View view: views)
            view.setVisibility(View.GONE);
        if (mMenuShare != null && mMenuRate != null) {
            mMenuShare.setVisible(true);
            mMenuRate.setVisible(true);
        }
    }

    private void showUi(View... views){
        if (getSupportActionBar() != null){
            // The empty title leaves room in the toolbar for the selection icons.
            getSupportActionBar().setTitle("");
        }
        for (View view: views)
            view.setVisibility(View.VISIBLE);
        if (mMenuShare != null && mMenuRate != null) {
            mMenuShare.setVisible(false);
            mMenuRate.setVisible(false);
        }
    }

    private void deleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage("Are you sure you want to delete all selected files?");

        builder.setPositiveButton("DELETE", (dialog, which) -> {

            // Only files that exist and were actually deleted trigger a scan broadcast, so the
            // media store can drop their entries. mAdapter.deleteItems is called afterwards,
            // whatever the result for each file.
            for (GalleryItem item : mAdapter.getSelectedItems()){
                File file = new File(item.path);
                if (file.exists()){
                    if (file.delete()){
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    }
                }
            }
            mAdapter.deleteItems();

            hideUi(mImgSelectAll, mImgShareAll, mImgDeleteAll, mImgBackButton, mTxtSelectionCount);
        });

        builder.setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss());

        //Create and show the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();

        // Buttons are coloured after show() because getButton returns null until the dialog has
        // been created and shown.
        Button buttonCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (buttonCancel != null){
            buttonCancel.setTextColor(getResources().getColor(android.R.color.black));
        }
        Button buttonOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (buttonOK != null){
            buttonOK.setTextColor(getResources().getColor(android.R.color.black));
        }
    }
    
    private void shareAll() {
        Intent intentShareFile = new Intent();
        intentShareFile.setAction(Intent.ACTION_SEND_MULTIPLE);
        // The wildcard type allows a selection that mixes images and videos.
        intentShareFile.setType("*/*");

        ArrayList<Uri> uriArray = new ArrayList<>();
        for (GalleryItem item: mAdapter.getSelectedItems()){
            File file = new File(item.path);
            // Each selected path is turned into a Uri by Utils.getUri and collected for
            // EXTRA_STREAM.
            Uri uri = Utils.getUri(this, file);
            uriArray.add(uri);
        }

        intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);
        startActivity(intentShareFile);
    }

    private void selectAll() {
        mAdapter.selectAll();
    }

    /**
     * Also the viewer's list, so its positions match the grid's tiles.
     */
    static ArrayList<GalleryItem> loadGalleryItems(Context context) {
        ArrayList<GalleryItem> list = new ArrayList<>();

        final String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE
        };

        // The "external" files table covers all media kinds, so the selection below narrows it to
        // images and videos.
        Uri queryUri = MediaStore.Files.getContentUri("external");

        // Newest first by modification time, which lets sortByMonth group months in a single pass.
        // loadInBackground runs the query on the calling thread and returns the cursor directly.
        Cursor cursor = new CursorLoader(
                context,
                queryUri,
                projection,
                MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        + " OR "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                null,
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"
        ).loadInBackground();

        if (cursor !=null){
            while (cursor.moveToNext()){
                GalleryItem item = new GalleryItem();
                // getColumnIndexOrThrow throws if a column is absent from the projection rather
                // than returning -1.
                item.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                item.type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
                // The modification time is kept as a string of seconds; sortByMonth parses it with
                // Long.parseLong.
                item.date = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED));
                item.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE));
                list.add(item);
            }
            // The cursor is closed once every row has been copied into the list.
            cursor.close();
        }

        return list;
    }

    /**
     * Returns the items interleaved with header items that carry only a month label. For example,
     * items in months A, A, B become header A, item, item, header B, item. Empty input gives an
     * empty list with no header.
     */
    private ArrayList<GalleryItem> sortByMonth(){
        ArrayList<GalleryItem> list = new ArrayList<>();
        ArrayList<GalleryItem> galleryItems = loadGalleryItems(this);
        if (galleryItems.isEmpty()) {
            return list;
        }
        // The first header is seeded from the first item, so the loop's first pass matches it and
        // adds no duplicate header.
        String previousDate = getDate(Long.parseLong(galleryItems.get(0).date));

        GalleryItem dateHeader = new GalleryItem();
        dateHeader.month = previousDate;
        list.add(dateHeader);

        for (GalleryItem item : galleryItems) {
            String currentDate = getDate(Long.parseLong(item.date));
            if (currentDate.equals(previousDate)){
                list.add(item);
            } else {
                GalleryItem dateHeader1 = new GalleryItem();
                dateHeader1.month = currentDate;
                list.add(dateHeader1);
                list.add(item);
                previousDate = currentDate;
            }
        }
        return list;
    }

    private String getDate(long timeStamp){
        try {
            DateFormat sdf = new SimpleDateFormat("MMMM, yyyy", Locale.ENGLISH);
            // The stored time is in seconds and Date expects milliseconds, so 86400 becomes
            // 86400000; on any exception the label falls back to an empty string.
            return sdf.format(new Date(timeStamp * 1000));
        } catch (Exception e) {
            return "";
        }
    }


    private boolean checkPermission(){
        // When the permission is not granted, the request is sent and false is returned; the
        // answer arrives later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
            return false;
        } else {
            return true;
        }
    }

}
