package com.tencent.qqpimsecure.plugin.locker.bg;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.qqpimsecure.plugin.locker.bg.pedometer.StepCounter;
import com.tencent.qqpimsecure.plugin.locker.bg.pedometer.StepDataManager;
import com.tencent.qqpimsecure.plugin.locker.common.ActionDataSaver;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.FocusManager;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.FocusModeConfig;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.FocusSession;

import java.util.ArrayList;
import java.util.List;

import locker.LocationCache;
import locker.LocationGuide;
import locker.LockerPrefs;
import locker.LockerTable;
import locker.PstimeStore;
import locker.StepGuide;

import meri.pluginsdk.BasePlugin;
import meri.pluginsdk.Callbacks;
import meri.pluginsdk.DatabaseConfig;
import meri.pluginsdk.IPiInfo;
import meri.pluginsdk.PageParams;
import meri.pluginsdk.PluginContext;
import meri.service.conch.ConchService;

import tcs.ConchArgs;
import tcs.JceUtil;
import tcs.ThreadPoolService;

/**
 * Plugin entry point. It publishes the last created instance in a static field for code that only
 * has a view, and listens for command 837 while it is alive.
 */
public class PiLockerUD extends BasePlugin
{
  private static PiLockerUD sInstance;
  LockerManager lockerManager;
  ConchService.PushListener pushListener;
  IPiInfo pluginInfo;
  
  public PiLockerUD()
  {
    this.pushListener = new ConchService.PushListener()
    {
      public void onPush(ConchService.ConchPushInfo paramAnonymousConchPushInfo)
      {
        // Each pushed value arrives as a string and is applied only when it parses to a positive
        // number, so zero or a non-numeric value leaves that setting unchanged.
        if ((paramAnonymousConchPushInfo != null) && (paramAnonymousConchPushInfo.command != null))
        {
          ConchService localConchService = (ConchService)PiLockerUD.this.getPluginContext().getService(17);
          switch (paramAnonymousConchPushInfo.command.cmdId)
          {
          case 837: 
            Object localObject = (ConchArgs)JceUtil.parse(paramAnonymousConchPushInfo.command.params, new ConchArgs(), false);
            // An empty argument list changes nothing and sends no result report.
            if (((ConchArgs)localObject).args.size() >= 1)
            {
              int i = com.tencent.tcuser.util.ConvertUtil.toInt((String)((ConchArgs)localObject).args.get(0));
              // For example, 2 hours is stored as 7,200,000 ms.
              if (i > 0) {
                // the first value is given in hours
                LockerPrefs.getInstance().setOutsideUsageTime(i * 60L * 60 * 1000);
              }
              if (((ConchArgs)localObject).args.size() >= 2)
              {
                i = com.tencent.tcuser.util.ConvertUtil.toInt((String)((ConchArgs)localObject).args.get(1));
                if (i > 0) {
                  LockerPrefs.getInstance().setOutsideUnlockTimes(i);
                }
              }
              if (((ConchArgs)localObject).args.size() >= 3)
              {
                i = com.tencent.tcuser.util.ConvertUtil.toInt((String)((ConchArgs)localObject).args.get(2));
                if (i > 0) {
                  LockerPrefs.getInstance().setOutsideGuideFreq(i);
                }
              }
              localConchService.reportResult(paramAnonymousConchPushInfo, 3, 1);
            }
            break;
          default: 
            break;
          }
        }
      }
    };
    this.pluginInfo = null;
  }
  
  /**
   * Null until onCreate has run.
   */
  public static PiLockerUD getInstance()
  {
    return sInstance;
  }
  
  @Override
  @TargetApi(11)
  public void onCreate(PluginContext paramPluginContext)
  {
    super.onCreate(paramPluginContext);
    sInstance = this;
    LockerPrefs.init(paramPluginContext);
    LockerPlugin.getInstance().attach(paramPluginContext);
    FocusModeConfig.init(paramPluginContext);
    this.lockerManager = LockerManager.getInstance();
    LocationGuide.getInstance().onCreate();
    LocationGuide.getInstance().requestLocation();
    if (StepCounter.getInstance().hasStepSensor()) {
      StepCounter.getInstance().register();
    }
    StepGuide.getInstance().onCreate();
    ((ConchService)getPluginContext().getService(17)).register(getCmdIds(), this.pushListener);
  }
  
