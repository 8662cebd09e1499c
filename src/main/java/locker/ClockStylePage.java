/*
 * Lets the user pick one of eight clock layouts shown over the default wallpaper. onCreate finds
 * the preview views and sets the thumbnail size to a third of the screen. loadData renders one
 * bitmap per row of layoutOffsets by drawing the wallpaper, then the time view and the date view
 * at that row's offsets. It posts each scaled thumbnail to mHandler, which appends it to
 * styleContainer. Tapping a thumbnail moves the live preview to the same offsets through margins
 * and marks the thumbnail selected. The confirm view saves the selected index to LockerPrefs and
 * closes the page.
 */
package locker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.DateUtil;

import uilib.components.QImageView;
import uilib.frame.BasePage;
import uilib.frame.BaseTemplate;
import uilib.templates.TitleBarTemplate;

/**
 * 时钟样式选择页面
 */
public class ClockStylePage extends BasePage implements View.OnClickListener {
    private RelativeLayout clockLayout;
    private LockerPlugin lockerHelper = LockerPlugin.getInstance();
    private TextView mDateView;
    private TextView mTimeView;
    private QImageView confirmView;
    private QImageView wallpaperView;
    private int thumbWidth;
    private int thumbHeight;
    private Handler mHandler;
    private LinearLayout styleContainer;
    /**
     * Index of the chosen thumbnail, or -1 while none is chosen; it is also that thumbnail's child
     * position in styleContainer.
     */
    private int selectedStyle = -1;
    // 坐标偏移：时钟布局left top 时间left top 日期left top
    private int[][] layoutOffsets = new int[][] {
            {177, 196, 114, 102, 152, 169},
            {50, 80, 12, 38, 12, 90},
            {61, 95, 89, 74, 86, 7},
            {58, 96, 92, 79, 44, 26},
            {180, 67, 189, 14, 172, 190},
            {30, 146, 3, 173, 23, 161},
            {31, 48, 188, 2, 134, 175},
            {39, 178, 7, 51, 45, 33},
    };

