/*
 * Runs a one-button page that takes the user through granting the overlay permission and then
 * turns the locker on. Each onResume checks OverlayPermissionHelper.canShowOverlay: when it
 * returns false, the page reports an event, records a result and closes. A click either starts the
 * automated access guide in verifyAccess or, once that guide has succeeded, opens the external
 * screen returned by OverlayPermissionHelper.getGuide. Two flags carry state across calls:
 * verified, set by the guide callback and read by the click listener, and launchedExternal, set
 * before the external screen opens and cleared by the next onResume.
 */
package locker;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.SecurityUtil;
import com.tencent.qqpimsecure.plugin.locker.common.permission.PermissionGuide;
import com.tencent.qqpimsecure.plugin.locker.fg.PiLocker;

import meri.pluginsdk.PluginIntent;
import meri.util.AccessHelper;

import tcs.ActionScript;

import uilib.components.QButton;
import uilib.frame.BasePage;
import uilib.frame.PageTemplate;
import uilib.templates.TitleTemplate;

public class UnlockPage extends BasePage implements PermissionGuide.FinishListener {
  QButton actionButton;

  public UnlockPage(Context context) {
      super(context, R.layout.unlock_page);
  }

  TitleTemplate titleTemplate;

  public PageTemplate createTemplate() {
      String title = LockerPlugin.getInstance().getString(R.string.unlock_title);
      titleTemplate = new TitleTemplate(mContext, title);
      titleTemplate.setBackButtonVisible(false);
      titleTemplate.setMenuButtonVisible(false);
      return titleTemplate;
  }

  /**
   * Message 1 carries a tip string in obj, and launchPendingIntent posts it 500 ms after starting
   * the external activity. The Handler is bound to the looper of the thread that creates the page.
   */
  Handler mHandler = new Handler() {
      public void handleMessage(Message msg) {
          switch (msg.what) {
          case 1:
              OverlayPermissionHelper.showFloatTip(getActivity(), (String) msg.obj);
              break;
          }
      }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      actionButton = (QButton) LockerPlugin.findView(mContentView, R.id.action_button);
      actionButton.setOnClickListener(clickListener);
      actionButton.setText(LockerPlugin.getInstance().getString(R.string.action_button_text));
  }

  @Override
  public void onResume() {
      super.onResume();
      if (!OverlayPermissionHelper.canShowOverlay()) {
          // launchedExternal separates a return from the external screen, reported as 264710, from
          // any other resume, reported as 264705; clearing it keeps the first code to a single
          // report.
          if(launchedExternal) {
              launchedExternal = false;
              PiLocker.getInstance().report(264710);
          } else {
              PiLocker.getInstance().report(264705);
          }
          
          finishWithResult();
          getActivity().finish();
          return;
      }
      // An access state of 0 starts the guide with needPermission set to true, so a failed guide
      // falls back to requestPermission.
      if(AccessHelper.getAccessState() == 0) {
          PiLocker.getInstance().report(264718);
          if(!OverlayPermissionHelper.canShowOverlay())
              requestPermission();
          else
              verifyAccess(true);
      }
  }

  /**
   * Closes the hosting activity without setting a result; requestPermission passes its own
   * listener instead of this one.
   */
  @Override
  public void onFinish() {
      getActivity().finish();
  }

  /**
   * Sets result 1, enables the locker in preferences, sends a request bundle and reports two
   * events. It does not close the activity, so callers that need that call finish themselves.
   */
  void finishWithResult() {
      getActivity().setResult(1);
      LockerPrefs.getInstance().setLockerEnabled(true);

      Bundle bundle = new Bundle();
      bundle.putInt("todo", 22347789);
      PiLocker.getInstance().sendRequest(bundle, null);

      SecurityUtil.report(PiLocker.getInstance().getPluginContext(), 264535);
      SecurityUtil.report(PiLocker.getInstance().getPluginContext(), 264538);
  }

  View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          if (!OverlayPermissionHelper.canShowOverlay())
              return;
          // While the access state is 0, the first click runs the guide, and only a click made
          // after it succeeds (verified is true) opens the external screen.
          boolean checkAccess = AccessHelper.getAccessState() == 0;
          if (checkAccess && !verified) {
              verifyAccess(false);
              return;
          }
          launchPendingIntent();
      }
  };

  /**
   * Set to true only by the guide callback when the overlay permission is found granted.
   */
  boolean verified = false;
  boolean launchedExternal = false;

  public void launchPendingIntent() {
      GuideAction guide = OverlayPermissionHelper.getGuide();
      // A null guide makes the click do nothing.
      if (guide != null) {
          launchedExternal = true;
          PluginIntent intent = new PluginIntent(guide.intent);
          PiLocker.getInstance().startActivity(intent, true);
          PiLocker.getInstance().report(264709);
          Message message = mHandler.obtainMessage(1, guide.tip);
          mHandler.sendMessageDelayed(message, 500);
      }
  }

  public void verifyAccess(final boolean needPermission) {
      ActionScript guideScript = OverlayPermissionHelper.buildGuideScript();
      ActionScript romScript = OverlayPermissionHelper.getRomAction();

      // Returns without starting anything when both scripts are null or have no actions.
      if (((guideScript == null || guideScript.actions == null || guideScript.actions
              .size() <= 0))
              &&
              ((romScript == null || romScript.actions == null || romScript.actions
                      .size() <= 0)))
          return;

      // The ROM action script is used when it has actions. Otherwise the built guide script is
      // used.
      if (romScript == null || romScript.actions == null
              || romScript.actions.size() <= 0)
          romScript = guideScript;
      final ActionScript script = romScript;
      PiLocker.getInstance().report(264707);

      AccessHelper.startGuide(30005,
              script, new AccessHelper.Callback() {
                  @Override
                  public void onStart() {
                  }

                  @Override
                  public void onProgress(int current, int total) {
                  }

                  @Override
                  public void onFinish() {
                      // The result is checked again after the guide rather than taken from the
                      // guide itself. On success the button text changes so the next click goes to
                      // launchPendingIntent.
                      if (OverlayPermissionHelper.canShowOverlay()) {
                          verified = true;
                          actionButton.setText(LockerPlugin.getInstance().getString(R.string.action_button_text_done));
                      } else {
                          PiLocker.getInstance().report(264708);
                          // needPermission true (from onResume) opens the permission guide; false
                          // (from a click) records the result without closing the page.
                          if(needPermission)
                              requestPermission();
                          else
                              finishWithResult();
                      }
                  }
              });
  }

  void requestPermission() {
      PermissionGuide.FinishListener listener = new PermissionGuide.FinishListener() {
          @Override
          public void onFinish() {
              // When the permission guide finishes, the result is recorded and the activity
              // closes, in that order.
              finishWithResult();
              getActivity().finish();
          }
      };

      // start permission request flow
      PermissionGuide.getInstance(getActivity()).start(listener);
  }
}
