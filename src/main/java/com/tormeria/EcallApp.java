/*
 * Starts the application: after the parent application's own setup, it initializes crash reporting
 * with a channel made of package name, app name and app id, and a user id of account plus app id.
 * It then gives the HTTP client its common-parameter provider, initializes the calling helper with
 * this context, and uploads the device location.
 */
package com.tormeria;

import com.tormeria.activity.LinphoneHelper;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.http.HttpRequest;
import com.tormeria.util.AppInfoUtil;
import com.tormeria.util.LocationUtil;
import com.tormeria.util.Log;
import com.hyphenate.chat.DemoApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.tencent.bugly.crashreport.CrashReport;

public class EcallApp extends DemoApplication {
	/**
	 * Shared image-display settings that cache loaded images in memory and on disk and honour EXIF
	 * orientation.
	 */
	public static DisplayImageOptions shopOption = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true).build();

	@Override
	public void onCreate() {
		super.onCreate();
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        // 渠道=包名+应用名+代理商id
        strategy.setAppChannel(getPackageName()+"_"+AppInfoUtil.getInstance().getAppName()+"_"+AppInfoUtil.getInstance().getAppId());
        // The third argument turns crash-report debug mode on while the app logs.
        CrashReport.initCrashReport(appContext, "YOUR_BUGLY_APP_ID", !Log.isDisAbledLog(), strategy);
        // ‘帐号_代理商ID’设置用户唯一标识
        CrashReport.setUserId(UserDataCache.getInstance().getAccount()+"_"+AppInfoUtil.getInstance().getAppId());
		HttpRequest.getInstance().setHttpBaseParams(new HttpBaseParams());
		LinphoneHelper.init(this);
        LocationUtil.getInstance().uploadLocation();
	}

}
