/*
 * Lets the user choose a wallpaper from saved picture files, preset image resources and a
 * gradient, or bring in a new picture from the gallery, and stores the choice in LockerPrefs on
 * confirm. loadData decodes each candidate and posts it to mHandler, which builds the thumbnail
 * strip on the thread that created it. Message 0 inserts a thumbnail at strip position 1 and
 * selects it; message 1 appends one. A gallery pick runs in steps: request 120 copies the content
 * to a temp file, message 2 starts a crop activity as request 121, and its result replaces the old
 * file thumbnail through messages 3 and 0. Messages 0, 1 and 4 close the progress dialog shown
 * during the crop.
 */
package locker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.ScrollBarHelper;
import com.tencent.qqpimsecure.plugin.locker.common.view.WallpaperImageView;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.DateUtil;
import com.tencent.qqpimsecure.plugin.locker.fg.PiLocker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import meri.pluginsdk.PluginIntent;

import tcs.BitmapFileUtil;
import tcs.BitmapUtil;
import tcs.StatReporter;
import tcs.ThreadPoolService;

import uilib.components.LoadingDialog;
import uilib.components.QButton;
import uilib.components.QCheckBox;
import uilib.components.QImageView;
import uilib.components.ToastHelper;
import uilib.frame.BasePage;
import uilib.frame.BaseTemplate;
import uilib.templates.TitleTemplate;

public class WallpaperPickPage extends BasePage implements View.OnClickListener {

    /**
     * Candidates built by loadData in display order, current wallpaper first; onDestroy recycles
     * their bitmaps.
     */
    private ArrayList<WallpaperItem> items = new ArrayList<WallpaperItem>();
    private LockerPlugin lockerHelper = LockerPlugin.getInstance();
    private Handler mHandler;
    /**
     * Item whose thumbnail shows the selection markers. It is null until a thumbnail is tapped or
     * message 0 selects one, and the confirm button reads it.
     */
    private WallpaperItem selectedItem = null;
    /**
     * Output file for the crop activity, derived from pendingUri in message 2 and read back in
     * onActivityResult for request 121.
     */
    private String cropPath;
    private int thumbWidth;
    private int thumbHeight;

    private WallpaperImageView previewImage;
    private QButton confirmButton;
    private View pickButton;
    private LinearLayout thumbStrip;
    private LoadingDialog progressDialog;
    private View previewContainer;

    /**
     * Gallery Uri from request 120, kept for naming the crop output and for the fallback decode
     * when the crop returns nothing.
     */
    private Uri pendingUri;

    public WallpaperPickPage(Context context) {
        super(context, R.layout.x);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Thumbnails are added and removed only in this handler; loadData and the background tasks
        // reach the views only through its messages.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Messages that end a step close the progress dialog; the cases that start or
                // continue a step, and unknown ones, clear this flag.
                boolean needDismiss = true;

                switch (msg.what) {
                    // Inserting at index 1 requires the strip to already hold one child from the
                    // layout. The new thumbnail is then selected by calling onClick on it.
                    case 0: {
                        WallpaperItem item = (WallpaperItem) msg.obj;
                        View view = createItemView(item);
                        thumbStrip.addView(view, 1);
                        onClick(view);
                    }
                        break;
                    case 1: {
                        WallpaperItem item = (WallpaperItem) msg.obj;
                        View view = createItemView(item);
                        thumbStrip.addView(view, view.getLayoutParams());
                    }
                        break;
                    // Carries the temp-file Uri. pendingUri is set in onActivityResult right after
                    // the copy task is queued, and both run on the main thread, so it is set
                    // before this message is handled. The dialog is shown here and stays open
                    // until the crop activity returns.
                    case 2:
                        Uri uri = (Uri) msg.obj;
                        cropPath = WallpaperHelper.getCropOutputPath(pendingUri);
                        startCropIntent(uri, Uri.fromFile(new File(cropPath)));
                        needDismiss = false;
                        showProgressDialog();
                        break;
                    case 3: {
                        // remove the first thumbnail backed by a file
                        for (int index = 1; index < thumbStrip.getChildCount(); index++) {
                            View view = thumbStrip.getChildAt(index);
                            Object object = view.getTag();
                            if (object instanceof WallpaperItem) {
                                if (!TextUtils.isEmpty(((WallpaperItem) object).path)) {
                                    thumbStrip.removeViewAt(index);
                                    break;
                                }
                            }
                        }
                        // The dialog stays open because a message 0 with the replacement thumbnail
                        // follows.
                        needDismiss = false;
                    }
                        break;
                    // Sent when a copy, decode or save fails; it only closes the dialog.
                    case 4:
                        break;
                    default:
                        needDismiss = false;
                        break;
                }

                if (needDismiss) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        };

