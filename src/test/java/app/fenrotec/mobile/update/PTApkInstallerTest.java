/*
 * Checks PTApkInstaller's install permission, the settings screen it opens, and an install carried
 * through to its final status. begin copies the APK into a PackageInstaller session on a
 * background thread, which the tests poll: the file is deleted and progress reaches 1. The
 * installer's result is then sent through the PendingIntent registered with the session id, and
 * the main looper is idled so PTApkInstaller receives it. Status stays RUNNING until a final
 * result arrives; a pending-user-action result starts the confirmation screen instead of ending
 * the install.
 */
package app.fenrotec.mobile.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PTApkInstallerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends a result the way the installer does, to the receiver that the manifest declares. */
    private void result(Intent extras) throws Exception {
        // The session id is the request code of the registered broadcast. FLAG_NO_CREATE only
        // looks it up, and FLAG_MUTABLE lets the extras given to send be filled into it.
        int session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
        PendingIntent.getBroadcast(app, session, new Intent(app, PTApkInstaller.class),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(app, 0, extras);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForThread(File apk) throws Exception {
        // Polls every 20 ms, up to 500 times (about ten seconds), until the file is gone and
        // progress reaches 1.
        for (int i = 0; i < 500 && (apk.exists() || PTApkInstaller.progress() < 1); i++) Thread.sleep(20);
    }

    private File apk(int size) throws Exception {
        File f = File.createTempFile("update", ".apk");
        // Zero-filled, so only the size affects the copy.
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    public void permissionAndSettingsScreen() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // canInstall follows the package manager's canRequestPackageInstalls flag.
        assertFalse(PTApkInstaller.canInstall(app));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(PTApkInstaller.canInstall(app));

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        PTApkInstaller.openSettings(a);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        // The settings screen is opened for this app, as "package:" followed by its package name.
        assertEquals("package:" + app.getPackageName(), started.getDataString());
    }

    @Test
    public void installReachesSuccessThroughReceiver() throws Exception {
        File f = apk(300_000);
        PTApkInstaller.begin(app, f.getPath());
        waitForThread(f);
        assertFalse(f.exists());
        // The copy is finished, but status stays RUNNING until the receiver gets a result.
        assertEquals(1f, PTApkInstaller.progress(), 0f);
        assertEquals(PTApkInstaller.RUNNING, PTApkInstaller.status());
        result(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals(PackageInstaller.STATUS_SUCCESS, PTApkInstaller.status());
    }

    @Test
    public void pendingUserActionShowsPromptThenFailureIsFinal() throws Exception {
        File f = apk(1000);
        PTApkInstaller.begin(app, f.getPath());
        waitForThread(f);
        // Robolectric's own result carries no status; the test's result follows it.
        shadowOf(Looper.getMainLooper()).idle();
        // Sets the status back so the assertions below see only the effect of the test's own
        // results.
        PTApkInstaller.status = PTApkInstaller.RUNNING;
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        result(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        // A pending-user-action result does not change status.
        assertEquals(PTApkInstaller.RUNNING, PTApkInstaller.status());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // The confirmation is started from the application context, which Android requires to
        // carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        result(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        // A failure after the prompt becomes the final status.
        assertEquals(PackageInstaller.STATUS_FAILURE_ABORTED, PTApkInstaller.status());
    }

    @Test
    public void missingApkFails() throws Exception {
        // The file is never created, so begin has nothing to copy.
        File f = new File(app.getCacheDir(), "missing.apk");
        PTApkInstaller.begin(app, f.getPath());
        // Waits up to about ten seconds for the status to leave RUNNING, then expects plain
        // STATUS_FAILURE.
        for (int i = 0; i < 500 && PTApkInstaller.status() == PTApkInstaller.RUNNING; i++) Thread.sleep(20);
        assertEquals(PackageInstaller.STATUS_FAILURE, PTApkInstaller.status());
    }
}