  @Override
  public void onDestroy() throws Exception
  {
    LocationGuide.getInstance().onDestroy();
    StepCounter.getInstance().unregister();
    StepGuide.getInstance().onDestroy();
    ((ConchService)getPluginContext().getService(17)).unregister(getCmdIds());
    super.onDestroy();
  }
  
  public int handlePage(int paramInt, PageParams paramPageParams)
  {
    return 0;
  }
  
  @Override
  public int handleRequest(Bundle paramBundle1, Bundle paramBundle2)
  {
    switch (paramBundle1.getInt("todo"))
    {
    // Only the focus-ending and extend codes write "result" into the reply bundle.
    case 22347779: 
      this.lockerManager.pendingFocusDetail = true;
      // falls through: the locker is shown as well
    case 22347789: 
      this.lockerManager.showLocker();
      break;
    case 22347782: 
      reloadLocker();
      break;
    case 22347783: 
      LockerManager.getInstance().markWallpaperDirty();
      break;
    case 22347794: 
      FocusManager.getInstance().tickNow();
      paramBundle2.putBoolean("result", true);
      break;
    case 22347795: 
      FocusSession localFocusSession = FocusManager.getInstance().getSession();
      // extend the current session by one hour
      localFocusSession.setEndTime(localFocusSession.getEndTime() + 3600000L);
      paramBundle2.putBoolean("result", true);
      break;
    case 22347797: 
      this.lockerManager.reenableKeyguard();
      break;
    default: 
      break;
    }
    return super.handleRequest(paramBundle1, paramBundle2);
  }
  
  @Override
  public void handleAsyncRequest(Bundle paramBundle, Callbacks.AsyncCallback paramCallback)
  {
    switch (paramBundle.getInt("todo"))
    {
    case 22347779: 
      this.lockerManager.pendingFocusDetail = true;
      // falls through: the locker is shown as well
    case 22347789: 
      this.lockerManager.showLocker();
      break;
    case 22347780: 
      this.lockerManager.hideLocker(false);
      break;
    case 22347782: 
      reloadLocker();
      break;
    default: 
      break;
    }
    super.handleAsyncRequest(paramBundle, paramCallback);
  }
  
  public int handleTodo(int paramInt, Bundle paramBundle1, Bundle paramBundle2)
  {
    // Returns -3 if either bundle is null, otherwise 0 for every code.
    if ((paramBundle1 == null) || (paramBundle2 == null)) {
      return -3;
    }
    switch (paramBundle1.getInt("todo"))
    {
    case 18: 
      LocationGuide.getInstance().requestLocation();
      break;
    case 27: 
      paramBundle2.putBoolean("used_result", true);
      break;
    default: 
      break;
    }
    return 0;
  }
  
  /**
   * The argument is not used. The info comes back in the reply's "plugin.info" entry, so this is
   * null if that entry is absent.
   */
  public IPiInfo queryPluginInfo(int paramInt)
  {
    Object localObject = new Bundle();
    ((Bundle)localObject).putInt("todo", 22347798);
    Bundle localBundle = new Bundle();
    sendRequest((Bundle)localObject, localBundle);
    return (IPiInfo)localBundle.getParcelable("plugin.info");
  }
  
