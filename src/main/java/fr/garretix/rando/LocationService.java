/*
 * Runs continuous foreground GPS tracking from a Settings object that moves from a PluginCall, to
 * a Bundle in the start intent, to a LocationRequest. Each delivery of fixes becomes a JSON array,
 * appended one object per line to gps-buffer.jsonl in the files directory, then handed to the
 * static listener if set. instance holds the running service between onCreate and onDestroy.
 * drainBuffer and clearBuffer empty the file from any Context.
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
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.getcapacitor.PluginCall;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suivi GPS continu — service au premier plan. Les réglages GPS arrivent en intent (Settings).
 *
 * Fixes : transmis en direct quand le listener est présent, et TOUJOURS ajoutés à un tampon
 * JSONL que l'app draine.
 */
public class LocationService extends Service {

  interface Listener { void onFixes(JSONArray fixes); }

  static volatile LocationService instance;
  static volatile Listener listener;

  private static final String TAG = "EcoLocation";
  private static final String CHANNEL = "suivi-muet";
  private static final String BUFFER = "gps-buffer.jsonl";

  private FusedLocationProviderClient client;
  private Settings current;

  /** Réglages GPS effectifs (portés par PluginCall côté plugin, par Bundle côté service). */
  static class Settings {
    int priority;
    long intervalMs;
    long minIntervalMs;
    float minDistanceM;
    long maxDelayMs;

    /**
     * Defaults when the call omits a value: priority high, 5000 ms interval, 10 m minimum
     * distance, no batching. Any priority string other than "low" or "balanced" also selects high
     * accuracy.
     */
    static Settings from(PluginCall call) {
      Settings s = new Settings();
      String p = call.getString("priority", "high");
      s.priority = "low".equals(p) ? Priority.PRIORITY_LOW_POWER
          : "balanced".equals(p) ? Priority.PRIORITY_BALANCED_POWER_ACCURACY
          : Priority.PRIORITY_HIGH_ACCURACY;
      s.intervalMs = call.getData().optLong("intervalMs", 5000L);
      // The default depends on the interval just read, so it must stay after it: an 8000 ms
      // interval with no minimum gives 4000 ms.
      s.minIntervalMs = call.getData().optLong("minIntervalMs", s.intervalMs / 2);
      s.minDistanceM = call.getFloat("minDistanceM", 10f);
      s.maxDelayMs = call.getData().optLong("maxDelayMs", 0L);
      return s;
    }

    Bundle toBundle() {
      Bundle b = new Bundle();
      b.putInt("priority", priority);
      b.putLong("intervalMs", intervalMs);
      b.putLong("minIntervalMs", minIntervalMs);
      b.putFloat("minDistanceM", minDistanceM);
      b.putLong("maxDelayMs", maxDelayMs);
      return b;
    }

    /**
     * Keys absent from the bundle read as zero, not as the defaults used by from.
     */
    static Settings fromBundle(Bundle b) {
      Settings s = new Settings();
      s.priority = b.getInt("priority");
      s.intervalMs = b.getLong("intervalMs");
      s.minIntervalMs = b.getLong("minIntervalMs");
      s.minDistanceM = b.getFloat("minDistanceM");
      s.maxDelayMs = b.getLong("maxDelayMs");
      return s;
    }

