/*
 * Runs the app's screenshot, translation and APK-install calls once, in order, on a single
 * activity, and prints every result and callback. Robolectric's main looper runs posted work only
 * when idle() is called, so each section idles before its output appears. The test's own code
 * plays the system's side: it fires a screen capture through the activity's observer and sends the
 * installer's result through the PendingIntent that begin registered. Screenshot saving reports
 * through a latch, and the APK copy is awaited by polling until the file is gone.
 */
package app.fenrotec.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IScreenCaptureObserver;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import app.fenrotec.mobile.screenshot.PTScreenshot;
import app.fenrotec.mobile.translate.PTTranslate;
import app.fenrotec.mobile.update.PTApkInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * The game's part, played once on sample input under Robolectric; Robolectric is the device. Run by
 * the README's example command only; it prints what comes back and checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Runs everything queued on the main looper; callbacks and translation replies are printed
     * only when this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("push icon drawable: " + activity.getDrawable(app.fenrotec.mobile.push.R.drawable.pt_push_icon));

        // onSaved counts this latch down, and saved.await() below blocks the test thread until
        // that happens; it has no timeout.
        CountDownLatch saved = new CountDownLatch(1);
        PTScreenshot.Callback shots = new PTScreenshot.Callback() {
            public void onScreenshot() { System.out.println("onScreenshot"); }
            public void onSaved(int result) { System.out.println("onSaved " + result); saved.countDown(); }
        };
        System.out.println("listen: " + PTScreenshot.listen(activity, shots));
        // The system's part: it reports a screen capture to the activity's observer.
        Object handler = ReflectionHelpers.getField(activity, "mScreenCaptureCallbackHandler");
        ((IScreenCaptureObserver) ReflectionHelpers.getField(handler, "mObserver")).onScreenCaptured();
        // Delivers the capture to onScreenshot while the listener is still registered; after stop,
        // captures are no longer reported.
        idle();
        PTScreenshot.stop(activity);
        // The bytes are the first four of the PNG signature; nothing else is checked before the
        // save.
        PTScreenshot.save(activity, new byte[] {(byte) 0x89, 'P', 'N', 'G'}, shots);
        saved.await();

        // Prints init's boolean result; replies print as id, success flag and value, with newlines
        // shown as " | " so each reply stays on one line.
        System.out.println("init: " + PTTranslate.init((id, ok, value) ->
            System.out.println("reply " + id + " " + ok + " " + value.replace("\n", " | "))));
        PTTranslate.identify(1, "The quick brown fox jumps over the lazy dog.");
        // Sent before any model is downloaded, so PTTranslateTest expects this to fail with "model
        // not downloaded: en".
        PTTranslate.translate(2, "en", "de", "Good morning");
        PTTranslate.download(3, "en", true);
        PTTranslate.download(4, "de", false);
        PTTranslate.downloaded(5);
        // Both models are now on the device, so this translation is expected to succeed, giving
        // "[de] Good morning".
        PTTranslate.translate(6, "en", "de", "Good morning");
        // "xx" is not a supported code, so this request is refused as unsupported rather than
        // translated.
        PTTranslate.translate(7, "en", "xx", "Good morning");
        PTTranslate.close();
        PTTranslate.delete(8, "de");
        // Every reply queued by the calls above is printed here, in the order the calls were made.
        idle();

        System.out.println("canInstall: " + PTApkInstaller.canInstall(activity));
        PTApkInstaller.openSettings(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + settings.getAction() + " " + settings.getDataString());
        File apk = File.createTempFile("update", ".apk");
        // 200,000 zero bytes; the contents are not checked until the session is committed.
        Files.write(apk.toPath(), new byte[200_000]);
        PTApkInstaller.begin(activity, apk.getPath());
        while (apk.exists()) Thread.sleep(20);
        System.out.println("progress " + PTApkInstaller.progress() + ", status " + PTApkInstaller.status());
        // The installer's part: it reports the session's result through the committed PendingIntent.
        int session = activity.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
        // FLAG_NO_CREATE only looks up the broadcast registered with the session id as request
        // code, and gives null if there is none. FLAG_MUTABLE lets the status extra in send's
        // intent be filled into it.
        PendingIntent.getBroadcast(activity, session, new Intent(activity, PTApkInstaller.class),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
            .send(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // Delivers the broadcast to PTApkInstaller, after which status is expected to be
        // STATUS_SUCCESS.
        idle();
        System.out.println("status " + PTApkInstaller.status());
    }
}