    public ClockStylePage(Context context) {
        super(context, R.layout.w);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with no Looper argument, so it delivers on the thread running onCreate. Messages
        // arrive in the order loadData sent them, so each thumbnail's child position equals its
        // row index, which onClick relies on.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                styleContainer.addView(createThumbnail((Drawable)msg.obj, msg.arg1));
            }
        };

        // The views, the thumbnail size and mHandler must all exist before the load request,
        // because loadData reads mTimeView, mDateView, thumbWidth and thumbHeight and posts to
        // mHandler.
        initViews();
        getHandler().sendEmptyMessage(-1);
    }
    
    private View createThumbnail(Drawable image, int index) {
        View container = lockerHelper.inflate(mContext, R.layout.k, null);
        QImageView thumbnailView = (QImageView)container.findViewById(R.id.b7);
        thumbnailView.setImageDrawable(image);
        
        ((QImageView) container.findViewById(R.id.b5)).setVisibility(View.INVISIBLE);
        // The 10-pixel side padding sits inside the thumbWidth-by-thumbHeight size set next.
        container.setPadding(10, 0, 10, 0);
        container.setLayoutParams(new ViewGroup.LayoutParams(thumbWidth, thumbHeight));
        container.setTag(Integer.valueOf(index));
        container.setOnClickListener(this);

        return container;
    }
    
    @Override
    public Object loadData() {
        Drawable wallpaper = lockerHelper.getDrawable(R.drawable.a3);
        int wallpaperWidth = wallpaper.getIntrinsicWidth();
        int wallpaperHeight = wallpaper.getIntrinsicHeight();
        wallpaper.setBounds(0, 0, wallpaperWidth, wallpaperHeight);
        int width = DateUtil.getScreenWidth(mContext);
        int height = DateUtil.getScreenHeight(mContext);
        Bitmap bitmap;
        Canvas canvas;
        
        
        for (int i = 0; i < layoutOffsets.length; i++) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.save();
            // Stretches the wallpaper to fill the full-screen bitmap; for example, a 540x960
            // wallpaper on a 1080x1920 screen is scaled by 2 on both axes.
            canvas.scale(width * 1.0f / wallpaperWidth, height * 1.0f / wallpaperHeight);
            wallpaper.draw(canvas);
            canvas.restore(); // canvas置回
            
            // ClockLayout偏移
            canvas.translate(layoutOffsets[i][0], layoutOffsets[i][1]);
            canvas.save(); // 保持canvas干净，画时间，画完后置回
            canvas.translate(layoutOffsets[i][2], layoutOffsets[i][3]);
            mTimeView.draw(canvas);
            canvas.restore(); // canvas置回
            
            // After the restore, the canvas is back at the clock layout origin, so the date offset
            // is not added to the time offset.
            canvas.translate(layoutOffsets[i][4], layoutOffsets[i][5]);
            mDateView.draw(canvas);
            
            // Scales the full-screen render down to the one-third thumbnail size; for example,
            // 1080x1920 becomes 360x640.
            Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, false);
            Drawable thumbnailDrawable = new BitmapDrawable(thumbnail);
            Message msg = Message.obtain();
            msg.obj = thumbnailDrawable;
            msg.arg1 = i;
            mHandler.sendMessage(msg);
        }
        
        return null;
    }

    private void initViews() {
        wallpaperView = (QImageView) LockerPlugin.findView(this, R.id.ch);
        wallpaperView.setImageDrawable(lockerHelper.getDrawable(R.drawable.a3));
        clockLayout = (RelativeLayout) LockerPlugin.findView(this, R.id.ci);
        mDateView = (TextView) LockerPlugin.findView(this, R.id.ck);
        mTimeView = (TextView) LockerPlugin.findView(this, R.id.cj);
        confirmView = (QImageView) LockerPlugin.findView(this, R.id.cm);
        confirmView.setOnClickListener(this);
        
        thumbWidth = DateUtil.getScreenWidth(mContext)/3;
        thumbHeight = DateUtil.getScreenHeight(mContext)/3;
        
        styleContainer = (LinearLayout) LockerPlugin.findView(this, R.id.cl);
    }
    
    private void setMargins(View view, int left, int top) {
        // Only margin-capable layout params are changed; with any other type, the view silently
        // keeps its position.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)params;
            marginParams.leftMargin = left;
            marginParams.topMargin = top;
            view.setLayoutParams(marginParams);
        }
    }

    @Override
    public BaseTemplate createTemplate() {
        TitleBarTemplate template = new TitleBarTemplate(mContext, lockerHelper.getString(R.string.aj));
        template.setButtonVisible(false);
        return template;
    }

    @Override
    public void onClick(View v) {
        if(confirmView == v){
            // Stores -1 if the user confirms without picking a thumbnail.
            LockerPrefs.getInstance().setTimeLayoutStyle(selectedStyle);
            getActivity().finish();
            return;
        }
        
        Object tag = v.getTag();
        if (!(tag instanceof Integer)) {
            return;
        }
        int index = ((Integer)tag).intValue();
        // Tapping the thumbnail that is already selected changes nothing.
        if (selectedStyle == index) {
            return;
        }
        
        v.findViewById(R.id.b5).setVisibility(View.VISIBLE);
        setMargins(clockLayout, layoutOffsets[index][0], layoutOffsets[index][1]);
        setMargins(mTimeView, layoutOffsets[index][2], layoutOffsets[index][3]);
        setMargins(mDateView, layoutOffsets[index][4], layoutOffsets[index][5]);
        
        // Hides the old marker by looking up the child at the previous index, which relies on the
        // children being in row order.
        if (selectedStyle != -1) {
            styleContainer.getChildAt(selectedStyle).findViewById(R.id.b5).setVisibility(View.INVISIBLE);
        }
        selectedStyle = index;
    }
}
