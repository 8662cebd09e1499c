package com.tencent.qqpimsecure.plugin.locker.bg;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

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

public class PiLockerUD extends BasePlugin
{
  /**
   * Set only in onCreate and null before it, so callers of getInstance such as the pedometer
   * widget depend on onCreate having run.
   */
  private static PiLockerUD sInstance;
  LockerManager lockerManager;
  ConchService.PushListener pushListener;
  /**
   * Cached plugin info, null until a background query in reportWhenReady succeeds; sendReport
   * reads its version.
   */
  IPiInfo pluginInfo;
  
  public PiLockerUD()
  {
    // Parses command 837's params as ConchArgs. Up to three positional ints set the outside usage
    // time (hours), the outside unlock count and the outside guide frequency. A value of zero or
    // less leaves that setting unchanged.
    this.pushListener = new ConchService.PushListener()
    {
      public void onPush(ConchService.ConchPushInfo pushInfo)
      {
        if ((pushInfo != null) && (pushInfo.command != null))
        {
          ConchService conchService = (ConchService)PiLockerUD.this.getPluginContext().getService(17);
          switch (pushInfo.command.cmdId)
          {
          case 837: 
            ConchArgs conchArgs = (ConchArgs)JceUtil.parse(pushInfo.command.params, new ConchArgs(), false);
            // With an empty argument list nothing is stored and no result is reported back.
            if (conchArgs.args.size() >= 1)
            {
              int value = com.tencent.tcuser.util.ConvertUtil.toInt(conchArgs.args.get(0));
              // For example, 2 hours is stored as 7,200,000 ms.
              if (value > 0) {
                // the first value is given in hours
                LockerPrefs.getInstance().setOutsideUsageTime(value * 60L * 60 * 1000);
              }
              if (conchArgs.args.size() >= 2)
              {
                value = com.tencent.tcuser.util.ConvertUtil.toInt(conchArgs.args.get(1));
                if (value > 0) {
                  LockerPrefs.getInstance().setOutsideUnlockTimes(value);
                }
              }
              if (conchArgs.args.size() >= 3)
              {
                value = com.tencent.tcuser.util.ConvertUtil.toInt(conchArgs.args.get(2));
                if (value > 0) {
                  LockerPrefs.getInstance().setOutsideGuideFreq(value);
                }
              }
              // Reported once, after all present arguments are handled, even when every value was
              // skipped as non-positive.
              conchService.reportResult(pushInfo, 3, 1);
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
  
  public static PiLockerUD getInstance()
  {
    return sInstance;
  }
  
  @Override
  @TargetApi(11)
  public void onCreate(PluginContext pluginContext)
  {
    super.onCreate(pluginContext);
    // Published before the rest of setup, so anything reached from the following initialization
    // can already use getInstance.
    sInstance = this;
    LockerPrefs.init(pluginContext);
    LockerPlugin.getInstance().attach(pluginContext);
    FocusModeConfig.init(pluginContext);
    this.lockerManager = LockerManager.getInstance();
    LocationGuide.getInstance().onCreate();
    LocationGuide.getInstance().requestLocation();
    // The step listener is registered only when a step sensor exists, while onDestroy unregisters
    // it unconditionally.
    if (StepCounter.getInstance().hasStepSensor()) {
      StepCounter.getInstance().register();
    }
    // The push listener is registered last, after LockerPrefs, which it writes to, has been
    // initialized.
    StepGuide.getInstance().onCreate();
    ((ConchService)getPluginContext().getService(17)).register(getCmdIds(), this.pushListener);
  }
  
  @Override
  public void onDestroy() throws Exception
  {
    // Teardown comes before super.onDestroy, so the plugin context is still available for the
    // unregister call below.
    LocationGuide.getInstance().onDestroy();
    StepCounter.getInstance().unregister();
    StepGuide.getInstance().onDestroy();
    ((ConchService)getPluginContext().getService(17)).unregister(getCmdIds());
    super.onDestroy();
  }
  
  public int handlePage(int pageId, PageParams params)
  {
    return 0;
  }
  
  @Override
  public int handleRequest(Bundle request, Bundle reply)
  {
    // Whatever case runs, the request then goes to the base class, and its return value is
    // returned, so the base class can still add to reply.
    switch (request.getInt("todo"))
    {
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
    // Only these two cases put "result" into the reply themselves.
    case 22347794: 
      FocusManager.getInstance().tickNow();
      reply.putBoolean("result", true);
      break;
    case 22347795: 
      FocusSession session = FocusManager.getInstance().getSession();
      // extend the current session by one hour
      session.setEndTime(session.getEndTime() + DateUtils.HOUR_IN_MILLIS);
      reply.putBoolean("result", true);
      break;
    case 22347797: 
      this.lockerManager.reenableKeyguard();
      break;
    default: 
      break;
    }
    return super.handleRequest(request, reply);
  }
  
  @Override
  public void handleAsyncRequest(Bundle request, Callbacks.AsyncCallback callback)
  {
    // Unlike handleRequest, this version also handles 22347780, which hides the locker, and it
    // writes no reply; the callback goes on to the base class unchanged.
    switch (request.getInt("todo"))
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
    super.handleAsyncRequest(request, callback);
  }
  
  public int handleTodo(int type, Bundle request, Bundle reply)
  {
    if ((request == null) || (reply == null)) {
      return -3;
    }
    switch (request.getInt("todo"))
    {
    case 18: 
      LocationGuide.getInstance().requestLocation();
      break;
    case 27: 
      reply.putBoolean("used_result", true);
      break;
    default: 
      break;
    }
    return 0;
  }
  
  public IPiInfo queryPluginInfo(int pluginId)
  {
    Bundle request = new Bundle();
    request.putInt("todo", 22347798);
    Bundle reply = new Bundle();
    sendRequest(request, reply);
    return reply.getParcelable("plugin.info");
  }
  
  public List<DatabaseConfig> getPluginItems()
  {
    ArrayList<DatabaseConfig> configs = new ArrayList<DatabaseConfig>();
    // Declares one secure-provider group, "Locker", at version 4, holding the pedometer, location
    // cache, pstime and locker tables.
    configs.add(new DatabaseConfig()
    {
      public DatabaseConfig.DbType getDbType()
      {
        return DatabaseConfig.DbType.SECURE_PROVIDER;
      }
      
      public void onDowngrade(DatabaseConfig.Database database, int oldVersion, int newVersion) {}
      
      public String getGroupName()
      {
        return "Locker";
      }
      
      public int getVersion()
      {
        return 4;
      }
      
      // Calls the same four createTable methods as onCreate, in a different order, whatever
      // oldVersion and newVersion are.
      public void onUpgrade(DatabaseConfig.Database database, int oldVersion, int newVersion)
      {
        StepDataManager.createTable(database);
        LocationCache.createTable(database);
        PstimeStore.createTable(database);
        LockerTable.createTable(database);
      }
      
      public void onCreate(DatabaseConfig.Database database)
      {
        LocationCache.createTable(database);
        PstimeStore.createTable(database);
        LockerTable.createTable(database);
        StepDataManager.createTable(database);
      }
    });
    return configs;
  }
  
  void reloadLocker()
  {
    // Clears the cached location and resets the last request time before asking again, so the new
    // request starts without the old state.
    LocationGuide.getInstance().clearCache();
    LocationGuide.getInstance().resetLastTime();
    LocationGuide.getInstance().requestLocation();
  }
  
  public void reportSimple(int id)
  {
    reportWhenReady(id, null);
  }
  
  public void reportWhenReady(final int id, final String data)
  {
    // On first use the plugin info is fetched on a pool thread and the report is sent from there.
    // If the query returns null, this report is not sent and pluginInfo stays null, so the next
    // call queries again.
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
            PiLockerUD.this.sendReport(id, data);
          }
        }
      }, null);
    }
    else
    {
      sendReport(id, data);
    }
  }
  
  public void reportWithIntegers(int id, ArrayList<Integer> values)
  {
    reportWhenReady(id, joinIntegers(values));
  }
  
  public void reportWithStrings(int id, ArrayList<String> values)
  {
    reportWhenReady(id, joinStrings(values));
  }
  
  /**
   * pluginInfo must be non-null here. Empty or null data saves just the version. Otherwise it
   * saves "version;data", so version 12 with data "3;5" gives "12;3;5".
   */
  void sendReport(int id, String data)
  {
    if (TextUtils.isEmpty(data))
    {
      ActionDataSaver.saveAction(id, "" + this.pluginInfo.version);
      return;
    }
    ActionDataSaver.saveAction(id, this.pluginInfo.version + ";" + data);
  }
  
  /**
   * Joins the values with ";" and no trailing separator, so [3, 5, 8] gives "3;5;8". Null or empty
   * input gives "", which sendReport treats as no data. A null element appears as "null".
   */
  public static String joinIntegers(ArrayList<Integer> values)
  {
    StringBuilder builder = new StringBuilder();
    if ((values != null) && (values.size() > 0))
    {
      int count = values.size();
      int i = 0;
      while (i < count)
      {
        builder.append(values.get(i));
        if (i != count - 1) {
          builder.append(";");
        }
        i += 1;
      }
    }
    return builder.toString();
  }
  
  /**
   * Same joining as joinIntegers, so ["a", "b"] gives "a;b", and null or empty input gives "".
   */
  public static String joinStrings(ArrayList<String> values)
  {
    StringBuilder builder = new StringBuilder();
    if ((values != null) && (values.size() > 0))
    {
      int count = values.size();
      int i = 0;
      while (i < count)
      {
        builder.append(values.get(i));
        if (i != count - 1) {
          builder.append(";");
        }
        i += 1;
      }
    }
    return builder.toString();
  }
  
  /**
   * Builds a new list each call. register and unregister both use it, so they match the single
   * command the push listener handles.
   */
  private List<Integer> getCmdIds()
  {
    ArrayList<Integer> cmdIds = new ArrayList<Integer>();
    cmdIds.add(837);
    return cmdIds;
  }
}
