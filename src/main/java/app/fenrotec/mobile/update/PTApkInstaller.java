package app.fenrotec.mobile.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs a downloaded APK through PackageInstaller on a background thread.
 *
 * On Android 12+ the session asks for no user action; if the system still needs
 * confirmation, onReceive shows its prompt. Progress and result are polled via
 * progress() and status().
 */
public final class PTApkInstaller extends BroadcastReceiver {

    /** Status while an install is in progress. */
    public static final int RUNNING = Integer.MIN_VALUE;

    /**
     * Written by the install thread and by onReceive, and read by pollers, hence volatile.
     */
    static volatile int status = RUNNING;
    static volatile long written, total;

    /** can install without opening Settings */
    public static boolean canInstall(Context c) {
        return c.getPackageManager().canRequestPackageInstalls();
    }

    public static void openSettings(Activity a) {
        Uri self = Uri.parse("package:" + a.getPackageName());
        a.startActivity(
            new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, self)
        );
    }

    /** RUNNING while in progress, otherwise the PackageInstaller status (0 = success). */
    public static int status() { return status; }

    public static float progress() {
        // total is 0 for an empty or missing file, which gives 0. For example, 32768 of 131072
        // bytes gives 0.25.
        return total > 0 ? (float) written / total : 0f;
    }

    /** begin to install asynchronously; the file is deleted afterwards. */
    public static void begin(Context c, String apk) {
        // Reset before the thread starts, so pollers immediately see RUNNING and zero progress.
        status = RUNNING;
        written = 0;
        File f = new File(apk);
        total = f.length();
        // Application context, so the thread holds no reference to the activity.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            try {
                commit(app, f);
            } catch (Exception e) {
                // Failures here never reach onReceive, so report them directly.
                Log.w("PT", "apk install failed", e);
                status = PackageInstaller.STATUS_FAILURE;
            } finally {
                // Runs on success and failure alike. By then the bytes are already copied into the
                // session.
                f.delete();
            }
        }, "PTApkInstaller").start();
    }

    static void commit(Context c, File f) throws Exception {
        PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        p.setAppPackageName(c.getPackageName());
        p.setSize(f.length());
        // On API 31+ the system may skip the prompt. Otherwise STATUS_PENDING_USER_ACTION arrives
        // in onReceive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        int id = pi.createSession(p);
        try (PackageInstaller.Session s = pi.openSession(id)) {
            try (InputStream in = new FileInputStream(f);
                 OutputStream out = s.openWrite("base.apk", 0, f.length())) {
                byte[] b = new byte[65536];
                // read returns -1 at end of file, which ends the loop.
                for (int n; (n = in.read(b)) > 0; ) {
                    out.write(b, 0, n);
                    written += n;
                }
                // Flushes the session data before the stream closes and commit runs.
                s.fsync(out);
            }
            // From API 31 a mutability flag is required. Mutable lets the installer add its status
            // extras to the intent.
            int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent cb = PendingIntent.getBroadcast(
                c, id, new Intent(c, PTApkInstaller.class), PendingIntent.FLAG_UPDATE_CURRENT | mutable
            );
            s.commit(cb.getIntentSender());
        } catch (Exception e) {
            // Discards the partial session. The rethrow reaches begin, which sets STATUS_FAILURE.
            pi.abandonSession(id);
            throw e;
        }
    }

    @Override
    public void onReceive(Context c, Intent i) {
        // A missing status extra counts as failure.
        int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Log.i("PT", "apk install status " + st + ": " + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        if (st != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Any other status is final: 0 is success, anything else a failure code.
            status = st;
            return;
        }
        // The system still needs confirmation; show its prompt.
        try {
            // NEW_TASK is needed because a receiver context is not an activity. status stays
            // RUNNING until the next broadcast.
            c.startActivity(i.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.w("PT", "apk install confirmation failed", e);
            status = PackageInstaller.STATUS_FAILURE;
        }
    }
}
