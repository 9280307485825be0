package app.fenrotec.mobile.screenshot;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Screenshot detection and saving.
 *
 *  listen   registerScreenCaptureCallback, API 34+ only (returns false below 34).
 *  save     writes PNG bytes into MediaStore Pictures/ReturnPT via pending=1 → write → pending=0.
 */
public final class PTScreenshot {

    public interface Callback {
        /** Main thread. The user just took a screenshot (API 34+). */
        void onScreenshot();

        /** 0 when saved, 2 on failure. */
        void onSaved(int result);
    }

    // Activity the current callback is registered with.
    private static Activity owner;
    // Currently registered callback, null when not listening.
    private static Activity.ScreenCaptureCallback registered;

    /**
     * Starts listening. false = API below 34, nothing was registered.
     * Any previous registration is dropped first, so at most one is active.
     */
    public static boolean listen(Activity activity, Callback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false;
        // Drops any earlier registration, possibly on another activity, before the static fields
        // are replaced, so at most one callback stays registered.
        stop(activity);
        // This instance is kept so that unregister gets the identical object; a second method
        // reference would be a different object.
        registered = callback::onScreenshot;
        owner = activity;
        activity.registerScreenCaptureCallback(activity.getMainExecutor(), registered);
        return true;
    }

    /**
     * Stops listening on the activity that was registered. No-op below API 34 or when not listening.
     */
    public static void stop(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
        if (registered != null) {
            // Unregisters from owner, the activity it was registered on, whatever activity is
            // passed in.
            owner.unregisterScreenCaptureCallback(registered);
            registered = null;
            owner = null;
        }
    }

    /**
     * Saves already encoded PNG bytes.
     * callback runs off the main thread → caller marshalls.
     */
    public static void save(Activity activity, byte[] png, Callback callback) {
        // Each call starts its own thread, and onSaved runs on that thread.
        new Thread(() -> {
            int result = write(activity.getContentResolver(), png);
            callback.onSaved(result);
        }).start();
    }

    /** 0 saved, 2 error or API below 29. */
    private static int write(ContentResolver resolver, byte[] png) {
        // RELATIVE_PATH and IS_PENDING need API 29, so older devices always get 2.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 2;

        // The name is precise to the second, so two saves within the same second get the same
        // display name. Locale.US keeps the digits ASCII.
        String name = "ReturnPT-"
            + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date())
            + ".png";

        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ReturnPT");
        // While pending, the entry is hidden from other apps until the bytes are written.
        v.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri target = null;
        try {
            target = resolver.insert(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                v
            );
            if (target == null) return 2;

            try (OutputStream out = resolver.openOutputStream(target)) {
                // A null stream becomes an exception so that the catch deletes the inserted entry.
                if (out == null) throw new IOException("no stream");
                out.write(png);
            }

            // Clearing the pending flag is what makes the image visible in the gallery.
            v.clear();
            v.put(MediaStore.Images.Media.IS_PENDING, 0);
            // If zero rows are updated, the entry is still pending, so it is treated as a failure
            // and discarded.
            if (resolver.update(target, v, null, null) == 0) {
                throw new IOException("still pending");
            }
            return 0;
        } catch (Exception e) {
            // Remove the pending entry so no partial file is left behind.
            discard(resolver, target);
            return 2;
        }
    }

    /** Deletes a half-written entry; failures are ignored. */
    private static void discard(ContentResolver resolver, Uri orphan) {
        if (orphan == null) return;
        try {
            resolver.delete(orphan, null, null);
        } catch (Exception ignored) {}
    }
}
