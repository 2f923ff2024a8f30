/*
 * Runs a time-limited foreground location share. demarrer starts the service with a deadline in
 * epoch milliseconds. onStartCommand saves that deadline in the "epingle" preferences, shows a
 * silent notification naming the end time, arms a main-thread timer that calls stopSelf at the
 * deadline, and requests high-accuracy fixes. Each fix is stored as JSON under "derniere" and
 * passed to ecouteur when it is set. onDestroy cancels both the timer and the updates.
 */
package fr.garretix.rando;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

// Épingle : partage de position volontaire et borné. Le service s'arrête tout seul à
// l'échéance.
public class EpingleService extends Service {
  static final String PREFS = "epingle";
  private static final String CHANNEL = "position-muet";
  /**
   * 5 × 60 × 1000 = 300 000 ms, so a fix is asked for every five minutes; the fastest interval
   * allowed below is four fifths of it, 240 000 ms.
   */
  private static final long INTERVALLE_MS = 5 * 60 * 1000L;

  static interface Ecouteur { void position(JSONObject point); }
  // Relais live vers le plugin ; la dernière position reste aussi dans les préférences.
  static volatile Ecouteur ecouteur;

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single Runnable instance, so removeCallbacks(fin) can cancel the pending deadline before a
   * new one is posted.
   */
  private final Runnable fin = () -> stopSelf();
  private FusedLocationProviderClient fused;

  // Arme un partage qui s'arrêtera tout seul à l'échéance (jusqu'à ms).
  static void demarrer(Context ctx, long jusquA) {
    ContextCompat.startForegroundService(ctx,
        new Intent(ctx, EpingleService.class).putExtra("jusqu", jusquA));
  }

  @Override public void onCreate() {
    super.onCreate();
    fused = LocationServices.getFusedLocationProviderClient(this);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, as when the system restarts this sticky service, takes the deadline saved at
    // the previous start. No saved value gives 0, which the check below treats as expired.
    long jusquA = intent != null ? intent.getLongExtra("jusqu", 0) :
        getSharedPreferences(PREFS, MODE_PRIVATE).getLong("jusqu", 0);
    long reste = jusquA - System.currentTimeMillis();
    // Must come before notification(), which reads the deadline back from these preferences for
    // its title.
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putLong("jusqu", jusquA).apply();
    // Called before the expiry test so the foreground promise made by startForegroundService is
    // kept even when the service stops at once.
    ServiceCompat.startForeground(this, 7, notification(),
        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    if (reste <= 0) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Dropping the old timer and request first means a new deadline replaces the previous one
    // instead of adding a second timer or registration.
    handler.removeCallbacks(fin);
    handler.postDelayed(fin, reste);
    fused.removeLocationUpdates(callback);
    LocationRequest req = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY,
            INTERVALLE_MS)
        .setMinUpdateIntervalMillis(INTERVALLE_MS * 4 / 5)
        .setMaxUpdateDelayMillis(0)
        .build();
    fused.requestLocationUpdates(req, callback, Looper.getMainLooper());
    return START_STICKY;
  }

  @Override public void onDestroy() {
    handler.removeCallbacks(fin);
    fused.removeLocationUpdates(callback);
    super.onDestroy();
  }

  private final LocationCallback callback = new LocationCallback() {
    @Override public void onLocationResult(LocationResult result) {
      Location fix = result.getLastLocation();
      if (fix == null) return;
      JSONObject point = new JSONObject();
      try {
        point.put("lat", fix.getLatitude()).put("lon", fix.getLongitude()).put("t", fix.getTime());
        if (fix.hasAltitude()) point.put("alt", fix.getAltitude());
      } catch (Exception e) { return; }
      getSharedPreferences(PREFS, MODE_PRIVATE).edit()
          .putString("derniere", point.toString()).apply();
      // Read once into a local so the volatile field being cleared between the null check and the
      // call cannot cause a null dereference.
      Ecouteur e = ecouteur;
      if (e != null) e.position(point);
    }
  };

  private Notification notification() {
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Ancien canal supprimé, remplacé par un canal muet.
      nm.deleteNotificationChannel("buddies-position");
      NotificationChannel ch = new NotificationChannel(CHANNEL, "Partage de position",
          NotificationManager.IMPORTANCE_MIN);
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }
    long jusquA = getSharedPreferences(PREFS, MODE_PRIVATE).getLong("jusqu", 0);
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(jusquA);
    // On the hour only the hour is shown, otherwise the minutes are zero-padded: 18:00 gives "18
    // h", 18:05 gives "18 h 05", in the device's time zone.
    String heure = c.get(Calendar.MINUTE) == 0
        ? (c.get(Calendar.HOUR_OF_DAY) + " h")
        : String.format(Locale.FRANCE, "%d h %02d", c.get(Calendar.HOUR_OF_DAY),
            c.get(Calendar.MINUTE));
    PendingIntent tap = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, CHANNEL)
        .setContentTitle(jusquA > 0 ? "Partage de position actif jusqu'à " + heure
            : "Partage de position actif")
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentIntent(tap)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setSilent(true)
        .setShowWhen(false)
        .build();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
