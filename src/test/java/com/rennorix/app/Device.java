/*
 * The phone that the app runs on, made of Robolectric's shadows: it launches MainActivity, gives
 * the device's own parts their state (system web view, text-to-speech engine and Arabic voice, settings screens,
 * playable audio), sends the web layer's AdhanScheduler calls to the bridge's own message handler
 * ("androidBridge"), runs the services that the app starts, fires alarms and tells what it shows.
 */
package com.rennorix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    public final MainActivity activity;
    private ServiceController<AdhanService> service;
    private MediaPlayer player;
    private int callbackId;
    private int startId;

    private final TextToSpeech tts;
    private final ComponentName batteryScreen =
            new ComponentName("com.android.settings", "com.android.settings.Battery");

    /** A phone with a web view, the permission dialog, the app details and battery screens and no Arabic voice. */
    public Device() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.210";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        shadowOf(app).checkActivities(true);
        String permissions = app.getPackageManager().getPermissionControllerPackageName();
        screen(PackageManager.ACTION_REQUEST_PERMISSIONS, new ComponentName(permissions, permissions + ".Grant"));
        screen(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                new ComponentName("com.android.settings", "com.android.settings.AppDetails")).addDataScheme("package");
        screen(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, batteryScreen);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        settle();
    }

    private IntentFilter screen(String action, ComponentName screen) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(screen, filter);
        return filter;
    }

    /** The text-to-speech engine reports that its init succeeded. */
    public void ttsInitDone() {
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** Installs or removes the engine's Arabic voice data. */
    public void arabicVoice(boolean installed) {
        ShadowTextToSpeech.reset();
        if (installed) ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
    }

    /** Leaves out the battery optimization screen, as some makers' phones do. */
    public void removeBatteryScreen() {
        shadowOf(app.getPackageManager()).removeActivity(batteryScreen);
    }

    public WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Sends one call as the web layer does and returns the answer the bridge gave the web view, or null. */
    public JSONObject call(String method, JSONObject options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", "AdhanScheduler")
                .put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        settle();
        String js = shadowOf(webView()).getLastEvaluatedJavascript();
        if (js == null) return null;
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        return id.equals(answer.optString("callbackId")) ? answer : null;
    }

    /** Runs what is due on the plugins' thread and the main thread, and each service started meanwhile. */
    public void settle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(AdhanService.class, started).create();
            service.withIntent(started).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets time pass, as a clip plays to its end. */
    public void waitFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Fires the alarm that is due first, as the alarm manager does at its time; returns it, or null. */
    public ScheduledAlarm fireAlarm() {
        ScheduledAlarm next = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        if (next != null) shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(next);
        settle();
        return next;
    }

    /** Taps the action with this title on a notification, as the user does. */
    public boolean press(String title) throws Exception {
        for (Notification n : notifications().values()) {
            if (n.actions == null) continue;
            for (Notification.Action a : n.actions) {
                if (title.equals(String.valueOf(a.title))) {
                    a.actionIntent.send();
                    settle();
                    return true;
                }
            }
        }
        return false;
    }

    public List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    public static int requestCode(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getRequestCode();
    }

    public static Bundle extras(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getExtras();
    }

    public TreeMap<Integer, Notification> notifications() {
        TreeMap<Integer, Notification> shown = new TreeMap<>();
        for (StatusBarNotification s : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            shown.put(s.getId(), s.getNotification());
        }
        return shown;
    }

    /** The notification's own custom view as the system draws it. */
    public View view(Notification n) {
        return n.contentView == null ? null : n.contentView.apply(app, new FrameLayout(app));
    }

    public static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    /** The card's highlighted column, or -1. */
    public static int highlighted(View card) {
        int[] cols = {R.id.pCol0, R.id.pCol1, R.id.pCol2, R.id.pCol3, R.id.pCol4, R.id.pCol5};
        for (int i = 0; i < 6; i++) {
            Drawable background = card.findViewById(cols[i]).getBackground();
            if (background instanceof ColorDrawable && ((ColorDrawable) background).getColor() != 0) return i;
        }
        return -1;
    }

    /** The id of the notification that keeps the service in the foreground, or 0. */
    public int foreground() {
        if (service == null || shadowOf(service.get()).isForegroundStopped()) return 0;
        return shadowOf(service.get()).getLastForegroundNotificationId();
    }

    public List<String> startedActivities() {
        List<String> actions = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) actions.add(i.getAction());
        return actions;
    }

    public ShadowTextToSpeech tts() {
        return shadowOf(tts);
    }

    public boolean audioPlaying() {
        return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }
}