        initViews();

        getHandler().sendEmptyMessage(-1);
    }

    /**
     * One candidate: type 0 is a picture from resId or path and gets a decoded bitmap, while type
     * 1 is the gradient, which has neither.
     */
    private static class WallpaperItem {
        int type = 0;
        int resId;
        String path;
        Bitmap bitmap;

        public WallpaperItem(int res, String p) {
            resId = res;
            path = p;
        }

        /**
         * Compares only path and resId, so any two items with resId 0 and no path match, such as
         * the gradient entry and a gradient recentItem in loadData; type and bitmap are ignored.
         */
        public boolean isSameItem(WallpaperItem another) {
            if (this == another)
                return true;
            if (another == null)
                return false;
            if (path == null) {
                if (another.path != null)
                    return false;
            } else if (!path.equals(another.path))
                return false;
            if (resId != another.resId)
                return false;
            return true;
        }
    }

    /**
     * Builds a thumbnail cell and places the picture, or a screen-scaled gradient view, at index 0
     * behind the cell's own children. The b5 and b6 markers start hidden and onClick toggles them;
     * the checkbox is pre-checked and not clickable, so it only marks the selection. The item is
     * stored as the tag so onClick can read it back, and findViewWithTag can find the cell again
     * by identity, since WallpaperItem has no equals of its own.
     */
    private View createItemView(WallpaperItem item) {
        View view = lockerHelper.inflate(mContext, R.layout.j, null);
        QImageView foreground;
        if (item.type == 0) {
            foreground = new QImageView(mContext);
            foreground.setImageDrawable(new BitmapDrawable(item.bitmap));
        } else {
            foreground = new WallpaperImageView(mContext);
            ((WallpaperImageView) foreground).setScaleFitScreen(true,
                    DateUtil.getScreenWidth(mContext), DateUtil.getScreenHeight(mContext));
        }
        foreground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ((ViewGroup) view).addView(foreground, 0, layoutParams);
        ((QImageView) view.findViewById(R.id.b5)).setVisibility(View.INVISIBLE);
        QCheckBox checkBox = ((QCheckBox) view.findViewById(R.id.b6));
        checkBox.setVisibility(View.INVISIBLE);
        checkBox.setChecked(true);
        checkBox.setClickable(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                thumbWidth, thumbHeight);
        // Margins are raw pixels, not scaled by screen density.
        params.setMargins(10, 0, 10, 0);
        view.setLayoutParams(params);
        view.setTag(item);
        view.setOnClickListener(this);

        return view;
    }

    public Object loadData() {
        ArrayList<File> cacheFiles = new ArrayList<File>();

        WallpaperItem recentItem;
        // Stored type 2 means a file path, 3 the gradient, and any other value a stored resource
        // converted with toResId.
        int type = LockerPrefs.getInstance().getWallpaperType();
        if (type == 2) {
            recentItem = new WallpaperItem(0, LockerPrefs.getInstance().getWallpaperFilePath());
            cacheFiles.add(new File(recentItem.path));
        } else if (type == 3) {
            recentItem = new WallpaperItem(0, null);
            recentItem.type = 1;
        } else {
            int resId = WallpaperHelper.toResId(LockerPrefs.getInstance().getWallpaperResource());
            recentItem = new WallpaperItem(resId, null);
        }
        WallpaperHelper.cleanFiles(cacheFiles);

        // Order before the reorder: saved custom files, then preset resources, then the gradient
        // last.
        for (File file : WallpaperHelper.getCustomFiles()) {
            items.add(new WallpaperItem(0, file.getAbsolutePath()));
        }

        for (int resId : WallpaperHelper.presetResIds) {
            items.add(new WallpaperItem(resId, null));
        }

        WallpaperItem defaultItem = new WallpaperItem(0, null);
        defaultItem.type = 1;
        items.add(defaultItem);

        // move the current wallpaper to the front
        for (WallpaperItem item : items) {
            if (item.isSameItem(recentItem)) {
                items.remove(item);
                items.add(0, item);
                // Leaving the loop right after changing the list avoids the
                // ConcurrentModificationException the for-each iterator would throw on its next
                // step.
                break;
            }
        }

        // A type 0 item whose decode returns null is dropped, and index is stepped back so the
        // item that moved into its place is not skipped. If the current wallpaper fails to decode,
        // the next surviving item becomes index 0 and is the one sent as message 0 and selected.
        for (int index = 0; index < items.size(); index++) {
            WallpaperItem item = items.get(index);
            loadBitmap(item);
            if (item.bitmap == null && item.type == 0) {
                items.remove(index);
                index--;
                continue;
            }
            Message msg = Message.obtain();
            msg.what = index == 0 ? 0 : 1;
            msg.obj = item;
            mHandler.sendMessage(msg);
        }

        return null;
    }

    /**
     * Gradient items keep no bitmap. Files are decoded scaled to the screen size; resources go
     * through BitmapFactory without that scaling.
     */
    private void loadBitmap(WallpaperItem item) {
        if (item.type == 0) {
            int w = DateUtil.getScreenWidth(mContext);
            int h = DateUtil.getScreenHeight(mContext);
            item.bitmap = item.path != null ? BitmapUtil.decodeScaled(item.path, w, h)
                    : BitmapFactory.decodeResource(LockerPlugin.getInstance().getResources(),
                            item.resId);
        }
    }

    /**
     * Decodes on the plugin thread pool and then posts the item as msgId, which keeps bitmap work
     * off the handler's thread.
     */
    private void loadItemInBackground(final WallpaperItem item, final int msgId) {
        ((ThreadPoolService) PiLocker.getInstance().getPluginContext()
                .getService(4))
                .addTask(new Runnable() {

                    @Override
                    public void run() {
                        loadBitmap(item);
                        Message msg = mHandler.obtainMessage(msgId);
                        msg.obj = item;
                        mHandler.sendMessage(msg);
                    }
                }, "decodeBitmapBackground");
    }

    /**
     * Enables the pick and confirm buttons that initViews disabled.
     */
    public void onDataLoaded(Object userData) {
        pickButton.setEnabled(true);
        confirmButton.setEnabled(true);
    }

    private void initViews() {
        previewImage = (WallpaperImageView) LockerPlugin.findView(this, R.id.co);
        previewImage.setScaleType(ImageView.ScaleType.FIT_XY);
        previewContainer = LockerPlugin.findView(this, R.id.cp);

        pickButton = LockerPlugin.findView(this, R.id.cr);
        pickButton.setEnabled(false);
        pickButton.setOnClickListener(this);

        confirmButton = (QButton) LockerPlugin.findView(this, R.id.cm);
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(this);

        // Thumbnails are square, a quarter of the screen width, and the strip's height is set to
        // match.
        thumbWidth = thumbHeight = DateUtil.getScreenWidth(mContext) / 4;
        thumbStrip = (LinearLayout) LockerPlugin.findView(this, R.id.cl);
        ViewGroup.LayoutParams layoutParams = thumbStrip.getLayoutParams();
        if (layoutParams.height != thumbHeight) {
            layoutParams.height = thumbHeight;
            thumbStrip.setLayoutParams(layoutParams);
        }

        ScrollBarHelper.setScrollBarThumb(LockerPlugin.findView(this, R.id.cq), true);

        // The preview follows the stored type: a file wallpaper hides the preview until a
        // thumbnail is tapped, 3 shows the gradient, and any other value shows the stored
        // resource.
        int wallpaperType = LockerPrefs.getInstance().getWallpaperType();
        if (wallpaperType == 2) {
            previewImage.setVisibility(View.INVISIBLE);
            previewContainer.setVisibility(View.INVISIBLE);
        } else if (wallpaperType == 3) {
            previewImage.switchMode(WallpaperImageView.MODE_DRAW_GRADIENT);
        } else {
            previewImage.switchMode(WallpaperImageView.MODE_DRAW_IMAGE);
            int resId = WallpaperHelper
                    .toResId(LockerPrefs.getInstance().getWallpaperResource());
            previewImage.setImageDrawable(LockerPlugin.getInstance().getDrawable(resId));
        }
    }

    public BaseTemplate createTemplate() {
        return new TitleTemplate(mContext, lockerHelper.getString(R.string.k));
    }

    /**
     * Creates a new cancelable dialog on each call and keeps it in progressDialog for the handler
     * and onActivityResult to dismiss; a failure to show it is ignored.
     */
    private void showProgressDialog() {
        progressDialog = new LoadingDialog(mContext);
        progressDialog.setMessage(LockerPlugin.getInstance().getString(
                R.string.l));
        progressDialog.setCancelable(true);
        try {
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or crop ends the flow here; the dialog is open only during the crop
        // step.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        switch (requestCode) {
            // Gallery result: the copy runs in the background, and message 2 continues with the
            // crop.
            case 120: {
                Uri uri = data.getData();
                transformUriAsync(uri, 2);
                pendingUri = uri;
            }
                break;
            case 121: {
                String path;
                Uri uri = data != null ? data.getData() : null;
                // A file: Uri returned by the crop activity is used as is; otherwise a non-empty
                // file at cropPath means the crop wrote its output there.
                if (uri != null && uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                    path = uri.getPath();
                } else {
                    File file = new File(cropPath);
                    if (file.length() != 0) {
                        path = cropPath;
                    } else {
                        // The fallback decodes the picked image scaled to the screen and saves it
                        // to cropPath without user cropping. Message 0 then shows it, after
                        // message 3 has removed the old file thumbnail.
                        mHandler.sendEmptyMessage(3);
                        cropImageAsync(pendingUri, cropPath, 0);
                        break;
                    }
                }

                // Message 3 is posted before the decode even starts and both go to the same queue,
                // so the old file thumbnail is gone before message 0 inserts the new one at
                // position 1 and selects it.
                mHandler.sendEmptyMessage(3);
                loadItemInBackground(new WallpaperItem(0, path), 0);
            }
                break;
        }
    }

    /**
     * Finds a file path for the Uri or copies its content to tempFilePath, decodes it scaled to
     * the screen and saves the result as cropPath. On success the item, with its bitmap already
     * set, is posted as msgId and the return skips message 4. An unresolved path, a failed decode
     * or a failed save ends with message 4; the last two show a toast first.
     */
    private void cropImageAsync(final Uri uri, final String cropPath,
            final int msgId) {
        ((ThreadPoolService) PiLocker.getInstance().getPluginContext()
                .getService(4))
                .addTask(new Runnable() {

                    @Override
                    public void run() {
                        String path = WallpaperHelper.getPathFromUri(getActivity(), uri);
                        if (path == null
                                && WallpaperHelper
                                        .copyUriToFile(mContext, uri,
                                                WallpaperHelper.tempFilePath)) {
                            path = WallpaperHelper.tempFilePath;
                        }
                        if (path != null) {
                            int w = DateUtil.getScreenWidth(mContext);
                            int h = DateUtil.getScreenHeight(mContext);
                            Bitmap bitmap = BitmapUtil
                                    .decodeScaled(path, w, h);
                            if (bitmap != null) {
                                try {
                                    BitmapFileUtil
                                            .saveBitmap(bitmap, cropPath);
                                    WallpaperItem item = new WallpaperItem(0,
                                            cropPath);
                                    item.bitmap = bitmap;
                                    Message msg = mHandler.obtainMessage(msgId);
                                    msg.obj = item;
                                    mHandler.sendMessage(msg);
                                    return;
                                } catch (IOException e) {
                                    ToastHelper
                                            .show(mContext,
                                                    LockerPlugin
                                                            .getInstance().getString(
                                                                    R.string.o));
                                }
                            } else {
                                ToastHelper
                                        .show(mContext,
                                                LockerPlugin.getInstance()
                                                        .getString(R.string.n));
                            }
                        }
                        mHandler.sendEmptyMessage(4);
                    }
                }, "cropImageAuto");
    }

    /**
     * Copies the picked content to tempFilePath so the crop activity gets a file: Uri of the copy;
     * the message carries that Uri even on failure, where message 4 ignores it.
     */
    private void transformUriAsync(final Uri uri, final int msgId) {
        ((ThreadPoolService) PiLocker.getInstance().getPluginContext()
                .getService(4))
                .addTask(new Runnable() {

                    @Override
                    public void run() {
                        // A failed copy only closes the progress dialog (message 4).
                        String path = WallpaperHelper.tempFilePath;
                        Message msg = mHandler.obtainMessage(WallpaperHelper.copyUriToFile(mContext, uri, path) ? msgId : 4);
                        msg.obj = Uri.fromFile(new File(path));
                        mHandler.sendMessage(msg);
                    }
                }, "transformUri");
    }

    /**
     * Requests a crop with the screen's width and height as the aspect ratio, written to out; the
     * result arrives in onActivityResult as request 121.
     */
    private void startCropIntent(Uri in, Uri out) {
        PluginIntent intent = new PluginIntent(
                22351931);
        intent.setDataAndType(in, "image/*");
        intent.putExtra("aspectX", DateUtil.getScreenWidth(mContext));
        intent.putExtra("aspectY", DateUtil.getScreenHeight(mContext));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
        PiLocker.getInstance().startPluginActivityForResult(intent, 121, false);
    }

    @Override
    public void onClick(View v) {
        // A type 0 item with a resId is saved as a resource, one without a resId as a file path,
        // and the gradient as wallpaper type 3, the value loadData and initViews read back as
        // gradient. With nothing selected nothing is stored, but the request is still sent and the
        // activity finished.
        if (confirmButton == v) {
            if (selectedItem != null) {
                if (selectedItem.type == 0) {
                    if (selectedItem.resId != 0) {
                        LockerPrefs.getInstance()
                                .setResourceWallpaper(
                                        WallpaperHelper
                                                .toStoredResource(selectedItem.resId));
                    } else {
                        LockerPrefs.getInstance().setFileWallpaper(selectedItem.path);
                    }
                } else if (selectedItem.type == 1) {
                    LockerPrefs.getInstance().setWallpaperType(
                            3);
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("todo", 22347783);
            PiLocker.getInstance().sendRequest(bundle, null);

            getActivity().finish();

            StatReporter.report(PiLocker
                    .getInstance().getPluginContext(), 264546, 4);
        } else if (pickButton == v) {
            // Opens a chooser for any image type; the result returns as request 120.
            Intent i = new Intent();
            String name = LockerPlugin.getInstance().getString(
                    R.string.k);
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            getActivity().startActivityForResult(Intent.createChooser(i, name),
                    120);

            StatReporter.report(PiLocker
                    .getInstance().getPluginContext(), 264545, 4);
        } else {
            Object object = v.getTag();
            if (object instanceof WallpaperItem) {
                WallpaperItem item = (WallpaperItem) object;
                // Tapping the thumbnail that is already selected changes nothing.
                if (selectedItem != object) {
                    v.findViewById(R.id.b5).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.b6).setVisibility(View.VISIBLE);

                    previewImage.setVisibility(View.VISIBLE);
                    previewContainer.setVisibility(View.VISIBLE);
                    if (item.type == 0) {
                        previewImage.switchMode(WallpaperImageView.MODE_DRAW_IMAGE);
                        previewImage.setImageDrawable(new BitmapDrawable(
                                item.bitmap));
                    } else {
                        previewImage.switchMode(WallpaperImageView.MODE_DRAW_GRADIENT);
                    }

                    if (selectedItem != null) {
                        // lastView is null when message 3 has already removed the previously
                        // selected cell.
                        View lastView = thumbStrip.findViewWithTag(selectedItem);
                        if (lastView != null) {
                            lastView.findViewById(R.id.b5).setVisibility(View.INVISIBLE);
                            lastView.findViewById(R.id.b6).setVisibility(View.INVISIBLE);
                        }
                    }
                    selectedItem = item;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Recycles the bitmaps of the items built by loadData before the page is torn down.
        for (WallpaperItem wallpaperItem : items) {
            if (wallpaperItem.bitmap != null) {
                wallpaperItem.bitmap.recycle();
            }
        }
        super.onDestroy();
    }
}
