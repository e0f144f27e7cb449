/*
 * Checks Directory in a launched app: which folders exist after launch, and what the two
 * cache-cleaning calls delete. It also checks that makeDirs builds a whole path, and how a
 * write-storage permission request reaches the native callback by its id. That covers grant,
 * denial, permanent denial, a permission already held, and stray or repeated results.
 */
package jp.co.norrovik.tikutaku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.util.List;

import jp.co.norrovik.tikutaku.stubs.NativeGame;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class DirectoryTest extends LaunchedAppTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void pathsAreCreatedUnderTheAppsOwnDirsExceptPublicPictures() throws Exception {
        AppActivity activity = launch();
        String[] created = {Directory.getPersonalDirectory(), Directory.getTerminalDirectory(), Directory.getCacheDirectory()};
        File[] expected = {new File(activity.getFilesDir(), "_v3p"), new File(activity.getFilesDir(), "_v3t"), new File(activity.getCacheDir(), "_cache")};
        for (int i = 0; i < created.length; i++) {
            assertEquals(expected[i].getAbsolutePath() + "/", created[i]);
            // Launch alone has created all three folders, so no getter call is needed first.
            assertTrue(expected[i].isDirectory());
        }

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File publicPictures = new File(pictures, "publicPicturesDirectory");
        // The public pictures path is only computed: launching does not create it, unlike the
        // three app folders.
        assertEquals(publicPictures.getAbsolutePath() + "/", Directory.getPublicPicturesDirectory());
        assertFalse(publicPictures.exists());
    }

    @Test
    public void cleanCacheDirectoryEmptiesTheWholeCacheAndKeepsCacheFolder() throws Exception {
        AppActivity activity = launch();
        // Files are placed inside _cache, beside it in a nested folder of the app's cache dir, and
        // in the personal dir, to mark out what the clean reaches.
        File cache = new File(Directory.getCacheDirectory());
        File nested = new File(activity.getCacheDir(), "other/deep");
        assertTrue(nested.mkdirs());
        assertTrue(new File(nested, "a.bin").createNewFile());
        assertTrue(new File(cache, "b.png").createNewFile());
        File kept = new File(Directory.getPersonalDirectory(), "save.dat");
        assertTrue(kept.createNewFile());

        Directory.cleanCacheDirectory();

        // Everything under the app's cache dir goes, other/deep included, but the _cache folder
        // itself stays in place, empty.
        assertArrayEquals(new String[] {"_cache"}, activity.getCacheDir().list());
        assertEquals(0, cache.list().length);
        // Files outside the cache dir are untouched.
        assertTrue(kept.exists());
    }

    @Test
    public void removeOldCacheDeletesOnlyDirectPngAndMp3Children() throws Exception {
        AppActivity activity = launch();
        // Only direct children of the files and cache dirs that end in .png or .mp3 are deleted.
        File[] removed = {new File(activity.getFilesDir(), "a.png"), new File(activity.getCacheDir(), "b.mp3")};
        // Kept files show the limits: another extension, a name that merely contains .png, and
        // matching names one level down in _v3p or _cache.
        File[] kept = {new File(activity.getFilesDir(), "c.txt"), new File(activity.getCacheDir(), "d.png.bak"),
                new File(Directory.getPersonalDirectory(), "e.png"), new File(Directory.getCacheDirectory(), "f.mp3")};
        for (File f : removed) assertTrue(f.createNewFile());
        for (File f : kept) assertTrue(f.createNewFile());

        Directory.removeOldCache();

        for (File f : removed) assertFalse(f.exists());
        for (File f : kept) assertTrue(f.exists());
    }

    @Test
    public void makeDirsCreatesEveryMissingParent() throws Exception {
        AppActivity activity = launch();
        File path = new File(activity.getFilesDir(), "x/y/z");
        // Three missing levels are created in one call.
        Directory.makeDirs(path.getAbsolutePath());
        assertTrue(path.isDirectory());
    }

    @Test
    public void permissionRequestReportsGrantDenialAndPermanentDenial() throws Exception {
        AppActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        PackageManager packageManager = activity.getPackageManager();

        // The long is the native callback handle; it comes back unchanged as the first argument,
        // so each answer can be matched to its request.
        Directory.requestPermissionToWriteExternal(1L);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // An empty error string means the permission was granted.
        assertEquals(List.of(1L, ""), NativeGame.next("callPermissionRequestCallback"));

        // With a rationale to show, a denial is an ordinary one that can be asked again.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(WRITE, true);
        Directory.requestPermissionToWriteExternal(2L);
        request = shadow.getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(2L, "LOCAL_ANDROID_DENIED_TO_WRITE_EXTERNAL"), NativeGame.next("callPermissionRequestCallback"));

        // A dismissed dialog gives no result; without a rationale that is a permanent denial.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(WRITE, false);
        Directory.requestPermissionToWriteExternal(3L);
        request = shadow.getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals(List.of(3L, "LOCAL_ANDROID_DENIED_EVER_TO_WRITE_EXTERNAL"), NativeGame.next("callPermissionRequestCallback"));

        // Once the permission is held, the callback fires at once, with no dialog and no result
        // delivery.
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        Directory.requestPermissionToWriteExternal(4L);
        assertEquals(List.of(4L, ""), NativeGame.next("callPermissionRequestCallback"));
    }

    @Test
    public void permissionResultsOfUnknownOrAnsweredCodesAreIgnored() throws Exception {
        AppActivity activity = launch();
        Directory.requestPermissionToWriteExternal(5L);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        // A result under a different request code does not reach the callback.
        activity.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, granted);
        assertFalse(NativeGame.hasCall("callPermissionRequestCallback"));

        // The first matching result answers request 5; the repeat finds nothing pending and calls
        // nothing more.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(List.of(5L, ""), NativeGame.next("callPermissionRequestCallback"));
        assertFalse(NativeGame.hasCall("callPermissionRequestCallback"));
    }
}