  public List<DatabaseConfig> getPluginItems()
  {
    ArrayList localArrayList = new ArrayList();
    localArrayList.add(new DatabaseConfig()
    {
      public DatabaseConfig.DbType getDbType()
      {
        return DatabaseConfig.DbType.SECURE_PROVIDER;
      }
      
      public void onDowngrade(DatabaseConfig.Database paramAnonymousDatabase, int paramAnonymousInt1, int paramAnonymousInt2) {}
      
      public String getGroupName()
      {
        return "Locker";
      }
      
      public int getVersion()
      {
        return 4;
      }
      
      // Runs the same table creation as onCreate, whatever the old and new version numbers.
      // Downgrade does nothing.
      public void onUpgrade(DatabaseConfig.Database paramAnonymousDatabase, int paramAnonymousInt1, int paramAnonymousInt2)
      {
        StepDataManager.createTable(paramAnonymousDatabase);
        LocationCache.createTable(paramAnonymousDatabase);
        PstimeStore.createTable(paramAnonymousDatabase);
        LockerTable.createTable(paramAnonymousDatabase);
      }
      
      public void onCreate(DatabaseConfig.Database paramAnonymousDatabase)
      {
        LocationCache.createTable(paramAnonymousDatabase);
        PstimeStore.createTable(paramAnonymousDatabase);
        LockerTable.createTable(paramAnonymousDatabase);
        StepDataManager.createTable(paramAnonymousDatabase);
      }
    });
    return localArrayList;
  }
  
  void reloadLocker()
  {
    LocationGuide.getInstance().clearCache();
    LocationGuide.getInstance().resetLastTime();
    LocationGuide.getInstance().requestLocation();
  }
  
  public void reportSimple(int paramInt)
  {
    reportWhenReady(paramInt, null);
  }
  
  public void reportWhenReady(final int paramInt, final String paramString)
  {
    // Reporting needs the plugin version. On the first call the info is fetched on a pool thread.
    // If that query gives null, the report is dropped and the next call queries again.
    if (this.pluginInfo == null)
    {
      // the plugin version is needed for the report, so it is fetched first
      ((ThreadPoolService)getPluginContext().getService(4)).addTask(new Runnable()
      {
        @Override
        public void run()
        {
          PiLockerUD.this.pluginInfo = PiLockerUD.this.queryPluginInfo(341);
          if (PiLockerUD.this.pluginInfo != null) {
            PiLockerUD.this.sendReport(paramInt, paramString);
          }
        }
      }, null);
    }
    else
    {
      sendReport(paramInt, paramString);
    }
  }
  
  public void reportWithIntegers(int paramInt, ArrayList<Integer> paramArrayList)
  {
    reportWhenReady(paramInt, joinIntegers(paramArrayList));
  }
  
  public void reportWithStrings(int paramInt, ArrayList<String> paramArrayList)
  {
    reportWhenReady(paramInt, joinStrings(paramArrayList));
  }
  
  void sendReport(int paramInt, String paramString)
  {
    // The stored string is the version alone, or the version, ";" and the payload. For example,
    // version 5 and payload "1;2" give "5;1;2".
    if (TextUtils.isEmpty(paramString))
    {
      ActionDataSaver.saveAction(paramInt, "" + this.pluginInfo.version);
      return;
    }
    ActionDataSaver.saveAction(paramInt, this.pluginInfo.version + ";" + paramString);
  }
  
  /**
   * Joins with ";" and leaves no trailing separator. For example, [3,7,9] gives "3;7;9", and a
   * null or empty list gives "".
   */
  public static String joinIntegers(ArrayList<Integer> paramArrayList)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    if ((paramArrayList != null) && (paramArrayList.size() > 0))
    {
      int j = paramArrayList.size();
      int i = 0;
      while (i < j)
      {
        localStringBuilder.append(paramArrayList.get(i).intValue());
        if (i != j - 1) {
          localStringBuilder.append(";");
        }
        i += 1;
      }
    }
    return localStringBuilder.toString();
  }
  
  /**
   * Same format as joinIntegers. A null element is appended as the text "null".
   */
  public static String joinStrings(ArrayList<String> paramArrayList)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    if ((paramArrayList != null) && (paramArrayList.size() > 0))
    {
      int j = paramArrayList.size();
      int i = 0;
      while (i < j)
      {
        localStringBuilder.append(paramArrayList.get(i));
        if (i != j - 1) {
          localStringBuilder.append(";");
        }
        i += 1;
      }
    }
    return localStringBuilder.toString();
  }
  
  /**
   * The same list is used for register and unregister, so both stay in step.
   */
  private List<Integer> getCmdIds()
  {
    ArrayList localArrayList = new ArrayList();
    localArrayList.add(Integer.valueOf(837));
    return localArrayList;
  }
}
