/*
 * Checks PTScreenshot's capture listening, saving and failure handling under Robolectric. Captures
 * are raised through the private observer the activity registers with the system, then the main
 * looper is idled so they are delivered. The callbacks write into two per-test fields: calls
 * records which registration saw each capture, and saved completes with the save result code. One
 * test swaps in a media provider that cannot store bytes, to show that a failed write reports 2
 * and deletes its entry.
 */
package app.fenrotec.mobile.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IScreenCaptureObserver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PTScreenshotTest {
    /**
     * The name passed to callback() is added on each onScreenshot, so the assertions show which
     * registration got each capture.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Completed by onSaved; tests wait on it with a ten-second timeout so a save that never
     * reports fails instead of hanging.
     */
    private final CompletableFuture<Integer> saved = new CompletableFuture<>();

    private PTScreenshot.Callback callback(String name) {
        return new PTScreenshot.Callback() {
            public void onScreenshot() { calls.add(name); }
            public void onSaved(int result) { saved.complete(result); }
        };
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Reports a screen capture the way the system does, through the activity's observer. */
    private static void capture(Activity a) throws Exception {
        // Reads the activity's capture handler and its observer through private framework fields,
        // then calls the observer directly. The idle that follows runs the callback posted to the
        // main looper.
        Object handler = ReflectionHelpers.getField(a, "mScreenCaptureCallbackHandler");
        ((IScreenCaptureObserver) ReflectionHelpers.getField(handler, "mObserver")).onScreenCaptured();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsScreenshotsUntilStopped() throws Exception {
        Activity a = activity();
        assertTrue(PTScreenshot.listen(a, callback("cb")));
        capture(a);
        PTScreenshot.stop(a);
        // This capture comes after stop, so calls still holds only the one entry.
        capture(a);
        assertEquals(List.of("cb"), calls);
    }

    @Test
    public void secondListenDropsFirstRegistration() throws Exception {
        Activity first = activity(), second = activity();
        PTScreenshot.listen(first, callback("first"));
        // Replaces the first registration on the same activity, so the next capture goes only to
        // "again".
        PTScreenshot.listen(first, callback("again"));
        capture(first);
        // Listening on another activity drops the registration on first. The next capture(first)
        // adds nothing, and capture(second) adds "second".
        PTScreenshot.listen(second, callback("second"));
        capture(first);
        capture(second);
        // stop with first also ends second's registration, because the last capture adds nothing
        // and calls stays ["again", "second"].
        PTScreenshot.stop(first);
        capture(second);
        assertEquals(List.of("again", "second"), calls);
    }

    @Test
    public void savesPngIntoMediaStore() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Activity a = activity();
        PTScreenshot.save(a, png, callback("cb"));
        // 0 is the result for a successful save; the failed-write test expects 2.
        assertEquals(0, (int) saved.get(10, TimeUnit.SECONDS));

        // Reads the first row of the primary external image collection, expecting it to be the
        // saved image.
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor c = a.getContentResolver().query(images, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The name is "ReturnPT-", eight digits, a dash, six digits and ".png".
            assertTrue(c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME))
                .matches("ReturnPT-\\d{8}-\\d{6}\\.png"));
            assertTrue(c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH))
                .matches("Pictures/ReturnPT/?"));
            // IS_PENDING 0 shows the entry was published after the bytes were written.
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaStore.Images.Media.IS_PENDING)));
            Uri row = Uri.withAppendedPath(images, c.getString(c.getColumnIndexOrThrow("_id")));
            try (InputStream in = a.getContentResolver().openInputStream(row)) {
                // The stored bytes must match the input exactly, so nothing is re-encoded.
                assertArrayEquals(png, in.readAllBytes());
            }
        }
    }

    /** A media provider whose entries take no bytes. */
    public static class NoWriteProvider extends ContentProvider {
        /**
         * Holds inserted uris until delete removes them; an empty list after a save shows its
         * entry was deleted.
         */
        static final List<Uri> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues v) { rows.add(Uri.parse("content://media/1")); return rows.get(0); }
        public int delete(Uri uri, String w, String[] a) { return rows.remove(uri) ? 1 : 0; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 1; }
        public String getType(Uri uri) { return null; }
    }

    @Test
    public void failedWriteGivesTwoAndLeavesNoEntry() throws Exception {
        // Registers under the "media" authority that MediaStore uris use, so the save's insert,
        // write and delete reach this provider.
        Robolectric.setupContentProvider(NoWriteProvider.class, "media");
        PTScreenshot.save(activity(), new byte[] {1}, callback("cb"));
        assertEquals(2, (int) saved.get(10, TimeUnit.SECONDS));
        assertEquals(List.of(), NoWriteProvider.rows);
    }
}
