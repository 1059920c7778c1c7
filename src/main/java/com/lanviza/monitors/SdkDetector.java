/*
 * Finds out which known libraries are packaged with the app by trying to load a marker class for
 * each one at construction. Every class that loads adds its library label to a set, which
 * getDetectedSdks returns. Several classes can map to one label, and the set keeps each label only
 * once.
 */
package com.lanviza.monitors;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SdkDetector {

    /**
     * Filled only in the constructor; getDetectedSdks hands out this same set, so a caller's
     * changes show up in later calls.
     */
    private final Set<String> detectedSdks = new HashSet<String>();

    /**
     * All probing happens in the constructor, on the calling thread, so its cost is paid once per
     * instance.
     */
    public SdkDetector() {

        // Keys are class names and values are labels; because it is a map, a class listed twice is
        // probed once, and the last label put for it wins.
        Map<String, String> classMap = new HashMap<String, String>(32);

        classMap.put("com.flurry.android.FlurryAgent", "flurry");
        classMap.put("com.flurry.android.FlurryAds", "flurry-ads");
        classMap.put("com.facebook.LoginActivity", "facebook");
        classMap.put("com.facebook.android.FbDialog", "facebook");
        classMap.put("com.crittercism.app.Crittercism", "crittercism");
        classMap.put("net.hockeyapp.android.UpdateActivity", "hockeyapp");
        classMap.put("roboguice.activity.RoboActivity", "roboguice");
        classMap.put("com.unity3d.player.UnityPlayerProxyActivity", "unity");
        classMap.put("com.adobe.air.AndroidActivityWrapper", "adobe-air");
        classMap.put("com.ansca.corona.CoronaActivity", "corona");
        classMap.put("org.cocos2dx.lib.Cocos2dxActivity", "cocos2dx");
        classMap.put("com.ironsource.mobilcore.MobileCore", "mobilecore");
        classMap.put("com.applovin.sdk.AppLovinSdk", "applovin");
        classMap.put("org.fmod.FMODAudioDevice", "fmod");
        classMap.put("com.appbrain.AppBrain", "appbrain");
        classMap.put("com.appbrain.AppBrainActivity", "appbrain");
        classMap.put("org.andengine.ui.activity.BaseActivity", "andengine");
        classMap.put("com.mongodb.Mongo", "mongodb");
        classMap.put("com.tapjoy.TapjoyConnect", "tapjoy");
        classMap.put("com.urbanairship.UAirship", "urbanairship");
        classMap.put("com.zong.android.engine.ui.ZongUI", "zong");
        classMap.put("com.admob.android.ads.AdView", "admob");
        classMap.put("com.chartboost.sdk.Chartboost", "chartboost");
        // These two classes share one label, so finding either one is enough to report it.
        classMap.put("android.support.v4.app.Fragment", "supportv4");
        classMap.put("android.support.v4.view.PagerAdapter", "supportv4");
        classMap.put("com.uservoice.uservoicesdk.UserVoice", "uservoice");
        classMap.put("com.crashlytics.android.Crashlytics", "crashlytics");
        classMap.put("com.mixpanel.android.mpmetrics.MixpanelAPI", "mixpanel");
        classMap.put("com.gryphonet.appright.AppRight", "appright");
        classMap.put("com.droidwatcher.nativehandler.NativeDebuggerService", "droidwatcher");
        classMap.put("org.acra.ACRA", "acra");
        classMap.put("com.actionbarsherlock.app.SherlockListActivity", "actionbar-sherlock");
        classMap.put("com.mobileapptracker.MobileAppTracker", "mobile-app-tracker");
        classMap.put("org.videolan.libvlc.LibVLC", "libvlc");
        classMap.put("org.msgpack.MessagePack", "msgpack");
        classMap.put("com.testflightapp.lib.TestFlight", "testflight");
        classMap.put("butterknife.ButterKnife", "butterknife");
        classMap.put("retrofit.RequestBuilder", "retrofit");
        classMap.put("uk.co.senab.photoview.PhotoView", "photoview");
        classMap.put("com.newrelic.agent.android.NewRelic", "new-relic");
        classMap.put("com.google.android.apps.analytics.GoogleAnalyticsTracker", "google-analytics");
        classMap.put("com.google.android.apps.analytics.AnalyticsReceiver", "google-analytics");
        classMap.put("Lcom/google/android/gms/maps/GoogleMap;", "google-maps");
        classMap.put("com.appsee.Appsee", "appsee");
        classMap.put("com.crashlytics.android.Crashlytics", "crashlytics");
        classMap.put("io.fabric.sdk.android.Fabric", "fabric");
        classMap.put("io.intercom.android.sdk.Intercom", "intercom");
        classMap.put("com.adobe.fre.FREExtension", "adobe-air");
        classMap.put("org.appcelerator.kroll.KrollModule", "titanium");
        classMap.put("com.localytics.android.Localytics", "localytics");
        classMap.put("com.google.firebase.FirebaseApp", "firebase");
        classMap.put("org.apache.cordova.CordovaPlugin", "cordova");
        // Includes this codebase's own entry class com.lanviza.LanviZa, which LogNoiseFilter also
        // references.
        classMap.put("com.lanviza.LanviZa", "lanviza-sdk");
        classMap.put("com.tns.ManualInstrumentation", "nativescript");
        classMap.put("io.ionic.keyboard.IonicKeyboard", "ionic");
        classMap.put("com.facebook.react.ReactActivity", "react-native");
        classMap.put("mono.MonoRuntimeProvider", "xamarin");
        classMap.put("io.flutter.view.FlutterView", "flutter");
        classMap.put("com.lanviza.flutter.LanvizaFlutterPlugin", "lanviza-flutter-plugin");

        // Map iteration order is unspecified, but since results go into a set, the order of
        // probing does not matter.
        for(Map.Entry<String, String> entry : classMap.entrySet()) {
            try {
                // Class.forName also initializes the class it loads, so a static initializer in a
                // probed class runs here. Any Throwable, not just ClassNotFoundException, is
                // swallowed, so a class that fails to link or initialize counts as absent.
                Class.forName(entry.getKey());
                detectedSdks.add(entry.getValue());
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Empty if none of the marker classes could be loaded.
     */
    public Set<String> getDetectedSdks() {
        return detectedSdks;
    }

}
