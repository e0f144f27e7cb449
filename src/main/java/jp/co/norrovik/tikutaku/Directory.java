/*
 * Resolves app-private directories under the activity's files and cache folders, creating them on
 * demand and returning absolute paths that end in "/". It also clears cached files and runs the
 * write-external-storage permission request on behalf of native code. initialize must run before
 * any method that reads _activity. Each permission request gets a random request code that maps to
 * a native callback handle; onRequestPermissionsResult looks the handle up, removes it, and
 * reports through callPermissionRequestCallback.
 */
package jp.co.norrovik.tikutaku;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Directory {
  private static final String LOG_TAG = "TikutakuDirectory";

  /**
   * Set by initialize and read by the directory, cache and permission helpers, so initialize must
   * be called first.
   */
  private static Activity _activity;
  private static Random _requestCodeGenerator = new Random();
  @SuppressLint("UseSparseArrays")
  private static Map<Integer, Long> _requestCodeToCallback = new HashMap<>();

  public static void initialize(Activity activity) {
    _activity = activity;
  }

  public static String getPersonalDirectory() {
    // The directory and any missing parents are created on first use, and a trailing "/" is added
    // so callers can append a file name directly.
    File ret = getPersonalDirectoryFile();
    if (!ret.exists()) ret.mkdirs();
    return ret.getAbsolutePath() + "/";
  }

  public static String getTerminalDirectory() {
    File ret = getTerminalDirectoryFile();
    if (!ret.exists()) ret.mkdirs();
    return ret.getAbsolutePath() + "/";
  }

  public static String getCacheDirectory() {
    File ret = getCacheDirectoryFile();
    if (!ret.exists()) ret.mkdirs();
    return ret.getAbsolutePath() + "/";
  }

  /**
   * Unlike the other getters, this one does not create the folder; it only joins the shared
   * Pictures path with a fixed subfolder.
   */
  public static String getPublicPicturesDirectory() {
    File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    return directory.getAbsolutePath() + "/publicPicturesDirectory/";
  }

  public static void cleanCacheDirectory() {
    // This empties the whole app cache folder, including the _cache subfolder, so that subfolder
    // is recreated right after.
    removeDirectoryContents(_activity.getCacheDir());
    File cacheDir = getCacheDirectoryFile();
    if (!cacheDir.exists()) cacheDir.mkdirs();
  }

  /**
   * Only top-level .png and .mp3 files are deleted; subfolders such as the personal and terminal
   * ones are not searched.
   */
  public static void removeOldCache() {
    removeOldCacheOf(_activity.getFilesDir());
    removeOldCacheOf(_activity.getCacheDir());
  }

  private static void removeOldCacheOf(File dir) {
    for (File f:dir.listFiles()) {
      String name = f.getName();
      if (name.endsWith(".png") || name.endsWith(".mp3")) {
        f.delete();
      }
    }
  }

  private static void removeDirectoryContents(File dir) {
    // Depth-first: a subfolder's contents are deleted before the subfolder itself, because
    // File.delete fails on a non-empty directory. The given directory itself is kept.
    for (File f:dir.listFiles()) {
      if (f.isDirectory()) removeDirectoryContents(f);
      f.delete();
    }
  }

  public static void makeDirs(String path) {
    new File(path).mkdirs();
  }

  public static void requestPermissionToWriteExternal(long callback) {
    // Below API 23 the permission is granted at install time, so the callback runs at once with an
    // empty error string, which means success.
    if (Build.VERSION.SDK_INT < 23) {
      callPermissionRequestCallback(callback, "");
    } else {
      requestPermissionToWriteExternalImpl(callback);
    }
  }

  @TargetApi(23)
  private static void requestPermissionToWriteExternalImpl(long callback) {
    if (_activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
      callPermissionRequestCallback(callback, "");
    } else {
      // nextInt(Short.MAX_VALUE) gives 0..32766, which keeps the code non-negative and within 16
      // bits.
      int requestCode = _requestCodeGenerator.nextInt(Short.MAX_VALUE);
      _requestCodeToCallback.put(requestCode, callback);

      _activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
  }

  @TargetApi(23)
  public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Long callback = _requestCodeToCallback.get(requestCode);
    // Codes that are not in the map, such as requests made elsewhere in the app, are logged and
    // ignored.
    if (callback == null) {
      Log.d(LOG_TAG, "unknown response code:"+requestCode);
      return;
    }
    _requestCodeToCallback.remove(requestCode);

    // Success needs exactly one result, matching the single permission requested; an empty result
    // array counts as a denial.
    boolean granted = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    String error;
    if (granted) {
      error = "";
    } else {
      // After a denial this returns true if the user can still be asked, and false once "don't ask
      // again" is set, which is why there are two error codes.
      if (_activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        error = "LOCAL_ANDROID_DENIED_TO_WRITE_EXTERNAL";
      } else {
        error = "LOCAL_ANDROID_DENIED_EVER_TO_WRITE_EXTERNAL";
      }
    }

    callPermissionRequestCallback(callback, error);
  }

  /**
   * Implemented natively; an empty error string means the permission is available.
   */
  private static native void callPermissionRequestCallback(long callback, String error);

  private static File getPersonalDirectoryFile() {
    return new File(_activity.getFilesDir(), "_v3p");
  }

  private static File getTerminalDirectoryFile() {
    return new File(_activity.getFilesDir(), "_v3t");
  }

  private static File getCacheDirectoryFile() {
    return new File(_activity.getCacheDir(), "_cache");
  }
}