    LocationRequest toRequest() {
      return new LocationRequest.Builder(priority, intervalMs)
          .setMinUpdateIntervalMillis(minIntervalMs)
          .setMinUpdateDistanceMeters(minDistanceM)
          .setMaxUpdateDelayMillis(maxDelayMs)
          .setWaitForAccurateLocation(false)
          .build();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    client = LocationServices.getFusedLocationProviderClient(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Sans intent (redémarrage par le système) : on s'arrête.
    if (intent == null) { stopSelf(); return START_NOT_STICKY; }
    // The location service type is passed only from Android 10 (Q) on; older versions get 0.
    ServiceCompat.startForeground(this, 1,
        buildNotification(intent.getStringExtra("title"), intent.getStringExtra("text")),
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
    Bundle b = intent.getBundleExtra("settings");
    // Without a settings bundle the service sits in the foreground but requests no updates until
    // apply runs.
    if (b != null) apply(Settings.fromBundle(b));
    return START_NOT_STICKY;
  }

  /** (Re)programme le suivi avec ces réglages. */
  void apply(Settings s) {
    current = s;
    // Removing the callback first keeps a single registration, so a later apply replaces the
    // request instead of adding one.
    client.removeLocationUpdates(callback);
    try {
      client.requestLocationUpdates(s.toRequest(), callback, Looper.getMainLooper());
      Log.i(TAG, "réglages: prio=" + s.priority + " interval=" + s.intervalMs
          + " dist=" + s.minDistanceM + " lot=" + s.maxDelayMs);
    } catch (SecurityException e) {
      Log.e(TAG, "permission manquante", e);
      // Without location permission the service stops itself, and onDestroy then removes the
      // callback.
      stopSelf();
    }
  }

  @Override
  public void onDestroy() {
    client.removeLocationUpdates(callback);
    instance = null;
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  private Notification buildNotification(String title, String text) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Ancien canal supprimé, remplacé par un canal discret.
      nm.deleteNotificationChannel("tracking");
      NotificationChannel ch = new NotificationChannel(CHANNEL, "Suivi de sortie",
          NotificationManager.IMPORTANCE_LOW);
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }
    PendingIntent tap = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, CHANNEL)
        .setContentTitle(title)
        .setContentText(text)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentIntent(tap)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();
  }

  // Livraison batchée (maxDelayMs > 0) : getLocations renvoie tous les fixes du lot.
  private final LocationCallback callback = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult result) {
      JSONArray batch = new JSONArray();
      for (Location loc : result.getLocations()) batch.put(toJson(loc));
      // Written before the listener is called, so the fixes reach the file even if the listener
      // throws.
      appendBuffer(batch); // toujours sur disque
      Listener l = listener;
      if (l != null) l.onFixes(batch);
    }
  };

  private static JSONObject toJson(Location loc) {
    JSONObject o = new JSONObject();
    try {
      o.put("lat", loc.getLatitude());
      o.put("lon", loc.getLongitude());
      o.put("alt", loc.hasAltitude() ? loc.getAltitude() : JSONObject.NULL);
      // Missing accuracy becomes 999.0 so readers always get a number; altitude and speed stay
      // JSON null when absent.
      o.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : 999.0);
      o.put("speed", loc.hasSpeed() ? loc.getSpeed() : JSONObject.NULL); // m/s
      o.put("time", loc.getTime());
    } catch (Exception ignored) {}
    return o;
  }

  private void appendBuffer(JSONArray batch) {
    // The true argument opens the file in append mode, so batches accumulate until a drain or
    // clear deletes it.
    try (FileWriter w = new FileWriter(new File(getFilesDir(), BUFFER), true)) {
      for (int i = 0; i < batch.length(); i++) w.write(batch.getJSONObject(i).toString() + "\n");
    } catch (Exception e) {
      // On failure the batch is only logged; the listener still gets it, but a later drain will
      // not.
      Log.w(TAG, "tampon GPS non écrit", e);
    }
  }

  /** Vide et renvoie le tampon. */
  static List<JSONObject> drainBuffer(Context ctx) throws Exception {
    File f = new File(ctx.getFilesDir(), BUFFER);
    List<JSONObject> out = new ArrayList<>();
    if (!f.exists()) return out;
    // Each non-empty line is parsed as one fix. A malformed line throws out of the method before
    // the delete, so the file stays.
    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      String line;
      while ((line = r.readLine()) != null) if (!line.isEmpty()) out.add(new JSONObject(line));
    }
    f.delete();
    return out;
  }

  /**
   * Discards buffered fixes without reading them.
   */
  static void clearBuffer(Context ctx) { new File(ctx.getFilesDir(), BUFFER).delete(); }
}
