/*
 * Crops an image to a fixed aspect ratio and writes the result for the caller. onCreate reads the
 * input URI, the required integer aspectX and aspectY extras, and the EXTRA_OUTPUT URI. loadData
 * decodes a down-sampled bitmap, and onDataLoaded hands it to cropView together with the ratio.
 * Confirming runs the crop and the JPEG write as a thread-pool task, sets the activity result and
 * sends message 0 to mHandler, which dismisses the progress dialog and finishes. Cancelling, or a
 * failed decode, takes the same exit with RESULT_CANCELED.
 */
package locker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.SecurityUtil;
import com.tencent.qqpimsecure.plugin.locker.common.view.CropImageView;
import com.tencent.qqpimsecure.plugin.locker.fg.PiLocker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tcs.ThreadPoolService;
import uilib.components.LoadingDialog;
import uilib.frame.BasePage;
import uilib.frame.BaseTemplate;
import uilib.templates.TitleTemplate;

/**
 * 裁剪壁纸页面
 */
public class CropWallpaperPage extends BasePage implements View.OnClickListener{
    private ContentResolver mContentResolver;
    private CropImageView cropView;
    private Uri inputUri;
    private Uri outputUri;
    private int aspectX;
    private int aspectY;
    private LoadingDialog progressDialog;
    private Handler mHandler;
    /**
     * Longest side, in pixels, above which the input is down-sampled before cropping.
     */
    private final int maxBitmapSize = 1024;
    private LockerPlugin lockerHelper = LockerPlugin.getInstance();
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    public CropWallpaperPage(Context context) {
        super(context, R.layout.m);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cropView = (CropImageView) LockerPlugin.findView(this, R.id.bb);
        LockerPlugin.findView(this, R.id.bc).setOnClickListener(this);
        LockerPlugin.findView(this, R.id.bd).setOnClickListener(this);
        mContentResolver = getActivity().getContentResolver();
        // Message 0 is the single exit path: it dismisses the dialog if it is showing and finishes
        // the activity on the thread that created this handler, so the worker task can trigger it
        // too.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what)
                {
                    case 0:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        getActivity().finish();
                        break;
                }
            }
        };

        final Intent intent = getActivity().getIntent();
        inputUri = intent.getData();
        Bundle extra = intent.getExtras();
        
        // Both ratio extras must be present as Integer values; a missing key or another type, such
        // as a String, aborts creation with IllegalArgumentException.
        if (extra.containsKey("aspectX") && extra.get("aspectX") instanceof Integer) {
          aspectX = extra.getInt("aspectX");
        } else {
          throw new IllegalArgumentException("aspect_x must be integer");
        }
        if (extra.containsKey("aspectY") && extra.get("aspectY") instanceof Integer) {
            aspectY = extra.getInt("aspectY");
        } else {
          throw new IllegalArgumentException("aspect_y must be integer");
        }
        outputUri = extra.getParcelable(MediaStore.EXTRA_OUTPUT);
        getHandler().sendEmptyMessage(-1);
    }
    
    @Override
    public Object loadData() {
        return decodeSampledBitmap(inputUri);
    }
    
    @Override
    public void onDataLoaded(Object result) {
        Bitmap image = (Bitmap)result;
        // A null bitmap means decoding failed, so the page returns RESULT_CANCELED and closes
        // instead of showing the crop view.
        if (image == null) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            mHandler.sendEmptyMessage(0);
        } else {
            // Passes the ratio as a float; for example, aspectX 9 and aspectY 16 give 0.5625.
            cropView.inputImage(image, aspectX * 1.0f / aspectY);
        }
    }
    
    private Bitmap decodeSampledBitmap(Uri imageUri) {
        try {
            //first decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            
            InputStream stream = mContentResolver.openInputStream(imageUri);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            
            //calculate inSampleSize
            int sampleSize = 1;
            // The sample size is 2 raised to the rounded base-0.5 logarithm of maxBitmapSize over
            // the longest side. A 4000-pixel side gives log(0.256)/log(0.5) ≈ 1.97, rounded to 2,
            // so the size is 4 and the result is 1000 pixels. A 1400-pixel side gives ≈ 0.45,
            // rounded to 0, so the size is 1 and the image stays above 1024.
            if (options.outHeight > maxBitmapSize || options.outWidth > maxBitmapSize) {
                sampleSize = (int) Math.pow(2d, (int) Math.round(Math.log(maxBitmapSize / (double) Math.max(
                    options.outHeight, options.outWidth)) / Math.log(0.5d)));
            }
            
            //Decode bitmap with inSampleSize set
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = sampleSize;
            // The stream from the bounds pass has been consumed and closed, so a fresh one is
            // opened for the real decode.
            stream = mContentResolver.openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options2);
            stream.close();
            return bitmap;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        
        // A missing or unreadable input ends here with null, which onDataLoaded treats as a
        // cancel.
        return null;
    }

    @Override
    public BaseTemplate createTemplate() {
        return new TitleTemplate(mContext,lockerHelper.getString(R.string.z));
    }

    private void showProgress(){
        progressDialog =  new LoadingDialog(mContext);
        progressDialog.setMessage(LockerPlugin.getInstance().getString(R.string.m));

        // The dialog cannot be cancelled, so the user cannot dismiss it while the crop task runs;
        // message 0 is what removes it.
        progressDialog.setCancelable(false);
        try {
            // A failure to show the dialog is ignored, so the crop still goes ahead.
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bc:
                showProgress();
                ((ThreadPoolService) PiLocker.getInstance().getPluginContext().getService(4)).addTask(new Runnable(){
                    @Override
                    public void run() {
                        OutputStream outputStream = null;
                        try {
                            // 获取裁剪图
                            Bitmap bitmap = cropView.cropImage();
                            outputStream = mContentResolver.openOutputStream(outputUri);
                            if (outputStream != null) {
                                // Writes JPEG at quality 90, and only when the resolver returned a
                                // stream.
                                bitmap.compress(compressFormat, 90, outputStream);
                            }
                            Intent intent = new Intent();
                            intent.setData(outputUri);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                        } catch (Exception x) {
                            getActivity().setResult(Activity.RESULT_CANCELED);
                        } finally {
                            SecurityUtil.closeQuietly(outputStream);
                        }
                        // Sent after the finally block in both outcomes, so success and failure
                        // both dismiss the dialog and close the page.
                        mHandler.sendEmptyMessage(0);
                    }
                }, "crop_wallpaper");
                break;
            case R.id.bd:
                // Cancel skips the crop and uses the same exit message.
                getActivity().setResult(Activity.RESULT_CANCELED);            
                mHandler.sendEmptyMessage(0);
                break;
        }
    }
}
