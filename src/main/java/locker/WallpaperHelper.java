/*
 * Maps the locker's preset wallpapers to small stored numbers and manages the user's photo files.
 * Presets are saved as their index in presetResIds; toResId and toStoredResource convert between
 * the two, and unknown values fall back to index 0. Custom photos live in a wallpaper folder under
 * the app's files directory, named from the picked URI's hash. They are listed newest first and
 * pruned against a keep list. copyUriToFile reads what a content URI points to into a path.
 */
package locker;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The locker's wallpapers: the preset pictures, stored by their number in presetResIds, and the
 * user's cropped photos in the plugin's "wallpaper" folder.
 */
public class WallpaperHelper {
    public static final int[] presetResIds = {R.drawable.a3, R.drawable.wallpaper_teal, R.drawable.wallpaper_purple};
    /**
     * A fixed path in the JVM temp directory, so every caller that uses it shares the same file.
     */
    public static final String tempFilePath = new File(System.getProperty("java.io.tmpdir"), "locker_wallpaper_picked").getAbsolutePath();

    private static Context appContext() {
        return LockerPlugin.getInstance().getPluginContext().appContext;
    }

    private static File folder() {
        // mkdirs runs on every call, so the folder is created before each use if it is missing.
        File folder = new File(appContext().getFilesDir(), "wallpaper");
        folder.mkdirs();
        return folder;
    }

    /** The drawable of a stored preset number; an unknown number gives the first preset. */
    public static int toResId(int stored) {
        // Example: stored 2 gives wallpaper_purple, while stored 5 or -1 gives presetResIds[0].
        return stored >= 0 && stored < presetResIds.length ? presetResIds[stored] : presetResIds[0];
    }

    /** The number a preset drawable is stored as. */
    public static int toStoredResource(int resId) {
        for (int i = 0; i < presetResIds.length; i++) {
            if (presetResIds[i] == resId) {
                return i;
            }
        }
        // A drawable that is not in the list is stored as 0, which matches toResId's fallback.
        return 0;
    }

    /** Where the crop of a picked picture goes, named after the picture. */
    public static String getCropOutputPath(Uri picked) {
        // The same picked URI always gives the same name, so cropping it again overwrites the
        // earlier file; a hash of -1 gives ffffffff.jpg.
        return new File(folder(), Integer.toHexString(picked.toString().hashCode()) + ".jpg").getAbsolutePath();
    }

    /** The saved photos, newest first. */
    public static File[] getCustomFiles() {
        File[] files = folder().listFiles();
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                // Comparing b against a reverses the natural order, so larger modification times
                // come first.
                return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
            }
        });
        return files;
    }

    /** Deletes the saved photos but those to keep. */
    public static void cleanFiles(ArrayList<File> keep) {
        for (File file : folder().listFiles()) {
            // File.equals compares paths, so the files in keep must use the same path form that
            // listFiles returns.
            if (!keep.contains(file)) {
                file.delete();
            }
        }
    }

    /** The file behind a file URI, or null for any other kind. */
    public static String getPathFromUri(Context context, Uri uri) {
        // A content URI or any other scheme gives null; copyUriToFile can still read such a URI
        // through the resolver.
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : null;
    }

    public static boolean copyUriToFile(Context context, Uri uri, String path) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(path);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read reports no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
