/*
 * Wraps the plugin's PreferenceService as a process-wide singleton with typed getters and setters
 * for lock-screen settings. These cover the enable switch, the last location city, the clock
 * style, the wallpaper source, guide flags and schedules, permission guide times, the weather
 * server address and the manual-toggle flags. init must run with a PluginContext before
 * getInstance, which returns null until then. Most getters supply their own default when the key
 * is absent.
 */
package locker;

import android.text.format.DateUtils;

import meri.pluginsdk.PluginContext;
import tcs.PreferenceService;

/**
 * 锁屏配置
 *
 */
public class LockerPrefs {
	private static LockerPrefs sInstance;
	private PreferenceService prefs;
	
	private LockerPrefs(PluginContext pluginContext) {
		prefs = pluginContext.getPreferenceService();
	}
	
	public static void init(PluginContext pluginContext) {
		// Double-checked creation: the first PluginContext wins, and later calls with another
		// context are ignored.
		if(sInstance == null) {
			synchronized (LockerPrefs.class) {
				if(sInstance == null) {
					sInstance = new LockerPrefs(pluginContext);
				}
			}
		}
	}
	
	public static LockerPrefs getInstance() {
		return sInstance;
	}
	
	public void setLastLocCityName(String name) {
		prefs.putString("locker_last_loc_city_name", name);
	}
	
	public String getLastLocCityName() {
		// Falls back to LocationCache.defaultCityName when no city has been saved.
		return prefs.getString("locker_last_loc_city_name", LocationCache.defaultCityName);
	}
	
	public void setLockerEnabled(boolean enabled) {
		prefs.putBoolean("locker_enabled", enabled);
	}
	
	public boolean isLockerEnabled() {
		// The lock screen counts as off until it is explicitly enabled.
		return prefs.getBoolean("locker_enabled", false);
	}
	
	/**
	 * ClockStylePage may pass -1 here when the user confirms with no style chosen.
	 */
	public void setTimeLayoutStyle(int style){
        prefs.putInt("locker_time_layout_style", style);
    }
	
	public int getWallpaperType(){
        // Type 1 is the default, so an unset store reads the resource wallpaper, whose id then
        // defaults to 0.
        return prefs.getInt("locker_wallpaper_type", 1);
    }
	public void setWallpaperType(int type) {//type 1表示默认/从资源ID中取，2表示从本地图片路径取
	    prefs.putInt("locker_wallpaper_type", type);
	}
	//保存/读取资源ID
	public void setResourceWallpaper(int resource) {
        prefs.putInt("locker_wallpaper_type", 1);
        prefs.putInt("locker_wallpaper_type_resource", resource);
    }
    public void setFileWallpaper(String path) {
        prefs.putInt("locker_wallpaper_type", 2);
        prefs.putString("locker_wallpaper_type_file_path", path);
    }
    public int getWallpaperResource(){
        return prefs.getInt("locker_wallpaper_type_resource", 0);
    }
    public String getWallpaperFilePath(){
        return prefs.getString("locker_wallpaper_type_file_path");
    }
    
    public boolean hasShowFocusMainGuide2(){
        return prefs.getBoolean("has_show_focus_main_guide_2", false);
    }
    
    public boolean setShowFocusMainGuide2(boolean hasshow){
        return prefs.putBoolean("has_show_focus_main_guide_2", hasshow);
    }
    
    /**
     * Null means not read yet; after the first read, this instance no longer consults the stored
     * key.
     */
    private Boolean hasShowMainGuideCache;
    public boolean hasShowMainGuide(){
    	// 首次读取后缓存在内存中
    	if (hasShowMainGuideCache == null) {
    		hasShowMainGuideCache = prefs.getBoolean("has_show_main_guide", false);
    	}
        return hasShowMainGuideCache.booleanValue();
    }
    
    public boolean setShowMainGuide(boolean hasshow){
    	// The cache is updated before the write, so later reads return the new value even when
    	// putBoolean reports failure.
    	hasShowMainGuideCache = hasshow;
        return prefs.putBoolean("has_show_main_guide", hasshow);
    }
    
    //外部引导配置开始========================
    public void setOutsideGuideTime(long time) {
        prefs.putLong("OUTSIDE_GUIDE_TIME", time);
    }
    
    public long getOutsideGuideTime() {
        return prefs.getLong("OUTSIDE_GUIDE_TIME", 0);
    }
    
    public void setOutsideGuideFreq(long freq) {
        prefs.putLong("OUTSIDE_GUIDE_FREQ", freq);
    }
    
    public long getOutsideGuideFreq() {
        return prefs.getLong("OUTSIDE_GUIDE_FREQ", 3);
    }
    
    public void setOutsideUsageTime(long time) {
        prefs.putLong("OUTSIDE_GUIDE_USAGE_TIME", time);
    }
    
    public long getOutsideUsageTime() {
        // Five hours by default: 5 × 3,600,000 = 18,000,000 ms.
        return prefs.getLong("OUTSIDE_GUIDE_USAGE_TIME", 5 * DateUtils.HOUR_IN_MILLIS);
    }
    
    public void setOutsideUnlockTimes(int times) {
        prefs.putInt("OUTSIDE_GUIDE_UNLOCK_TIMES", times);
    }
    
    public int getOutsideUnlockTimes() {
        return prefs.getInt("OUTSIDE_GUIDE_UNLOCK_TIMES", 50);
    }
    
    public void setOutsideNeverWarn(boolean isNeverWarn) {
        prefs.putBoolean("OUTSIDE_GUIDE_NEVER_WARN", isNeverWarn);
    }
    
    public boolean isOutsideNeverWarn() {
        return prefs.getBoolean("OUTSIDE_GUIDE_NEVER_WARN", false);
    }
    //==外部引导配置结束=======================
    
    //授权引导配置
    public void setPermissionGuideTime(long time) {
        prefs.putLong("PERMISSION_GUIDE_TIME", time);
    }
    
    public long getPermissionGuideTime() {
        return prefs.getLong("PERMISSION_GUIDE_TIME", 0);
    }
    
    public void setPermissionNextTime(long time) {
        prefs.putLong("PERMISSION_NEXT_TIME", time);
    }
    
    public long getPermissionNextTime() {
        return prefs.getLong("PERMISSION_NEXT_TIME", 0);
    }
    
    /** Address of the weather server, as "http://host:port"; empty until one is set. */
    public String getWeatherServer() {
        return prefs.getString("locker_weather_server", "");
    }

    public void setWeatherServer(String address) {
        prefs.putString("locker_weather_server", address);
    }

    //系统锁屏开关是否曾被用户手动操作过
    public void setSystemLockerEverManual(boolean value) {
        prefs.putBoolean("SYSTEM_LOCKER_EVER_MANUAL", value);
    }
    
    public boolean isSystemLockerEverManual() {
        return prefs.getBoolean("SYSTEM_LOCKER_EVER_MANUAL", false);
    }
    
  //白名单开关是否曾被用户手动操作过
    public void setWhiteListEverManual(boolean value) {
        prefs.putBoolean("WHITE_LIST_EVER_MANUAL", value);
    }
    
    public boolean isWhiteListEverManual() {
        return prefs.getBoolean("WHITE_LIST_EVER_MANUAL", false);
    }
    
}
