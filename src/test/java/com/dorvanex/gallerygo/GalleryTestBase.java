/*
 * Base for the Robolectric tests. Each test gets a fresh temporary folder, which is registered as
 * the media store's folder before the test body runs. The test then creates dated files there and
 * starts MainActivity over them. Modification times decide both the newest-first order and the
 * month grouping, so twoMonths gives a fixed five-row grid that subclasses index by position. idle
 * advances the main looper so that posted work, such as adapter updates and dialog callbacks, has
 * run before assertions.
 */
package com.dorvanex.gallerygo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvanex.gallerygo.activities.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;

import host.MediaStoreProvider;

/** A media folder behind the media-store stand-in, and MainActivity started over it. */
@RunWith(RobolectricTestRunner.class)
public abstract class GalleryTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File marchImage, marchVideo, februaryImage;

    @Before
    public void setUpMediaStore() throws IOException {
        // The field is static, so without this assignment it would still point at the previous
        // test's folder. It is set before registration so the first query already lists this
        // test's files.
        MediaStoreProvider.folder = folder.getRoot();
        // Registers the provider under the authority "media", so queries to that authority reach
        // it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Grid rows: [March 2024 header, marchVideo, marchImage, February 2024 header, februaryImage]. */
    protected void twoMonths() throws IOException {
        marchImage = media("a.jpg", "2024-03-10T12:00");
        marchVideo = media("b.mp4", "2024-03-20T12:00");
        februaryImage = media("c.jpg", "2024-02-15T12:00");
    }

    protected File media(String name, String modified) throws IOException {
        File file = folder.newFile(name);
        // The local date-time is turned into epoch milliseconds in the system default zone; this
        // timestamp is what orders the files and places them in a month.
        file.setLastModified(LocalDateTime.parse(modified).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        return file;
    }

    protected ActivityController<MainActivity> startMain(boolean permission) {
        if (permission) {
            // Without the grant the activity requests permission and leaves the grid without an
            // adapter, which the permission test relies on.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // setup drives the activity through create, start and resume until it is visible; idle
        // then lets the grid's posted layout and loads run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    protected static void idle() {
        // Runs the main-looper tasks due within the next 100 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static View row(RecyclerView grid, int position) {
        // Only rows that are laid out have a view holder; an off-screen position gives null, and
        // this line then throws.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }
}
