/*
 * Runs the app's prayer-time notifications as a started service, in one of three modes. It can
 * show a persistent foreground card listing six daily times with a countdown to the next one. It
 * can post a notification-only reminder, or an alarm notification that plays a bundled audio clip.
 * onStartCommand routes by action: STOP ends playback, UPDATE_ONGOING saves the card state to
 * SharedPreferences and shows the card, and anything else is treated as an alarm. Those
 * preferences are the shared state: restoreOngoingOrStop reads them, rolls a passed next prayer
 * forward and reposts the card, or stops the service when the card was never enabled.
 */
package com.rennorix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class AdhanService extends Service {
    /**
     * Preferences file holding the last card state (ongoingEnabled, next prayer fields, language,
     * city and the six times), written under ACTION_ONGOING and read back in restoreOngoingOrStop.
     */
    public static final String PREFS = "rennorix_adhan";
    /**
     * Actions recognised by onStartCommand; any other action, or none at all, takes the alarm
     * path.
     */
    public static final String ACTION_STOP = "STOP_ADHAN";
    public static final String ACTION_ONGOING = "UPDATE_ONGOING";
    /**
     * Channel IDs registered in createChannels, used for reminders, the alarm notification and the
     * persistent card respectively.
     */
    private static final String CHANNEL_SYSTEM = "rennorix_prayer_system_v1";
    private static final String CHANNEL_ADHAN = "rennorix_adhan_service_v2";
    private static final String CHANNEL_ONGOING = "rennorix_prayer_bar_v3";
    /**
     * The alarm and the card use different IDs, so both can be on screen at once; the pre-reminder
     * posts under this ID plus 9 so it never replaces an alarm notification.
     */
    private static final int NOTIF_ADHAN_ID = 7701;
    private static final int NOTIF_ONGOING_ID = 7705;
    /**
     * Opaque ARGB accent passed to setColor by all three notification builders.
     */
    private static final int CRIMSON_COLOR = 0xFF6E2121;
    /**
     * Current audio playback; non-null from startAdhanAudio until stopAdhan or onDestroy releases
     * it and sets it back to null.
     */
    private MediaPlayer player;

    // --- Kompakt görünüm ---
    private RemoteViews buildCompactRemoteViews(
            String title, String subtitle, long nextTriggerMillis) {

        RemoteViews rv = new RemoteViews(getPackageName(),
                R.layout.notif_rennorix);
        rv.setTextViewText(R.id.notifTitle, title);
        rv.setTextViewText(R.id.notifBody, subtitle);

        // The chronometer base is in elapsedRealtime, so the wall-clock gap is added to the
        // current elapsed time: a trigger 90 s ahead gives base = elapsed + 90000, counting down
        // from 1:30.
        if (nextTriggerMillis > System.currentTimeMillis()) {
            long diff = nextTriggerMillis - System.currentTimeMillis();
            long countdownBase = android.os.SystemClock.elapsedRealtime() + diff;
            rv.setViewVisibility(R.id.notifChrono, android.view.View.VISIBLE);
            rv.setChronometer(R.id.notifChrono, countdownBase, null, true);
            // setChronometerCountDown exists only from API 24, so older devices skip the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rv.setChronometerCountDown(R.id.notifChrono, true);
            }
        } else {
            // Hidden when the trigger is zero or already past; the alarm path passes 0 and always
            // lands here.
            rv.setViewVisibility(R.id.notifChrono, android.view.View.GONE);
        }
        return rv;
    }

    // --- Evrensel 6 vakit görünümü ---
    private RemoteViews buildSixPrayerRemoteViews(
            String nextPrayer, String subtitle,
            String[] times, int nextIdx, long nextTriggerMillis, String lang) {

        // One layout serves as both the collapsed and the expanded view of the card.
        RemoteViews rv = new RemoteViews(getPackageName(),
                R.layout.notif_rennorix_big);

        rv.setTextViewText(R.id.notifBigTitle, nextPrayer);
        rv.setTextViewText(R.id.notifBigSub, subtitle);

        if (nextTriggerMillis > System.currentTimeMillis()) {
            long diff = nextTriggerMillis - System.currentTimeMillis();
            long base = android.os.SystemClock.elapsedRealtime() + diff;
            rv.setViewVisibility(R.id.notifBigChrono, android.view.View.VISIBLE);
            rv.setChronometer(R.id.notifBigChrono, base, null, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rv.setChronometerCountDown(R.id.notifBigChrono, true);
            }
        } else {
            rv.setViewVisibility(R.id.notifBigChrono, android.view.View.GONE);
        }

        // Vakit isimleri (dile göre)
        int[] lblIds = {R.id.pLbl0, R.id.pLbl1, R.id.pLbl2, R.id.pLbl3, R.id.pLbl4, R.id.pLbl5};
        String[] labels;
        // Only "ar" and "en" select those label sets; any other value, including null, falls back
        // to the Turkish names.
        if ("ar".equals(lang)) {
            labels = new String[]{"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};
        } else if ("en".equals(lang)) {
            labels = new String[]{"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};
        } else {
            labels = new String[]{"İmsak", "Güneş", "Öğle", "İkindi", "Akşam", "Yatsı"};
        }
        for (int i = 0; i < 6; i++) rv.setTextViewText(lblIds[i], labels[i]);

        // Saatler + aktif vakit vurgusu
        int[] timeIds = {R.id.pTime0, R.id.pTime1, R.id.pTime2, R.id.pTime3, R.id.pTime4, R.id.pTime5};
        int[] colIds = {R.id.pCol0, R.id.pCol1, R.id.pCol2, R.id.pCol3, R.id.pCol4, R.id.pCol5};
        // Each slot shows "--:--" when times is null or too short, or when the entry is null or
        // empty; stored "" values therefore render as "--:--".
        for (int i = 0; i < 6; i++) {
            String t = (times != null && i < times.length && times[i] != null
                    && !times[i].isEmpty()) ? times[i] : "--:--";
            rv.setTextViewText(timeIds[i], t);
            // Only the column whose index equals nextIdx gets the highlight; the rest get colour
            // 0, fully transparent, and a nextIdx outside 0–5 highlights none.
            rv.setInt(colIds[i], "setBackgroundColor",
                    i == nextIdx ? getResources().getColor(R.color.notif_active_bg) : 0);
        }
        return rv;
    }

    /**
     * Builds the persistent card; null arguments are replaced first so the concatenations below
     * never produce the text "null".
     */
    private Notification buildOngoingNotification(
            String nextPrayer, String nextTime, String cityName,
            String[] times, int nextIdx, long nextTriggerMillis, String lang) {

        if (nextPrayer == null || nextPrayer.isEmpty()) nextPrayer = "Namaz Vakti";
        if (nextTime == null) nextTime = "";
        if (cityName == null) cityName = "";

        Intent open = new Intent(this, MainActivity.class);
        // Each PendingIntent in this class has its own request code, so FLAG_UPDATE_CURRENT only
        // refreshes the extras of the matching one.
        PendingIntent op = PendingIntent.getActivity(this, 7706, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Başlık ve alt metin
        String nextLabel = "ar".equals(lang) ? "التالي: "
                : ("en".equals(lang) ? "Next: " : "Sıradaki: ");
        String statusSuffix = "ar".equals(lang) ? " · تنبيهات الأذان مفعّلة"
                : ("en".equals(lang) ? " · Adhan alerts active" : " · Ezan bildirimleri aktif");
        // Example: lang "en", nextPrayer "Asr", nextTime "15:42" gives "Next: Asr · 15:42"; an
        // empty time drops the separator.
        String title = nextLabel + nextPrayer + (nextTime.isEmpty() ? "" : " · " + nextTime);
        String body = (cityName.isEmpty() ? "Beytülirfan" : cityName) + statusSuffix;

        // Evrensel 6 vakit kartı
        RemoteViews sixView = buildSixPrayerRemoteViews(title, body, times, nextIdx, nextTriggerMillis, lang);

        // Bildirim silinirse aynı verilerle kalıcı bildirimi yeniden göster
        Intent refresh = new Intent(this, AdhanService.class);
        // The extras use the same keys that onStartCommand reads under ACTION_ONGOING, so firing
        // this intent replays exactly this card.
        refresh.setAction(ACTION_ONGOING);
        refresh.putExtra("nextPrayer", nextPrayer);
        refresh.putExtra("nextTime", nextTime);
        refresh.putExtra("cityName", cityName);
        refresh.putExtra("nextIdx", nextIdx);
        refresh.putExtra("nextTriggerMillis", nextTriggerMillis);
        refresh.putExtra("lang", lang);
        // With fewer than six times, the time extras are left out; the replay then reads nulls,
        // which are stored as "" and shown as "--:--".
        if (times != null && times.length >= 6) {
            refresh.putExtra("fajr", times[0]);
            refresh.putExtra("sunrise", times[1]);
            refresh.putExtra("dhuhr", times[2]);
            refresh.putExtra("asr", times[3]);
            refresh.putExtra("maghrib", times[4]);
            refresh.putExtra("isha", times[5]);
        }
        PendingIntent sp = PendingIntent.getService(this, 7708, refresh,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The same view is used collapsed and expanded; setOnlyAlertOnce keeps each repost under
        // the same ID from alerting again.
        return new NotificationCompat.Builder(this, CHANNEL_ONGOING)
                .setSmallIcon(R.drawable.ic_stat_rennorix)
                .setColor(CRIMSON_COLOR)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(sixView)
                .setCustomBigContentView(sixView)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setDeleteIntent(sp)
                .setContentIntent(op)
                .build();
    }

    // --- Kalıcı bildirimi ön plan servisi olarak göster ---
    private void showOngoingForeground(Notification n) {
        // From API 29 startForeground takes a service type, and the type passed must be one
        // declared for this service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ONGOING_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ONGOING_ID, n);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is possible when the system restarts a sticky service; a non-null action
        // also proves a non-null intent below.
        String action = intent != null ? intent.getAction() : null;
        // Stop is handled before channel creation; stopAdhan ends by restoring the card or
        // stopping the service.
        if (ACTION_STOP.equals(action)) { stopAdhan(); return START_NOT_STICKY; }
        // Runs on every other start so that each channel exists before anything is posted;
        // creating an existing channel again is harmless.
        createChannels();
        // A sticky restart after the card was shown brings no intent: show the saved card again.
        if (intent == null) { restoreOngoingOrStop(); return START_STICKY; }

        // --- ACTION_ONGOING: durumu sakla ve kalıcı bildirimi ön planda göster ---
        if (ACTION_ONGOING.equals(action)) {
            String nextPrayer = intent.getStringExtra("nextPrayer");
            String nextTime = intent.getStringExtra("nextTime");
            String cityName = intent.getStringExtra("cityName");
            // Missing extras give nextIdx 0 and trigger 0; a zero trigger hides the countdown and
            // makes a later restore recompute the next prayer.
            int nextIdx = intent.getIntExtra("nextIdx", 0);
            long nextTrigger = intent.getLongExtra("nextTriggerMillis", 0);
            String lang = intent.getStringExtra("lang");
            // An absent language becomes "tr", which selects the Turkish labels.
            if (lang == null || lang.isEmpty()) lang = "tr";
            String[] times = new String[]{
                intent.getStringExtra("fajr"),
                intent.getStringExtra("sunrise"),
                intent.getStringExtra("dhuhr"),
                intent.getStringExtra("asr"),
                intent.getStringExtra("maghrib"),
                intent.getStringExtra("isha")
            };

            // Durumu sakla (sonradan geri yükleme için)
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putBoolean("ongoingEnabled", true)
                .putString("nextPrayer", nextPrayer != null ? nextPrayer : "Namaz Vakti")
                .putString("nextTime", nextTime != null ? nextTime : "")
                .putString("cityName", cityName != null ? cityName : "")
                .putInt("nextIdx", nextIdx)
                .putLong("nextTriggerMillis", nextTrigger)
                .putString("lang", lang)
                .putString("fajr", times[0] != null ? times[0] : "")
                .putString("sunrise", times[1] != null ? times[1] : "")
                .putString("dhuhr", times[2] != null ? times[2] : "")
                .putString("asr", times[3] != null ? times[3] : "")
                .putString("maghrib", times[4] != null ? times[4] : "")
                .putString("isha", times[5] != null ? times[5] : "")
                .apply();

            // Built from the raw extras, not the saved values; the builder's own null fallbacks
            // match what was just stored, so a later restore shows the same card.
            Notification n = buildOngoingNotification(nextPrayer, nextTime, cityName, times, nextIdx, nextTrigger, lang);
            showOngoingForeground(n);

            // START_STICKY asks the system to recreate the service after it is killed.
            return START_STICKY;
        }

        // --- Varsayılan (Adhan Alarm) ---
        String prayerName = intent.getStringExtra("prayerName");
        // A missing extra is null and is normalised just below, so the city becomes "" rather
        // than the app name.
        String cityName = intent.getStringExtra("cityName");
        String timeStr = intent.getStringExtra("timeStr");
        String customTitle = intent.getStringExtra("customTitle");
        String customBody = intent.getStringExtra("customBody");
        String soundMode = intent.getStringExtra("soundMode");
        boolean preReminder = intent.getBooleanExtra("isPreReminder", false);

        if (prayerName == null || prayerName.isEmpty()) prayerName = "Namaz";
        if (cityName == null) cityName = "";
        if (timeStr == null) timeStr = "";

        // Non-empty custom texts win. Otherwise, prayerName "Öğle" with timeStr "12:58" gives
        // "Öğle Namazı Vakti · 12:58", or "Öğle Vakti Yaklaşıyor · 12:58" for a pre-reminder.
        String title = (customTitle != null && !customTitle.isEmpty())
            ? customTitle
            : prayerName + (preReminder ? " Vakti Yaklaşıyor" : " Namazı Vakti") + (timeStr.isEmpty() ? "" : " · " + timeStr);
        // Example: city "Istanbul", no pre-reminder gives "Istanbul — Namaz vakti girdi."; the
        // fifteen-minute figure is a fixed string.
        String body = (customBody != null && !customBody.isEmpty())
            ? customBody
            : (cityName.isEmpty() ? "" : cityName + " — ") + (preReminder ? "Vaktin girmesine 15 dakika kaldı." : "Namaz vakti girdi.");

        // PreReminder veya sadece bildirim modu — ezana dokunma
        if (preReminder || "system".equals(soundMode)) {
            // Sadece bildirim göster (ses yok, ezana dokunma)
            Intent openPreReminder = new Intent(this, MainActivity.class);
            PendingIntent po = PendingIntent.getActivity(this, 7704, openPreReminder,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Posted on the reminder channel, which keeps its default sound; this is the only
            // audible signal on this path.
            Notification prn = new NotificationCompat.Builder(this, CHANNEL_SYSTEM)
                .setSmallIcon(R.drawable.ic_stat_rennorix)
                .setColor(CRIMSON_COLOR)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(po)
                .build();
            NotificationManager pnm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
            // The pre-reminder uses its own ID; "system" mode reuses the alarm ID, replacing any
            // alarm notification still showing.
            if (pnm != null) pnm.notify(
                preReminder ? NOTIF_ADHAN_ID + 9 : NOTIF_ADHAN_ID, prn);

            // Ongoing bildirimi geri yükle veya servisi durdur
            restoreOngoingOrStop();
            return START_NOT_STICKY;
        }

        // --- Ezan alarmı ---
        Intent stop = new Intent(this, AdhanService.class);
        // One STOP intent serves as both the delete intent and the action button, so swiping the
        // alarm or tapping "Ezanı Kapat" both reach stopAdhan.
        stop.setAction(ACTION_STOP);
        PendingIntent sp = PendingIntent.getService(this, 7702, stop,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent openAlarm = new Intent(this, MainActivity.class);
        PendingIntent oa = PendingIntent.getActivity(this, 7703, openAlarm,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Passing 0 hides the countdown on the alarm notification.
        RemoteViews cv = buildCompactRemoteViews(title, body, 0L);
        // PRIORITY_MAX and CATEGORY_ALARM affect devices before API 26; from 26 the channel's
        // IMPORTANCE_HIGH governs. setOngoing(false) lets the user swipe it away, which fires the
        // stop intent.
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ADHAN)
            .setSmallIcon(R.drawable.ic_stat_rennorix)
            .setColor(CRIMSON_COLOR)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(cv)
            .setCustomBigContentView(cv)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(false)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(oa)
            .setDeleteIntent(sp)
            .addAction(0, "Ezanı Kapat", sp)
            .build();

        // Ongoing açıksa ön planda o kalır, ezan bildirimi ayrıca gösterilir
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // With the card enabled, the card holds the foreground slot and the alarm is posted as an
        // ordinary notification. Otherwise the alarm notification itself keeps the service in the
        // foreground while audio plays.
        if (prefs.getBoolean("ongoingEnabled", false)) {
            // The reposted card also rolls a passed next prayer forward, typically past the prayer
            // that just arrived.
            restoreOngoingOrStop();
            NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(NOTIF_ADHAN_ID, n);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ADHAN_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ADHAN_ID, n);
        }

        if (!"system".equals(soundMode)) startAdhanAudio();
        return START_NOT_STICKY;
    }

    /**
     * Any earlier player is released first, so a repeated alarm cannot leave two clips playing.
     */
    private void startAdhanAudio() {
        try {
            if (player != null) {
                player.release();
                player = null;
            }

            // MediaPlayer.create returns null when it fails to prepare the resource; stopAdhan
            // then removes the alarm notification and restores the card or stops the service.
            // Alarm usage, given before the player is prepared, makes playback follow the alarm
            // volume stream.
            player = MediaPlayer.create(this, R.raw.adhan,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId());
            if (player == null) {
                stopAdhan();
                return;
            }

            player.setOnCompletionListener(mp -> stopAdhan());

            // Completion and errors both end in stopAdhan; returning true marks the error as
            // handled, so the completion listener is not also called.
            player.setOnErrorListener((mp, what, extra) -> {
                stopAdhan();
                return true;
            });

            player.start();
        } catch (Exception ignored) {
            stopAdhan();
        }
    }

    /**
     * Safe to call more than once: the player is null-checked. Only the alarm notification is
     * cancelled, and the card is left to restoreOngoingOrStop.
     */
    private void stopAdhan() {
        try {
            if (player != null) {
                if (player.isPlaying()) player.stop();
                player.release();
                player = null;
            }
        } catch (Exception ignored) {
        }

        // If the alarm notification was the foreground one, restoreOngoingOrStop then replaces it
        // with the card or removes it through stopForeground(true).
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIF_ADHAN_ID);
        }

        // Ezan bittikten sonra Ongoing bildirimi geri yükle
        restoreOngoingOrStop();
    }

    // Yardımcı: Ongoing devam ettir veya durdur
    private void restoreOngoingOrStop() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs.getBoolean("ongoingEnabled", false)) {
            // Missing keys read as "", which the scan below skips and the card shows as "--:--".
            String[] times = new String[]{
                prefs.getString("fajr", ""), prefs.getString("sunrise", ""),
                prefs.getString("dhuhr", ""), prefs.getString("asr", ""),
                prefs.getString("maghrib", ""), prefs.getString("isha", "")
            };
            String rl = prefs.getString("lang", "tr");
            // Must match the labels in buildSixPrayerRemoteViews in order and text, because the
            // title's prayer name comes from this list while the columns use that one.
            String[] names;
            if ("ar".equals(rl)) {
                names = new String[]{"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};
            } else if ("en".equals(rl)) {
                names = new String[]{"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};
            } else {
                names = new String[]{"İmsak", "Güneş", "Öğle", "İkindi", "Akşam", "Yatsı"};
            }
            // Kayıtlı vakit geçtiyse yaklaşan namazı geçmiş vakitleri atlayarak yeniden hesapla
            int nextIdx = prefs.getInt("nextIdx", 0);
            String nextPrayer = prefs.getString("nextPrayer", "Namaz Vakti");
            String nextTime = prefs.getString("nextTime", "");
            long nextTrigger = prefs.getLong("nextTriggerMillis", 0);
            long nowMs = System.currentTimeMillis();
            // Recomputed only when the stored trigger is zero or already past; otherwise the saved
            // values are shown unchanged.
            if (nextTrigger <= nowMs) {
                java.util.Calendar cal = java.util.Calendar.getInstance();
                boolean found = false;
                // Takes the first time today that is later than now. Example: at 14:00 with Dhuhr
                // "12:58" and Asr "16:20", Dhuhr is not later, so index 3 at 16:20 today is
                // chosen.
                for (int i = 0; i < 6; i++) {
                    String t = times[i];
                    // Entries without a colon, such as stored empty strings, are skipped.
                    if (t == null || !t.contains(":")) continue;
                    try {
                        String[] p = t.trim().split(":");
                        // Non-digit characters are removed before parsing, so "20h" parses as 20.
                        // A part left empty, or a missing minute part as in "16:", throws and
                        // skips that entry.
                        int hh = Integer.parseInt(p[0].replaceAll("\\D", ""));
                        int mm = Integer.parseInt(p[1].replaceAll("\\D", ""));
                        // The calendar is reset to now on each pass, so fields set for an earlier
                        // entry never carry over.
                        cal.setTimeInMillis(nowMs);
                        cal.set(java.util.Calendar.HOUR_OF_DAY, hh);
                        cal.set(java.util.Calendar.MINUTE, mm);
                        cal.set(java.util.Calendar.SECOND, 0);
                        cal.set(java.util.Calendar.MILLISECOND, 0);
                        if (cal.getTimeInMillis() > nowMs) {
                            nextIdx = i;
                            nextPrayer = names[i];
                            nextTime = t;
                            nextTrigger = cal.getTimeInMillis();
                            found = true;
                            break;
                        }
                    } catch (Exception ignored) { }
                }
                // When nothing later remains today, tomorrow's Fajr is built from today's stored
                // string: at 23:00 with "05:10", the trigger becomes tomorrow at 05:10 with index
                // 0.
                if (!found) {
                    // Bugünün tüm vakitleri geçti — yarının imsağı
                    String t = times[0];
                    // If Fajr cannot be parsed, the stale saved values stay; their trigger is
                    // still past, so the countdown stays hidden.
                    if (t != null && t.contains(":")) {
                        try {
                            String[] p = t.trim().split(":");
                            cal.setTimeInMillis(nowMs);
                            cal.add(java.util.Calendar.DATE, 1);
                            cal.set(java.util.Calendar.HOUR_OF_DAY,
                                Integer.parseInt(p[0].replaceAll("\\D", "")));
                            cal.set(java.util.Calendar.MINUTE,
                                Integer.parseInt(p[1].replaceAll("\\D", "")));
                            cal.set(java.util.Calendar.SECOND, 0);
                            cal.set(java.util.Calendar.MILLISECOND, 0);
                            nextIdx = 0;
                            nextPrayer = names[0];
                            nextTime = times[0];
                            nextTrigger = cal.getTimeInMillis();
                        } catch (Exception ignored) { }
                    }
                }
                // Saves the recomputed next prayer so later restores start from it; the times,
                // language and city are left unchanged.
                prefs.edit()
                    .putInt("nextIdx", nextIdx)
                    .putString("nextPrayer", nextPrayer)
                    .putString("nextTime", nextTime)
                    .putLong("nextTriggerMillis", nextTrigger)
                    .apply();
            }
            String city = prefs.getString("cityName", "");
            Notification n = buildOngoingNotification(nextPrayer, nextTime, city,
                times, nextIdx, nextTrigger, rl);
            showOngoingForeground(n);
        } else {
            // Reached when the card was never enabled: stopForeground(true) removes whatever
            // foreground notification is showing, and stopSelf ends the service; failures are
            // ignored.
            try { stopForeground(true); } catch (Exception ignored) { }
            try { stopSelf(); } catch (Exception ignored) { }
        }
    }

    private void createChannels() {
        // Notification channels exist only from API 26, so earlier devices skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null) return;

        NotificationChannel c = new NotificationChannel(
                CHANNEL_ADHAN,
                "Ezan Okuma Servisi",
                NotificationManager.IMPORTANCE_HIGH);
        // Silent because the sound comes from MediaPlayer, so no channel tone plays over the
        // audio.
        c.setSound(null, null);
        c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(c);

        NotificationChannel ongoing = new NotificationChannel(
                CHANNEL_ONGOING,
                "Sürekli Namaz Vakti Çubuğu",
                NotificationManager.IMPORTANCE_DEFAULT);
        // Silent, no vibration and no badge, since the card is reposted on each update.
        ongoing.setSound(null, null);
        ongoing.enableVibration(false);
        ongoing.setShowBadge(false);
        ongoing.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ongoing);

        // Vakit hatırlatıcı kanalı (ezan ayrı kanalla çalar)
        NotificationChannel ch2 = new NotificationChannel(
                CHANNEL_SYSTEM,
                "Namaz Hatırlatıcıları",
                NotificationManager.IMPORTANCE_HIGH);
        // No setSound call here, so reminders keep the default channel sound.
        ch2.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch2);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // Releases the player without touching notifications; stopAdhan is the path that also
        // cancels and restores them.
        try {
            if (player != null) {
                player.release();
                player = null;
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
