/*
 * Application for the example game that runs SDK start-up in onCreate: the device and cache
 * helpers are initialised, the game identity and hotfix settings are written onto their
 * singletons, and the device event manager is started last.
 */
package com.base.example;

import android.app.Application;

import com.base.cachelib.CacheHelper;
import com.base.commonlib.device.DeviceUtil;
import com.calvalio.base.sm.GscDeviceEventManager;
import com.obratix.android.uo.BSGameInfo;
import com.obratix.android.uo.utils.HotFixTool;

/**
 * The example game's Application: it starts the SDK as a game does.
 */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DeviceUtil.getInstance(this).init(this);
        CacheHelper.getInstance().init(this);
        BSGameInfo.getInstance().appId = "example-game";
        BSGameInfo.getInstance().channelId = "1";
        BSGameInfo.getInstance().hotfixVersion = "1";
        HotFixTool.getInstance().application = this;
        HotFixTool.getInstance().setAgreeUserPrivacy(true);
        HotFixTool.getInstance().setLoginUid("player-1");
        GscDeviceEventManager.init(this);
    }
}
