/*
 * The README's start command: launches MainActivity on a Device under Robolectric and plays the
 * web layer's part. Each entry of the JSON file named on the command line, {method, options}, goes
 * to the bridge as window.Capacitor.Plugins.AdhanScheduler.<method>(options) would send it; then
 * the bridge's answer and what the device shows are printed. Entries without a method act on the
 * device: {"fire": "alarm"} fires the alarm that is due first, {"press": title} taps that
 * action of a notification, {"wait": millis} lets time pass, {"arabicVoice": true|false} installs
 * or removes the Arabic voice and {"batteryScreen": false} leaves out the battery screen.
 */
package com.rennorix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Shared by the launch line and show's alarm lines; formats in the default time zone.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * JUnitCore builds the test class itself with no arguments, so the path in args[0] reaches
     * run() through a system property; the exit code is 0 only if run() passed, and any failure's
     * trace goes to stderr.
     */
    public static void main(String[] args) {
        System.setProperty("start.calls", args[0]);
        // Running through JUnitCore lets RobolectricTestRunner set up the Android environment that
        // Device needs.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The whole file is read as UTF-8 and must hold a JSON array at its top level, or parsing
        // throws and the run fails.
        JSONArray entries = new JSONArray(new String(
                Files.readAllBytes(Paths.get(System.getProperty("start.calls"))), StandardCharsets.UTF_8));
        Device device = new Device();
        // Init is reported before any entry, so speakArabic calls are not rejected as not ready.
        device.ttsInitDone();
        System.out.println("MainActivity launched at " + TIME.format(new Date())
                + "; plugin AdhanScheduler registered: "
                + (device.activity.getBridge().getPlugin("AdhanScheduler") != null));
        PermissionsRequest asked = shadowOf(device.activity).getLastRequestedPermission();
        // asked is null when the launch requested no permissions.
        System.out.println("  permissions asked" + (asked == null ? ": none" : " with code " + asked.requestCode
                + ": " + String.join(", ", asked.requestedPermissions)));
        // %08X prints all eight hex digits of the ARGB colour, alpha included, e.g. 0xFFF4ECE0.
        System.out.println(String.format("  status bar 0x%08X, light: %b",
                device.activity.getWindow().getStatusBarColor(),
                (device.activity.getWindow().getDecorView().getSystemUiVisibility()
                        & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0));
        // Prints the state right after launch, before any entry runs.
        show(device);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            System.out.println();
            // An entry is handled by the first of these keys it has; one with none of them does
            // nothing, but its state is still printed.
            if (entry.has("method")) {
                JSONObject options = entry.optJSONObject("options");
                System.out.println("> " + entry.getString("method") + " " + (options != null ? options : "{}"));
                // A missing "options" is sent as an empty object, matching what is printed above.
                JSONObject answer = device.call(entry.getString("method"), options != null ? options : new JSONObject());
                // call returns null when the bridge evaluated no JavaScript or the last answer
                // carries another callback id, shown here as "no answer".
                System.out.println("  bridge: " + (answer == null ? "no answer"
                        : answer.getBoolean("success") ? "resolved" + (answer.has("data") ? " " + answer.opt("data") : "")
                        : "rejected: " + answer.getJSONObject("error").optString("message")));
            } else if (entry.has("fire")) {
                ScheduledAlarm alarm = device.fireAlarm();
                // Prints the request code of the alarm that fired, which is the id it was
                // scheduled under.
                System.out.println("> fire " + (alarm == null ? "(no alarm set)" : "alarm " + Device.requestCode(alarm)));
            } else if (entry.has("press")) {
                System.out.println("> press \"" + entry.getString("press") + "\": "
                        + (device.press(entry.getString("press")) ? "tapped" : "no such action"));
            } else if (entry.has("wait")) {
                System.out.println("> wait " + entry.getLong("wait") + " ms");
                device.waitFor(entry.getLong("wait"));
            } else if (entry.has("arabicVoice")) {
                System.out.println("> Arabic voice " + (entry.getBoolean("arabicVoice") ? "installed" : "removed"));
                // arabicVoice resets the speech shadow's language data before adding Arabic, so
                // "false" leaves no language available.
                device.arabicVoice(entry.getBoolean("arabicVoice"));
            } else if (entry.has("batteryScreen")) {
                System.out.println("> battery screen left out");
                // The value of "batteryScreen" is not read; any entry with the key removes the
                // screen.
                device.removeBatteryScreen();
            }
            show(device);
        }
    }

    /**
     * Prints alarms, notifications with their actions, card and countdown, the foreground id,
     * started activities, spoken text and audio; the activities and spoken text are consumed, so
     * each later call reports only what is new.
     */
    private static void show(Device device) {
        for (ScheduledAlarm alarm : device.alarms()) {
            System.out.println("  alarm " + TIME.format(new Date(alarm.getTriggerAtMs()))
                    + " code " + Device.requestCode(alarm) + " " + Device.extras(alarm));
        }
        for (Map.Entry<Integer, Notification> shown : device.notifications().entrySet()) {
            Notification n = shown.getValue();
            System.out.println("  notification " + shown.getKey() + " [" + n.getChannelId() + "] \""
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            if (n.actions != null) {
                for (Notification.Action a : n.actions) System.out.println("    action \"" + a.title + "\"");
            }
            View view = device.view(n);
            if (view == null) continue;
            // Only the six-column card has pCol0; other custom views skip the row and go straight
            // to the countdown line.
            if (view.findViewById(R.id.pCol0) != null) {
                int[] labels = {R.id.pLbl0, R.id.pLbl1, R.id.pLbl2, R.id.pLbl3, R.id.pLbl4, R.id.pLbl5};
                int[] times = {R.id.pTime0, R.id.pTime1, R.id.pTime2, R.id.pTime3, R.id.pTime4, R.id.pTime5};
                StringBuilder row = new StringBuilder("    card:");
                for (int i = 0; i < 6; i++) {
                    // highlighted returns -1 when no column is lit, so then no column gets
                    // brackets.
                    boolean lit = i == Device.highlighted(view);
                    row.append(lit ? " [" : " ").append(Device.text(view, labels[i])).append(' ')
                            .append(Device.text(view, times[i])).append(lit ? "]" : "");
                }
                System.out.println(row);
            }
            View chrono = view.findViewById(R.id.notifBigChrono);
            // Falls back to notifChrono for a custom view without notifBigChrono.
            if (chrono == null) chrono = view.findViewById(R.id.notifChrono);
            System.out.println("    countdown " + (chrono.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        System.out.println("  foreground: " + (device.foreground() == 0 ? "no" : "notification " + device.foreground()));
        // startedActivities empties the queue as it reads, so each started activity is printed
        // once.
        for (String action : device.startedActivities()) System.out.println("  started activity " + action);
        if (device.tts().getLastSpokenText() != null) {
            System.out.println("  spoken \"" + device.tts().getLastSpokenText() + "\" in "
                    + device.tts().getCurrentLanguage());
            // Cleared so the next show prints speech only if a later step spoke again.
            device.tts().clearLastSpokenText();
        }
        System.out.println("  audio: " + (device.audioPlaying() ? "playing" : "silent"));
    }
}
