/*
 * Shows a page that covers the whole screen with a transparent background and no title bar.
 * onCreate lets the base page build itself, then changes the hosting activity's window so content
 * can draw under the status and navigation bars. createTemplate supplies a transparent plain
 * template, and createContentView supplies a frame holding an absolute-position layer.
 */
package locker;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import uilib.frame.BasePage;
import uilib.frame.PageTemplate;
import uilib.templates.PlainTemplate;

public class FullScreenPage extends BasePage {
  PlainTemplate template;

  public FullScreenPage(Context context) {
      super(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Runs after super.onCreate, so the hosting activity's window already exists when its flags
      // are changed.
      setupFullScreenWindow();
  }

  public PageTemplate createTemplate() {
      template = new PlainTemplate(mContext);
      template.setTitleBarVisible(false);
      // The transparent content background, together with the transparent window background set
      // below, lets whatever lies behind the page show through.
      template.getContentView().setBackgroundColor(Color.TRANSPARENT);
      return template;
  }

  private FrameLayout contentFrame;
  private AbsoluteLayout absoluteLayer;

  @Override
  protected View createContentView() {
      contentFrame = new FrameLayout(mContext);
      absoluteLayer = new AbsoluteLayout(mContext);
      // The absolute layer fills the frame, so children added to it can be placed at fixed
      // coordinates across the full screen.
      contentFrame.addView(absoluteLayer, new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT));
      return contentFrame;
  }

  @TargetApi(11)
  private void setupFullScreenWindow() {
      Window window = getActivity().getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
              | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

      window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      // The layout flags let the decor view extend behind the navigation bar and status bar while
      // both stay visible.
      if (Build.VERSION.SDK_INT >= 11)
          getActivity().getWindow().getDecorView().setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

      // Passing 0 for both animations opens the page with no transition animation.
      getActivity().overridePendingTransition(0, 0);
  }
}
