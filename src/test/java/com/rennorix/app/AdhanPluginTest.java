/*
 * Drives the AdhanScheduler plugin through Device.call, as the web layer would, and checks its
 * answers and side effects: the speech engine's last text and language, the alarms it hands to the
 * alarm manager with their request codes and extras, and the activity it starts. Each test builds
 * a fresh Device, so no engine, alarm or activity state carries from one test to the next.
 */
package com.rennorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AdhanPluginTest {
    /**
     * Builds a new payload on each call, so a test can add "lang" to one copy without changing
     * what later calls send.
     */
    private static JSONObject speech() throws Exception {
        return new JSONObject().put("text", "الله أكبر").put("phonetic", "Allahu ekber");
    }

    @Test
    public void speakArabicIsRejectedUntilTheEngineIsReady() throws Exception {
        // ttsInitDone is never called here, so the engine's init listener has not fired and the
        // plugin is expected to reject with this message.
        JSONObject answer = new Device().call("speakArabic", speech());
        assertFalse(answer.getBoolean("success"));
        assertEquals("TTS not ready", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void speakArabicUsesTheArabicVoiceOrReadsThePhoneticText() throws Exception {
        Device device = new Device();
        device.ttsInitDone();
        // With "ar" available the plugin speaks the Arabic text in Arabic; once the voice is
        // removed it reads the phonetic text in tr-TR by default, or in Locale.US when "lang" is
        // "en".
        device.arabicVoice(true);
        assertTrue(device.call("speakArabic", speech()).getBoolean("success"));
        assertEquals("الله أكبر", device.tts().getLastSpokenText());
        assertEquals(new Locale("ar"), device.tts().getCurrentLanguage());

        device.arabicVoice(false);
        device.call("speakArabic", speech());
        assertEquals("Allahu ekber", device.tts().getLastSpokenText());
        assertEquals(new Locale("tr", "TR"), device.tts().getCurrentLanguage());
        device.call("speakArabic", speech().put("lang", "en"));
        assertEquals(Locale.US, device.tts().getCurrentLanguage());
    }

    @Test
    public void schedulePrayersSetsFutureAlarmsAndSkipsPastOnes() throws Exception {
        Device device = new Device();
        // One hour ahead keeps the first two alarms in the future whenever the test runs.
        long later = System.currentTimeMillis() + 3_600_000L;
        // The second entry has no id and uses "atMillis" instead of "triggerAtMillis"; the third
        // triggers at 1000 ms after the epoch, long past, so it is expected to be skipped.
        JSONArray prayers = new JSONArray()
                .put(new JSONObject().put("id", 5103).put("triggerAtMillis", later).put("prayerName", "Öğle"))
                .put(new JSONObject().put("atMillis", later + 60_000L).put("soundMode", "system"))
                .put(new JSONObject().put("id", 104).put("triggerAtMillis", 1000L));
        assertTrue(device.call("schedulePrayers", new JSONObject().put("prayers", prayers)).getBoolean("success"));

        List<ScheduledAlarm> alarms = device.alarms();
        assertEquals(2, alarms.size());
        assertEquals(later, alarms.get(0).getTriggerAtMs());
        // The request code comes from "id"; the entry without one gets 101, the name "Namaz" and
        // the sound mode "adhan" unless it sets its own.
        assertEquals(5103, Device.requestCode(alarms.get(0)));
        Bundle reminder = Device.extras(alarms.get(0));
        assertEquals("Öğle", reminder.getString("prayerName"));
        assertEquals("adhan", reminder.getString("soundMode"));
        assertTrue(reminder.getBoolean("isPreReminder"));
        assertEquals(101, Device.requestCode(alarms.get(1)));
        assertEquals("Namaz", Device.extras(alarms.get(1)).getString("prayerName"));
        assertEquals("system", Device.extras(alarms.get(1)).getString("soundMode"));
        assertFalse(Device.extras(alarms.get(1)).getBoolean("isPreReminder"));

        // The list sent under "items" is accepted like "prayers", and sending id 5103 again moves
        // its alarm: the earliest left is 101's, so the old 5103 alarm was replaced and not kept
        // beside the new one.
        device.call("schedulePrayers", new JSONObject().put("items", new JSONArray()
                .put(new JSONObject().put("id", 5103).put("triggerAtMillis", later + 120_000L))));
        assertEquals(later + 60_000L, device.alarms().get(0).getTriggerAtMs());
        assertEquals(later + 120_000L, device.alarms().get(1).getTriggerAtMs());
    }

    @Test
    public void openBatterySettingsFallsBackToTheAppDetailsPage() throws Exception {
        Device device = new Device();
        // Without the battery screen the battery-optimization intent resolves to nothing, and
        // clearing the queue drops what the launch started, so only this call's activity is
        // checked.
        device.removeBatteryScreen();
        shadowOf(device.app).clearNextStartedActivities();
        assertTrue(device.call("openBatterySettings", new JSONObject()).getBoolean("success"));
        Intent opened = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.rennorix.app", opened.getDataString());
        // The second read being null shows exactly one activity was started, the fallback and not
        // both.
        assertEquals(null, shadowOf(device.app).getNextStartedActivity());
    }
}
