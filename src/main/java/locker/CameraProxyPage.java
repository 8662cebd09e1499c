/*
 * Acts as a one-shot trampoline to the camera. As soon as the page is created, it builds a
 * still-image camera intent and pins it to the package named in the launching intent, when one is
 * given. It hands the intent to PiLocker to start, then finishes its own activity with no
 * transition. The template and content view are empty and transparent, so nothing visible is left
 * while the camera opens.
 */
package locker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.tencent.qqpimsecure.plugin.locker.fg.PiLocker;

import meri.pluginsdk.PluginIntent;
import uilib.frame.BasePage;
import uilib.frame.BaseTemplate;
import uilib.templates.BlankTemplate;

public class CameraProxyPage extends BasePage {
    BlankTemplate titleTemplate;
    private FrameLayout frameRoot;
    private AbsoluteLayout absRoot;

    public CameraProxyPage(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        // Starts the camera in a separate task, so it is not tied to this page, which finishes
        // right away.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String cameraPackage = getActivity().getIntent().getStringExtra("camare_package");
        // Without the extra, the system may pick any camera app that handles the action.
        if(cameraPackage !=null){
            intent.setPackage(cameraPackage);
        }
        PluginIntent plugIntent = new PluginIntent(intent);
        PiLocker.getInstance().startActivity(plugIntent, true);
        finishWithoutAnimation();
    }

    @Override
    public BaseTemplate createTemplate() {
        titleTemplate = new BlankTemplate(mContext);
        titleTemplate.setTitleBarVisible(false);
        titleTemplate.getContentView().setBackgroundColor(0);
        return titleTemplate;
    }

    @Override
    protected View createContentView() {
        frameRoot = new FrameLayout(mContext);
        absRoot = new AbsoluteLayout(mContext);
        frameRoot.addView(absRoot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return frameRoot;
    }

    private void finishWithoutAnimation() {
        getActivity().finish();
        // Called directly after finish to replace the exit animation; the zeros mean no animation.
        getActivity().overridePendingTransition(0, 0);
    }

}
