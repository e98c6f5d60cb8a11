package com.dorvanex.gallerygo.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvanex.gallerygo.R;
import com.dorvanex.gallerygo.models.GalleryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import host.MediaStoreProvider;

/**
 * The start (the host's part, not the app's): MainActivity under Robolectric over the folder named
 * by -Dgallery.dir, with storage permission granted and the media-store stand-in over that folder.
 * Prints each month header and its tiles as the screen shows them and saves target/gallery.png.
 * Run: mvn test -Dtest=Start -Dgallery.dir=PATH
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MediaStoreProvider.folder = new File(System.getProperty("gallery.dir", "."));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 30; i++) { // Glide loads the thumbnails in the background
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        List<GalleryItem> items = MainActivity.loadGalleryItems(activity);
        RecyclerView grid = activity.findViewById(R.id.rvGalleryItems);
        System.out.println("Gallery of " + MediaStoreProvider.folder + ": " + items.size() + " items");
        int tile = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (row instanceof TextView) {
                System.out.println(((TextView) row).getText());
                tile = itemsBefore(grid, grid.getChildAdapterPosition(row));
            } else {
                boolean video = row.findViewById(R.id.imgVideoIcon).getVisibility() == View.VISIBLE;
                System.out.println("  [" + (video ? "video" : "image") + "] " + items.get(tile++).title);
            }
        }

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/gallery.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/gallery.png");
    }

    /** How many media tiles stand before this grid position. */
    private static int itemsBefore(RecyclerView grid, int position) {
        int tiles = 0;
        for (int i = 0; i < position; i++) {
            if (grid.getAdapter().getItemViewType(i) != 26) tiles++;
        }
        return tiles;
    }
}
