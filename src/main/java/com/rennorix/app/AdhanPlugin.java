/*
 * Exposes a Capacitor plugin that lets the web layer speak Arabic text through the device
 * text-to-speech engine, set exact alarm-clock alarms for prayer times, update a foreground status
 * service, cancel everything and open battery settings. Each scheduled alarm fires a broadcast to
 * AdhanReceiver, which passes its extras on to AdhanService. showOngoingStatus, cancelAll and
 * testAdhan send intents to that same service directly. The TTS engine is created once in load and
 * shared with speakArabic, which rejects calls until the engine's init callback reports success.
 * cancelAll finds alarms only by the request codes that schedulePrayers used as alarm ids.
 */
package com.rennorix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

import org.json.JSONObject;

@CapacitorPlugin(name = "AdhanScheduler")
public class AdhanPlugin extends Plugin {

    // ── Yerleşik Android TTS ──
    private TextToSpeech tts;
    /**
     * Set only inside the asynchronous init callback, so a speakArabic call that arrives right
     * after load is rejected, not queued.
     */
    private boolean ttsReady = false;

    @Override
    public void load() {
        super.load();
        // If the constructor throws, tts stays null, and speakArabic treats that the same as not
        // ready.
        try {
            tts = new TextToSpeech(getContext().getApplicationContext(), status -> {
                ttsReady = (status == TextToSpeech.SUCCESS);
            });
        } catch (Exception ignored) {}
    }

    /** Releases the speech engine that load bound, when the activity is destroyed. */
    @Override
    protected void handleOnDestroy() {
        if (tts != null) tts.shutdown();
    }

    /** Arapça metin okuma — Android yerleşik sesleriyle. Capacitor JS köprüsünden çağrılır:
     *  await window.Capacitor.Plugins.AdhanScheduler.speakArabic({ text, phonetic, lang, rate }) */
    @PluginMethod
    public void speakArabic(PluginCall call) {
        String text = call.getString("text", "");
        // Defaults to the text itself, so without a phonetic variant the fallback voice reads the
        // original string.
        String phonetic = call.getString("phonetic", text);
        String lang = call.getString("lang", "tr");
        float rate = call.getFloat("rate", 0.78f);

        if (tts == null || !ttsReady) { call.reject("TTS not ready"); return; }
        try {
            Locale arLoc = new Locale("ar");
            // isLanguageAvailable returns negative codes for missing or unsupported languages, so
            // any value of 0 or more means some Arabic voice exists.
            if (tts.isLanguageAvailable(arLoc) >= 0) {
                tts.setLanguage(arLoc);
            } else {
                // Cihazda Arapça sesi yok → fonetik Latin okumaya düş
                Locale l = "en".equals(lang) ? Locale.US : new Locale("tr", "TR");
                tts.setLanguage(l);
                if (phonetic != null && !phonetic.isEmpty()) text = phonetic;
            }
            tts.setSpeechRate(rate);
            // QUEUE_FLUSH cuts off whatever is still being spoken, and the current time makes the
            // utterance id unique. The call resolves once speech is queued, not when it ends.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "rennorix_tts_" + System.currentTimeMillis());
            call.resolve();
        } catch (Exception e) {
            call.reject("TTS error: " + e.getMessage());
        }
    }

    /** Toplu alarm kur — verilen listedeki gelecek alarmları setAlarmClock ile kurar. */
    @PluginMethod
    public void schedulePrayers(PluginCall call) {
        // Dizi anahtarı için çoklu isim: "alarms", "prayers", "items"
        JSArray alarms = call.getArray("alarms");
        // The first non-null key wins. If all three are missing, the call resolves without
        // scheduling anything.
        if (alarms == null) alarms = call.getArray("prayers");
        if (alarms == null) alarms = call.getArray("items");
        if (alarms == null) { call.resolve(); return; }
        Context ctx = getContext();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) { call.resolve(); return; }

