/*
 * Shows a full-screen OpenGL wallpaper preview with a centered image on top, and optionally a drop
 * effect layered above the wallpaper. The mode passed to the constructor decides at creation
 * whether the DropView exists. The GL surface is added and started first, so later children stack
 * over it.
 */
package locker;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.android.opengl.GLSurf;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.view.DropView;

import uilib.frame.BasePage;
import uilib.frame.BaseTemplate;
import uilib.templates.TitleBarTemplate;

/**
 * 锁屏动态壁纸页面
 * 
 *
 */
public class LiveWallpaperPage extends BasePage {
    private LockerPlugin lockerHelper = LockerPlugin.getInstance();
    private DropView dropView;
    private GLSurf glSurface;
    
    private int effectMode;
    
    public LiveWallpaperPage(Context context, int mode) {
        super(context, R.layout.e);
        effectMode = mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 添加壁纸特效的界面
        if (effectMode != 0) {
            dropView = new DropView(getActivity());
        }
        
        glSurface = new GLSurf(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        glSurface.setLayoutParams(layoutParams);
        
        ViewGroup rootContainer = (ViewGroup)LockerPlugin.findView(this, R.id.cn);
        rootContainer.addView(glSurface, layoutParams);
        glSurface.startRender();
        
        if (effectMode != 0) {
            // The effect view carries the GL surface as its tag and is added after the surface, so
            // it draws above the wallpaper.
            dropView.setTag(glSurface);
            rootContainer.addView(dropView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            dropView.postFillWaterAndDrop();
        }
        
        ImageView button = new ImageView(mContext);
        button.setImageResource(R.drawable.bu);
        FrameLayout.LayoutParams buttonLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Centering depends on the container honoring FrameLayout params; because it is added
        // last, the image is the topmost child.
        buttonLP.gravity = Gravity.CENTER;
        button.setLayoutParams(buttonLP);
        rootContainer.addView(button, buttonLP);
    }

    @Override
    public BaseTemplate createTemplate() {
        return new TitleBarTemplate(mContext, lockerHelper.getString(R.string.ao));
    }
}
