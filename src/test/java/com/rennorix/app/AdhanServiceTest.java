/*
 * Tests AdhanService as the plugin starts it: the ongoing six-prayer card, what a fired alarm
 * posts and plays, the stop action, the clip reaching its end, cancelAll and testAdhan. card
 * builds showOngoingStatus options, alarm schedules one alarm and fires it at once, and prefs
 * reads the state the service keeps in its shared preferences. Device runs each started service
 * and reports the foreground notification id, the active notifications and whether audio plays, so
 * each test only sends calls and checks those.
 */
package com.rennorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdhanServiceTest {
    /**
     * Times fill the six keys in order, so fewer times leave the later keys out; for example
     * card("ar", 0, 0, "05:10") sets only "fajr". A null lang leaves the "lang" key out.
     */
    private static JSONObject card(String lang, int nextIdx, long trigger, String... times) throws Exception {
        String[] keys = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
        JSONObject options = new JSONObject().put("nextPrayer", "Öğle").put("nextTime", "12:15")
                .put("cityName", "Konya").put("nextIdx", nextIdx).put("nextTriggerMillis", trigger);
        if (lang != null) options.put("lang", lang);
        for (int i = 0; i < times.length; i++) options.put(keys[i], times[i]);
        return options;
    }

    /**
     * The list goes under "alarms", a third key the plugin accepts; fireAlarm takes the earliest
     * scheduled alarm without waiting for its time, so the minute ahead only keeps it from being
     * skipped as past.
     */
    private static void alarm(Device device, JSONObject prayer) throws Exception {
        prayer.put("triggerAtMillis", System.currentTimeMillis() + 60_000L);
        device.call("schedulePrayers", new JSONObject().put("alarms", new JSONArray().put(prayer)));
        device.fireAlarm();
    }

    private static SharedPreferences prefs(Device device) {
        // Mode 0 is Context.MODE_PRIVATE; the preferences are read straight from the app to see
        // what the service persisted.
        return device.app.getSharedPreferences(AdhanService.PREFS, 0);
    }

    @Test
    public void showOngoingStatusShowsTheSixPrayerCardInTheForeground() throws Exception {
        Device device = new Device();
        long later = System.currentTimeMillis() + 3_600_000L;
        device.call("showOngoingStatus", card("en", 3, later, "05:10", "07:20", "12:15", "15:30", "17:50", "19:15"));
        assertEquals(7705, device.foreground());
        View view = device.view(device.notifications().get(7705));
        assertEquals("Next: Öğle · 12:15", Device.text(view, R.id.notifBigTitle));
        assertEquals("Konya · Adhan alerts active", Device.text(view, R.id.notifBigSub));
        assertEquals("Asr", Device.text(view, R.id.pLbl3));
        assertEquals("15:30", Device.text(view, R.id.pTime3));
        // nextIdx 3 lights column 3, the fourth key "asr", whose label and time are asserted just
        // above.
        assertEquals(3, Device.highlighted(view));
        // A nonzero nextTriggerMillis shows the countdown; the second call passes 0 and it is
        // expected to be hidden.
        assertEquals(View.VISIBLE, view.findViewById(R.id.notifBigChrono).getVisibility());
        // The enabled flag, the next trigger and each time are persisted, which the restart below
        // depends on.
        assertTrue(prefs(device).getBoolean("ongoingEnabled", false));
        assertEquals(later, prefs(device).getLong("nextTriggerMillis", 0));
        assertEquals("19:15", prefs(device).getString("isha", null));

        device.call("showOngoingStatus", card("ar", 0, 0, "05:10"));
        view = device.view(device.notifications().get(7705));
        assertEquals("الفجر", Device.text(view, R.id.pLbl0));
        // Only "fajr" was given, so the other columns are expected to show the placeholder.
        assertEquals("--:--", Device.text(view, R.id.pTime1));
        assertEquals(View.GONE, view.findViewById(R.id.notifBigChrono).getVisibility());

        // With no "lang" the labels fall back to the Turkish set, and nextIdx 9 lies outside 0..5,
        // so no column is lit.
        device.call("showOngoingStatus", card(null, 9, 0));
        view = device.view(device.notifications().get(7705));
        assertEquals("İmsak", Device.text(view, R.id.pLbl0));
        assertEquals(-1, Device.highlighted(view));

        // The system restarts the sticky service with no intent: the card comes back, no adhan.
        AdhanService restarted = Robolectric.buildService(AdhanService.class).create().get();
        // A null intent is what the system passes when it restarts a sticky service; the card must
        // be rebuilt from the preferences alone.
        restarted.onStartCommand(null, 0, 1);
        assertEquals(7705, shadowOf(restarted).getLastForegroundNotificationId());
        assertNull(device.notifications().get(7701));
        assertFalse(device.audioPlaying());
    }

    @Test
    public void firedAlarmPostsTheAdhanAndPlaysIt() throws Exception {
        Device device = new Device();
        alarm(device, new JSONObject().put("id", 103).put("prayerName", "Öğle").put("cityName", "Konya").put("timeStr", "12:15"));
        Notification n = device.notifications().get(7701);
        assertEquals("rennorix_adhan_service_v2", n.getChannelId());
        assertEquals("Öğle Namazı Vakti · 12:15", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Konya — Namaz vakti girdi.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ezanı Kapat", n.actions[0].title.toString());
        assertEquals(7701, device.foreground());
        assertTrue(device.audioPlaying());
    }

    @Test
    public void reminderAndSystemSoundPostOnlyANotification() throws Exception {
        Device device = new Device();
        // Id 5103 is the pre-reminder entry from the plugin test; it is expected to post only
        // notification 7710, with no foreground and no audio.
        alarm(device, new JSONObject().put("id", 5103).put("prayerName", "Öğle").put("timeStr", "12:15"));
        assertEquals("Öğle Vakti Yaklaşıyor · 12:15",
                device.notifications().get(7710).extras.getString(Notification.EXTRA_TITLE));
        assertNull(device.notifications().get(7701));
        assertFalse(device.audioPlaying());
        assertEquals(0, device.foreground());

        // With soundMode "system" the adhan notification goes to a different channel and no player
        // is started.
        alarm(device, new JSONObject().put("id", 103).put("soundMode", "system"));
        assertEquals("rennorix_prayer_system_v1", device.notifications().get(7701).getChannelId());
        assertFalse(device.audioPlaying());
    }

    @Test
    public void alarmWithTheCardKeepsTheCardInFrontAndRollsItForward() throws Exception {
        Device device = new Device();
        // Two minutes ahead can cross midnight; then "today" is false and the rolled card is
        // expected to wrap to index 0.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        boolean today = soon.get(Calendar.DATE) == Calendar.getInstance().get(Calendar.DATE);
        String later = new SimpleDateFormat("HH:mm").format(soon.getTime());
        // Only "fajr" (00:00) and "asr" (two minutes ahead) have times; after the alarm, nextIdx
        // moves from 2 to 3 while asr is still ahead today, or to 0 if it falls tomorrow.
        device.call("showOngoingStatus", card("tr", 2, 0, "00:00", "", "", later, "", ""));
        alarm(device, new JSONObject().put("id", 103));
        assertEquals(7705, device.foreground());
        assertTrue(device.notifications().containsKey(7701));
        assertTrue(device.audioPlaying());
        // The card stays in the foreground while the adhan notification 7701 plays beside it, and
        // the rolled index is written back to the preferences.
        assertEquals(today ? 3 : 0, prefs(device).getInt("nextIdx", -1));
        assertEquals(today ? "Sıradaki: İkindi · " + later : "Sıradaki: İmsak · 00:00",
                device.notifications().get(7705).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void stopAdhanRestoresTheCardWithTomorrowsFirstTime() throws Exception {
        Device device = new Device();
        // Every time is 00:00, so all of today's times have passed and the next prayer after
        // stopping must be tomorrow's first.
        device.call("showOngoingStatus", card("en", 4, 0, "00:00", "00:00", "00:00", "00:00", "00:00", "00:00"));
        device.call("testAdhan", new JSONObject());
        // Fires the stop action's PendingIntent; press returns false when no notification has an
        // action with this title.
        assertTrue(device.press("Ezanı Kapat"));
        assertFalse(device.audioPlaying());
        assertNull(device.notifications().get(7701));
        assertEquals(7705, device.foreground());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd 00:00").format(tomorrow.getTime()),
                new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(prefs(device).getLong("nextTriggerMillis", 0))));
        View view = device.view(device.notifications().get(7705));
        assertEquals("Next: Fajr · 00:00", Device.text(view, R.id.notifBigTitle));
        assertEquals(0, Device.highlighted(view));
    }

    @Test
    public void adhanEndingWithoutTheCardStopsTheService() throws Exception {
        Device device = new Device();
        // Device gives every clip 3000 ms, so waiting 4000 ms plays past its end; with no card the
        // service stops itself, Device drops it and foreground() returns 0.
        device.call("testAdhan", new JSONObject());
        device.waitFor(4000);
        assertFalse(device.audioPlaying());
        assertNull(device.notifications().get(7701));
        assertEquals(0, device.foreground());
    }

    @Test
    public void cancelAllCancelsTheAlarmsAndTurnsTheCardOff() throws Exception {
        Device device = new Device();
        long later = System.currentTimeMillis() + 3_600_000L;
        // Three alarms, one without an id and two under different ids, so cancelAll must clear
        // each of them.
        device.call("schedulePrayers", new JSONObject().put("alarms", new JSONArray()
                .put(new JSONObject().put("triggerAtMillis", later))
                .put(new JSONObject().put("id", 101).put("triggerAtMillis", later))
                .put(new JSONObject().put("id", 5705).put("triggerAtMillis", later))));
        // The card is on before the cancel, so turning it off and leaving the foreground is this
        // call's effect.
        device.call("showOngoingStatus", card("tr", 0, later));
        assertTrue(device.call("cancelAll", new JSONObject()).getBoolean("success"));
        assertTrue(device.alarms().isEmpty());
        assertFalse(prefs(device).getBoolean("ongoingEnabled", true));
        assertEquals(0, device.foreground());
        assertTrue(device.notifications().isEmpty());
    }

    @Test
    public void testAdhanRunsTheAlarmWithItsDefaults() throws Exception {
        Device device = new Device();
        // Empty options, so the test name and city defaults fill the title and text.
        assertTrue(device.call("testAdhan", new JSONObject()).getBoolean("success"));
        Notification n = device.notifications().get(7701);
        assertEquals("Ezan Testi Namazı Vakti", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Örnekkent — Namaz vakti girdi.", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(device.audioPlaying());
    }
}