        Intent showIntent = new Intent(ctx, MainActivity.class);
        // All alarms share one tap target, request code 7700, which opens MainActivity from the
        // system alarm-clock indicator. FLAG_UPDATE_CURRENT refreshes it on every call.
        PendingIntent showPi = PendingIntent.getActivity(ctx, 7700, showIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String globalSound = call.getString("soundMode", "adhan");

        for (int i = 0; i < alarms.length(); i++) {
            try {
                // Each item has its own try block, so a malformed entry or a refused alarm skips
                // only that item, and the call still resolves.
                JSONObject p = alarms.getJSONObject(i);
                // An item without an id gets 100 plus its index. For example, the third item (i =
                // 2) gets 102.
                int id = p.optInt("id", 100 + i);
                // triggerAtMillis is used first, then atMillis. If both are missing the time is 0,
                // which the next check drops as already past.
                long triggerTime = p.optLong("triggerAtMillis", p.optLong("atMillis", 0L));
                if (triggerTime <= System.currentTimeMillis()) continue;

                Intent intent = new Intent(ctx, AdhanReceiver.class);
                intent.putExtra("prayerName", p.optString("prayerName", "Namaz"));
                intent.putExtra("cityName", p.optString("cityName", ""));
                intent.putExtra("timeStr", p.optString("timeStr", ""));
                intent.putExtra("customTitle", p.optString("title", ""));
                intent.putExtra("customBody", p.optString("body", ""));
                // Vakte özel ses: vakit bazında yoksa genel sese düş; yine yoksa "adhan"
                String soundItem = p.optString("soundMode", globalSound);
                intent.putExtra("soundMode", soundItem);
                // Without an explicit flag, ids of 5000 or more count as pre-reminders. For
                // example, 5101 gives true and 101 gives false.
                intent.putExtra("isPreReminder", p.optBoolean("isPreReminder", id >= 5000));

                // The id is the request code, so scheduling the same id again replaces the earlier
                // alarm's extras and trigger time. Different ids stay independent.
                PendingIntent pi = PendingIntent.getBroadcast(ctx, id, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(triggerTime, showPi);
                am.setAlarmClock(info, pi);
            } catch (Exception ignored) {}
        }
        call.resolve();
    }

    /** Arka plan (ongoing) durumunu güncelle / göster */
    @PluginMethod
    public void showOngoingStatus(PluginCall call) {
        Context ctx = getContext();
        Intent serviceIntent = new Intent(ctx, AdhanService.class);
        serviceIntent.setAction(AdhanService.ACTION_ONGOING);
        serviceIntent.putExtra("nextPrayer", call.getString("nextPrayer", "Namaz Vakti"));
        serviceIntent.putExtra("nextTime", call.getString("nextTime", ""));
        serviceIntent.putExtra("cityName", call.getString("cityName", ""));
        serviceIntent.putExtra("fajr", call.getString("fajr", ""));
        serviceIntent.putExtra("sunrise", call.getString("sunrise", ""));
        serviceIntent.putExtra("dhuhr", call.getString("dhuhr", ""));
        serviceIntent.putExtra("asr", call.getString("asr", ""));
        serviceIntent.putExtra("maghrib", call.getString("maghrib", ""));
        serviceIntent.putExtra("isha", call.getString("isha", ""));
        // Sonraki vaktin sırası ve tetiklenme zamanı (ms)
        Integer nIdx = call.getInt("nextIdx", 0);
        // The null guards make 0 the value sent whenever no number comes back from the call.
        serviceIntent.putExtra("nextIdx", nIdx != null ? nIdx : 0);
        Long nTrig = call.getLong("nextTriggerMillis", 0L);
        serviceIntent.putExtra("nextTriggerMillis", nTrig != null ? nTrig : 0L);
        // Dil (tr/ar/en...)
        serviceIntent.putExtra("lang", call.getString("lang", "tr"));
        // Any exception from starting the service is ignored and the call still resolves, so the
        // web layer never learns that the start failed.
        try { ContextCompat.startForegroundService(ctx, serviceIntent); } catch (Exception ignored) {}
        call.resolve();
    }

    /** Tüm alarmları ve ongoing'i iptal et */
    @PluginMethod
    public void cancelAll(PluginCall call) {
        Context ctx = getContext();
        // apply() writes the flag asynchronously, before any alarm is cancelled.
        ctx.getSharedPreferences(AdhanService.PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("ongoingEnabled", false).apply();

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Codes baseId to baseId+99 are checked, for example 100–199 and 5100–5199, so the
            // default ids that schedulePrayers gives (100 plus the index) are cancelled too.
            int[] baseIds = {100, 200, 300, 400, 500, 600, 700, 5100, 5200, 5300, 5400, 5500, 5600, 5700};
            for (int baseId : baseIds) {
                for (int j = 0; j <= 99; j++) {
                    Intent intent = new Intent(ctx, AdhanReceiver.class);
                    // FLAG_NO_CREATE returns null when no matching alarm exists, so nothing new is
                    // created just to be cancelled. PendingIntent matching ignores extras, so a
                    // bare intent still finds alarms that were scheduled with extras.
                    PendingIntent pi = PendingIntent.getBroadcast(ctx, baseId + j, intent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
                    if (pi != null) am.cancel(pi);
                }
            }
        }
        Intent stopService = new Intent(ctx, AdhanService.class);
        // STOP_ADHAN goes through a plain startService rather than a foreground start, and any
        // failure is ignored.
        stopService.setAction(AdhanService.ACTION_STOP);
        try { ctx.startService(stopService); } catch (Exception ignored) {}
        call.resolve();
    }

    /** Pil optimizasyonu ayarlarını aç; açılamazsa uygulama bilgisi sayfasına düş. */
    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        try {
            Context ctx = getContext();
            Intent bio = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            // startActivity is called on the plugin's context, not an activity, which requires
            // FLAG_ACTIVITY_NEW_TASK.
            bio.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(bio);
        } catch (Exception e) {
            // Reached if the battery-optimization screen cannot be started. It opens this
            // package's app details page instead.
            try {
                Context ctx = getContext();
                Intent detail = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.getPackageName()));
                detail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(detail);
            } catch (Exception ignored) {}
        }

        // Resolves even when neither settings screen could be opened.
        call.resolve();
    }

    /** Test: Direkt adhan service'i başlat */
    @PluginMethod
    public void testAdhan(PluginCall call) {
        Context ctx = getContext();
        // No action is set, so the service gets a plain start like an alarm-fired one, but with no
        // isPreReminder extra.
        Intent serviceIntent = new Intent(ctx, AdhanService.class);
        serviceIntent.putExtra("prayerName", call.getString("prayerName", "Ezan Testi"));
        serviceIntent.putExtra("cityName", call.getString("cityName", "Örnekkent"));
        serviceIntent.putExtra("timeStr", call.getString("timeStr", ""));
        serviceIntent.putExtra("customTitle", call.getString("title", ""));
        serviceIntent.putExtra("customBody", call.getString("body", ""));
        // Ses modu; arayüzden geçirilmezse "adhan"
        serviceIntent.putExtra("soundMode", call.getString("soundMode", "adhan"));
        try { ContextCompat.startForegroundService(ctx, serviceIntent); } catch (Exception ignored) {}
        call.resolve();
    }
}
