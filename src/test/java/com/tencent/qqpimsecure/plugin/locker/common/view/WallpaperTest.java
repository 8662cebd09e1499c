/*
 * Exercises the wallpaper picker (pivid 22351886), the crop page (pivid 22351931), the lock-screen
 * wallpaper view and the live wallpaper pages. Helpers write solid-colour PNGs, sample the centre
 * pixel of a thumbnail or preset resource, and relock to fetch the AlphaWallpaper that the lock
 * screen uses. A pick flows from the thumbnail strip through the confirm button into LockerPrefs'
 * wallpaper type and resource or file path, and the next lock draws from those. The photo path
 * chains two results: the chooser (request 120) returns a picture, then the crop page (request
 * 121) returns the cropped file. Only after both does the strip gain the new thumbnail.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.qqpimsecure.plugin.locker.LockerTestCase;
import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.android.opengl.GLSurf;
import com.tencent.qqpimsecure.plugin.locker.bg.LockerManager;
import com.tencent.qqpimsecure.plugin.locker.bg.PiLockerUD;
import com.tencent.server.fore.StandardActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import host.HostExample;
import locker.LockerPrefs;
import locker.WallpaperHelper;
import tcs.StatReporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes bitmap pixels and compression real, which the colour checks need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest extends LockerTestCase {

    /**
     * Writes a width × height PNG filled with one colour to the cache directory; quality 100 has
     * no effect because PNG is lossless.
     */
    static File picture(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    static ViewGroup strip(Activity page) {
        return (ViewGroup) page.findViewById(R.id.cl);
    }

    static boolean selected(View thumbnail) {
        return thumbnail.findViewById(R.id.b5).getVisibility() == View.VISIBLE;
    }

    /** The colour a thumbnail shows in its middle. */
    static int colorOf(View thumbnail) {
        // Samples the centre of the drawable in the thumbnail's first child ImageView. A thumbnail
        // with no drawable gives 0, which no opaque colour equals.
        BitmapDrawable drawable = (BitmapDrawable) ((android.widget.ImageView) ((ViewGroup) thumbnail).getChildAt(0)).getDrawable();
        return drawable == null ? 0 : drawable.getBitmap().getPixel(drawable.getBitmap().getWidth() / 2, drawable.getBitmap().getHeight() / 2);
    }

    static int presetColor(int resId) {
        // Decodes the bundled preset and samples its centre pixel, so that it can be compared with
        // thumbnails and the lock-screen bitmap.
        Bitmap preset = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), resId);
        return preset.getPixel(preset.getWidth() / 2, preset.getHeight() / 2);
    }

    static Activity wallpaperPage() throws Exception {
        Activity page = openPage(22351886);
        // Button cm is enabled once loading ends, so waiting for it and then idling lets the strip
        // fill first.
        assertTrue(waitFor(() -> page.findViewById(R.id.cm).isEnabled()));
        idle();
        return page;
    }

    static AlphaWallpaper lockScreenWallpaper() {
        // relock shows the locker again so that it picks up the stored choice; the wallpaper view
        // is then searched for inside the lock view.
        relock();
        return find(LockerManager.getInstance().getLockerView(), AlphaWallpaper.class);
    }

    @Test
    public void pickAPresetOrTheDynamicOneAndTheLockScreenShowsIt() throws Exception {
        Activity page = wallpaperPage();
        ViewGroup strip = strip(page);
        assertEquals("the pick button, the current one, the other presets, the dynamic one", 5, strip.getChildCount());
        // Index 0 is the pick button; index 1 holds the current preset a3 and starts selected;
        // index 3 is the purple preset.
        assertEquals(presetColor(R.drawable.a3), colorOf(strip.getChildAt(1)));
        assertTrue(selected(strip.getChildAt(1)));
        assertEquals(presetColor(R.drawable.wallpaper_purple), colorOf(strip.getChildAt(3)));

        strip.getChildAt(3).performClick();
        assertTrue(selected(strip.getChildAt(3)));
        assertFalse(selected(strip.getChildAt(1)));
        // Confirming finishes the page, stores type 1 with the purple preset's stored number and
        // records 264546.
        page.findViewById(R.id.cm).performClick();
        assertTrue(page.isFinishing());
        assertEquals(1, LockerPrefs.getInstance().getWallpaperType());
        assertEquals(R.drawable.wallpaper_purple, WallpaperHelper.toResId(LockerPrefs.getInstance().getWallpaperResource()));
        assertTrue(StatReporter.reports.contains("264546"));

        // The lock screen must then draw the purple preset, compared by centre pixel.
        AlphaWallpaper wallpaper = lockScreenWallpaper();
        Bitmap shown = ((BitmapDrawable) wallpaper.getDrawable()).getBitmap();
        assertEquals(presetColor(R.drawable.wallpaper_purple), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        Activity again = wallpaperPage();
        assertEquals("the current one comes first", presetColor(R.drawable.wallpaper_purple), colorOf(strip(again).getChildAt(1)));
        // The last thumbnail, index 4, is the dynamic wallpaper, which gives type 3 and gradient
        // drawing.
        strip(again).getChildAt(4).performClick();
        again.findViewById(R.id.cm).performClick();
        assertEquals(3, LockerPrefs.getInstance().getWallpaperType());
        assertEquals(WallpaperImageView.MODE_DRAW_GRADIENT, lockScreenWallpaper().curMode);
    }

    @Test
    public void aPickedPhotoIsCroppedToTheScreenAndJoinsTheStripSelected() throws Exception {
        Activity page = wallpaperPage();
        page.findViewById(R.id.cr).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(120, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        File photo = picture("photo.png", 600, 600, Color.RED);
        // Returning a 600 × 600 red PNG leads, after background work, to the crop request 121
        // while a progress dialog shows.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(121, crop.requestCode);
        assertEquals(22351931, crop.intent.getIntExtra("pivid", 0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Activity cropPage = open(crop.intent);
        assertTrue(waitFor(() -> ((CropImageView) cropPage.findViewById(R.id.bb)).getDrawable() != null));
        // Confirming the crop returns RESULT_OK. Feeding that result to the picker adds a sixth
        // thumbnail at index 1, selected and red, and closes the dialog.
        cropPage.findViewById(R.id.bc).performClick();
        assertTrue(waitFor(cropPage::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(cropPage).getResultCode());
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropPage).getResultIntent());
        assertTrue(waitFor(() -> strip(page).getChildCount() == 6));
        View added = strip(page).getChildAt(1);
        assertTrue(selected(added));
        assertTrue(Color.red(colorOf(added)) > 200 && Color.green(colorOf(added)) < 50);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Saving stores type 2 and a file whose width over height is 720/1280 = 0.5625 within
        // 0.01, so the square photo was cut to that shape; the lock screen's centre stays red.
        page.findViewById(R.id.cm).performClick();
        assertEquals(2, LockerPrefs.getInstance().getWallpaperType());
        String path = LockerPrefs.getInstance().getWallpaperFilePath();
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals("cropped to the screen's shape", 720f / 1280, saved.getWidth() / (float) saved.getHeight(), 0.01);
        Bitmap shown = ((BitmapDrawable) lockScreenWallpaper().getDrawable()).getBitmap();
        int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 200 && Color.green(middle) < 50 && Color.blue(middle) < 50);
    }

    @Test
    public void anUnreadablePictureToastsAndACancelOnlyClosesTheDialog() throws Exception {
        Activity page = wallpaperPage();
        page.findViewById(R.id.cr).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        // The decoder cannot read a text file, yet the crop page is still requested.
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        java.nio.file.Files.write(text.toPath(), "not a picture".getBytes());
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertTrue(waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        Dialog progress = ShadowDialog.getLatestDialog();

        // A cancelled crop closes the dialog and adds nothing, so the strip keeps its 5 children.
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertFalse(progress.isShowing());
        assertEquals(5, strip(page).getChildCount());

        // A RESULT_OK with no data shows toast n and still adds nothing.
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertTrue(waitFor(() -> page.getString(R.string.n).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(5, strip(page).getChildCount());
    }

    @Test
    public void cropPageWritesTheCropAtTheAspectOrCancels() throws Exception {
        // Cropping an 800 × 400 picture at 1:2 keeps the full height of 400 and a centred width of
        // 400 × 1/2 = 200.
        File photo = picture("wide.png", 800, 400, Color.BLUE);
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class).putExtra("pivid", 22351931)
                .setData(Uri.fromFile(photo)).putExtra("aspectX", 1).putExtra("aspectY", 2)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        Activity page = open(intent);
        CropImageView crop = (CropImageView) page.findViewById(R.id.bb);
        assertTrue(waitFor(() -> crop.getDrawable() != null));
        page.findViewById(R.id.bc).performClick();
        assertTrue(waitFor(page::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(Uri.fromFile(output), shadowOf(page).getResultIntent().getData());
        Bitmap written = BitmapFactory.decodeFile(output.getPath());
        assertEquals("the largest centred 1:2 part of an 800x400 picture", 200, written.getWidth());
        assertEquals(400, written.getHeight());

        Activity cancelled = open(intent);
        // bd cancels: the page finishes with RESULT_CANCELED.
        cancelled.findViewById(R.id.bd).performClick();
        idle();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // Without aspectY the page fails to open with IllegalArgumentException.
        Intent noAspect = new Intent(intent);
        noAspect.removeExtra("aspectY");
        assertThrows(IllegalArgumentException.class, () -> open(noAspect));
    }

    @Test
    public void stripOrderAndPresetNumbers() throws Exception {
        // A photo already kept in files/wallpaper and set as the file wallpaper appears once, at
        // index 1 before the presets, giving 6 children.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wallpaper");
        folder.mkdirs();
        File current = picture("current.png", 90, 160, Color.GREEN);
        File kept = new File(folder, "current.png");
        assertTrue(current.renameTo(kept));
        LockerPrefs.getInstance().setFileWallpaper(kept.getPath());
        Activity page = wallpaperPage();
        ViewGroup strip = strip(page);
        assertEquals("the stored photo once, first", 6, strip.getChildCount());
        assertEquals(Color.GREEN, colorOf(strip.getChildAt(1)));
        assertEquals(presetColor(R.drawable.a3), colorOf(strip.getChildAt(2)));

        // The preset at index i of presetResIds is stored as the number i.
        for (int i = 0; i < WallpaperHelper.presetResIds.length; i++) {
            assertEquals(i, WallpaperHelper.toStoredResource(WallpaperHelper.presetResIds[i]));
        }
        assertEquals("an unknown number shows the first preset", R.drawable.a3, WallpaperHelper.toResId(7));
    }

    @Test
    public void anUnreadablePhotoWallpaperFallsBackToTheDynamicOne() {
        // The stored path points to no file. Request 22347783 makes the next show reload, and the
        // failed load switches to type 3 in gradient mode.
        LockerPrefs.getInstance().setFileWallpaper("/nowhere/gone.jpg");
        PiLockerUD.getInstance().handleRequest(todo(22347783), new Bundle());
        AlphaWallpaper wallpaper = lockScreenWallpaper();
        assertEquals(3, LockerPrefs.getInstance().getWallpaperType());
        assertEquals(WallpaperImageView.MODE_DRAW_GRADIENT, wallpaper.curMode);
    }

    @Test
    public void liveWallpaperPagesRunTheWaterAndDropsFallWithTheDropView() throws Exception {
        // Page 22351927 has the GL surface but no drop view; page 22351926 has both, with the
        // surface set as the drop view's tag.
        Activity plain = openPage(22351927);
        assertNotNull(find(plain.getWindow().getDecorView(), GLSurf.class));
        assertEquals(null, find(plain.getWindow().getDecorView(), DropView.class));

        Activity page = openPage(22351926);
        DropView drops = find(page.getWindow().getDecorView(), DropView.class);
        GLSurf surface = find(page.getWindow().getDecorView(), GLSurf.class);
        assertSame(surface, drops.getTag());
        Bitmap frame = Bitmap.createBitmap(drops.getWidth(), drops.getHeight(), Bitmap.Config.ARGB_8888);
        boolean dropSeen = false;
        // Each try draws one frame, advances the main looper 16 ms and checks the pixel at half
        // the width and a quarter of the height; 200 tries cover about 3.2 s of animation.
        for (int i = 0; i < 200 && !dropSeen; i++) {
            frame.eraseColor(0);
            drops.draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            dropSeen = Color.alpha(frame.getPixel(drops.getWidth() / 2, drops.getHeight() / 4)) > 0;
        }
        assertTrue("a drop falls through the top of the screen", dropSeen);
        // Once drawn, a pixel 5 in from the left and bottom edges of the surface must have some
        // alpha.
        Bitmap water = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(water));
        assertTrue("the water has risen", Color.alpha(water.getPixel(5, surface.getHeight() - 5)) > 0);
    }
}
