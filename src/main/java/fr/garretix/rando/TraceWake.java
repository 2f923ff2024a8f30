package fr.garretix.rando;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.lang.ref.WeakReference;

// Suivi de trace : service de premier plan qui suit le GPS écran éteint.
//
// À l'approche d'un changement de direction marqué, l'écran est rallumé
// (WakeLock) et, s'il était éteint, une courte vibration est émise. Ce
// déclenchement exige que la position soit SUR la trace générale.
//
// En sortant de la trace générale (au-delà de 50 m + la moitié de la
// précision du fix), l'écran se rallume et/ou le téléphone vibre, une seule
// fois par sortie.
//
// Écran éteint et loin de tout carrefour, la cadence GPS passe à 5 s.

public class TraceWake extends Service {
  private static final String CHANNEL = "trace-muet";
  private static final long FAST_MS = 2000;
  private static final long SLOW_MS = 5000;
  private static final double NEAR_JUNCTION_M = 300; // dans ce rayon, GPS 2 s
  private static final double NEAR_JUNCTION_S = 30;  // …ou si < 30 s à pied
  private static final double MIN_LEAD_M = 50;
  private static final double MAX_LEAD_M = 200;
  private static final double LEAD_S = 20;
  private static final double OFF_TRACK_M = 50;

  /** Durée max d'allumage de l'écran à un carrefour. */
  private static final long MAX_ON_MS = 90000;

  private static volatile boolean wakeScreen = true;
  private static volatile boolean vibrateOffTrack = true;
  // Trace générale [lon,lat,…] : c'est CONTRE ELLE qu'on juge « dedans /
  // dehors » pour l'écran et la vibration.
  private static volatile double[] line = new double[0];
  // Rien que les changements de direction marqués, [lon,lat,…].
  private static volatile double[] junctions = new double[0];
  private static WeakReference<Activity> activityRef = new WeakReference<>(null);
  private static volatile boolean active = false;
  private static TraceWake instance;

  public static boolean isActive() { return active; }
  /** Un suivi tourne. */
  public static boolean isRunning() { return active; }

  public static void start(Activity activity, double[] trace, double[] crossings,
    boolean screen, boolean vibrate) {
    wakeScreen = screen;
    vibrateOffTrack = vibrate;
    line = trace != null ? trace : new double[0];
    junctions = crossings != null ? crossings : new double[0];
    active = true;
    activityRef = new WeakReference<>(activity);
    showOverLock(activity, true);
    Intent intent = new Intent(activity, TraceWake.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent);
    else activity.startService(intent);
    if (instance != null) instance.reset();
  }

  public static void stop(Activity activity) {
    active = false;
    activity.stopService(new Intent(activity, TraceWake.class));
    showOverLock(activity, PocketMode.isEnabled(activity));
  }

  private static void showOverLock(Activity activity, boolean on) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.setShowWhenLocked(true);
      activity.setTurnScreenOn(on);
    } else {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private FusedLocationProviderClient fused;
  private PowerManager power;
  private PowerManager.WakeLock screenLock;
  private final Runnable release = this::releaseScreen;

  private long intervalMs;
  private Location prev;
  private int current = -1;
  private double currentMin;
  private boolean[] done = new boolean[0];
  private boolean nearJunction;
  /** Dernière position hors de la trace ? */
  private boolean wasOff;

  private final BroadcastReceiver screen = new BroadcastReceiver() {
    @Override public void onReceive(Context c, Intent i) { requestUpdates(); }
  };

  private final LocationCallback callback = new LocationCallback() {
    @Override public void onLocationResult(LocationResult r) {
      for (Location l : r.getLocations()) onFix(l);
    }
  };

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    fused = LocationServices.getFusedLocationProviderClient(this);
    power = (PowerManager) getSystemService(POWER_SERVICE);
    IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_ON);
    f.addAction(Intent.ACTION_SCREEN_OFF);
    registerReceiver(screen, f);
  }

  @Override public int onStartCommand(Intent i, int flags, int startId) {
    ServiceCompat.startForeground(this, 7, notification(),
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
    reset();
    intervalMs = 0; // force requestLocationUpdates
    requestUpdates();
    return START_NOT_STICKY;
  }

  private void requestUpdates() {
    boolean awake = power.isInteractive();
    // Écran éteint et loin de tout carrefour : cadence ralentie. Sinon cadence
    // rapide, pour ne pas rater l'approche d'un changement de direction.
    long target = awake || nearJunction ? FAST_MS : SLOW_MS;
    if (target == intervalMs) return;
    intervalMs = target;
    fused.removeLocationUpdates(callback);
    try {
      fused.requestLocationUpdates(
        new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, target)
          .setMinUpdateIntervalMillis(target / 2)
          .setMaxUpdateDelayMillis(0) // pas de batching : rappel dès qu'il y a un fix
          .build(),
        callback, Looper.getMainLooper());
    } catch (SecurityException e) { stopSelf(); }
  }

  private void reset() {
    done = new boolean[junctions.length / 2];
    current = -1;
    wasOff = false;
    prev = null;
  }

  private static double dist(double a, double b, double c, double d) {
    double kx = Math.cos(Math.toRadians((b + d) / 2)) * 111320;
    return Math.hypot((c - a) * kx, (d - b) * 111320);
  }

  private static double offTrack(double[] pts, double lon, double lat) {
    if (pts.length < 4) return 0;
    double kx = Math.cos(Math.toRadians(lat)) * 111320;
    double best = Double.MAX_VALUE;
    for (int vi = 2; vi + 1 < pts.length; vi += 2) {
      double ax = (pts[vi - 2] - lon) * kx, ay = (pts[vi - 1] - lat) * 111320;
      double dx = (pts[vi] - lon) * kx - ax, dy = (pts[vi + 1] - lat) * 111320 - ay;
      double d2 = dx * dx + dy * dy;
      double t = d2 > 0 ? Math.max(0, Math.min(1, -(ax * dx + ay * dy) / d2)) : 0;
      best = Math.min(best, Math.hypot(ax + dx * t, ay + dy * t));
    }
    return best;
  }

  private void onFix(Location l) {
    double lon = l.getLongitude(), lat = l.getLatitude();
    double speed = l.hasSpeed() ? l.getSpeed()
      : prev != null ? prev.distanceTo(l) / Math.max(1, (l.getTime() - prev.getTime()) / 1000.0) : 1.2;
    prev = l;

    double lead = Math.max(MIN_LEAD_M, Math.min(MAX_LEAD_M, speed * LEAD_S));
    // Dehors SEULEMENT si la distance à la trace dépasse le rayon autorisé +
    // la moitié de la précision annoncée du fix.
    double grace = l.hasAccuracy() ? l.getAccuracy() / 2f : 0;
    boolean off = offTrack(line, lon, lat) > OFF_TRACK_M + grace;
    // Sortie de la trace : alerte une seule fois, au moment où l'on en sort.
    if (off && !wasOff) {
      if (wakeScreen) wake(20000);
      if (vibrateOffTrack) vibrate(new long[]{ 0, 200, 100, 200 });
    }
    wasOff = off;

    if (done.length != junctions.length / 2) done = new boolean[junctions.length / 2];

    // Changement de direction courant dépassé (on s'en éloigne de plus de
    // 25 m) : on le libère et l'écran est relâché 4 s plus tard.
    if (current >= 0 && current < done.length) {
      double d = dist(lon, lat, junctions[current * 2], junctions[current * 2 + 1]);
      currentMin = Math.min(currentMin, d);
      if (d > currentMin + 25 && d > 25) {
        current = -1;
        handler.removeCallbacks(release);
        handler.postDelayed(release, 4000);
      }
    }

    // Réveil à l'approche de chaque changement de direction marqué
    double nearest = Double.MAX_VALUE;
    for (int i = 0; i < done.length; i++) {
      double d = dist(lon, lat, junctions[i * 2], junctions[i * 2 + 1]);
      nearest = Math.min(nearest, d);
      if (done[i]) { if (d > lead + 100) done[i] = false; continue; }
      if (d > lead || !wakeScreen || off) continue;
      done[i] = true;
      boolean awake = power.isInteractive();
      current = i;
      currentMin = d;
      wake(MAX_ON_MS);
      if (!awake) vibrate(new long[]{ 0, 120 }); // sinon l'écran était déjà allumé
    }
    // Carrefour proche → GPS 2 s, sinon 5 s écran éteint
    nearJunction = nearest < Math.max(NEAR_JUNCTION_M, speed * NEAR_JUNCTION_S);
    requestUpdates();
  }

  private void wake(long ms) {
    handler.removeCallbacks(release);
    if (screenLock == null) {
      screenLock = power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
        | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "garretix:carrefour");
      screenLock.setReferenceCounted(false);
    }
    Activity activity = activityRef.get();
    if (activity != null) activity.runOnUiThread(() -> showOverLock(activity, true));
    screenLock.acquire(ms);
    handler.postDelayed(release, ms);
  }

  private void releaseScreen() {
    if (screenLock != null && screenLock.isHeld()) screenLock.release();
  }

  private void vibrate(long[] pattern) {
    try {
      Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      if (v == null) return;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        v.vibrate(VibrationEffect.createWaveform(pattern, -1));
      else v.vibrate(pattern, -1);
    } catch (Exception ignored) {}
  }

  private Notification notification() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm.deleteNotificationChannel("trace");
      NotificationChannel ch = new NotificationChannel(CHANNEL, "Suivi de la trace", NotificationManager.IMPORTANCE_LOW);
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }
    Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent pi = open == null ? null : PendingIntent.getActivity(this, 0, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, CHANNEL)
      .setContentTitle("Suivi de la trace")
      .setContentText(!wakeScreen ? "Le GPS continue écran éteint ; vibration si tu quittes la trace."
        : junctions.length > 0 ? "L'écran se rallume avant les carrefours et si tu quittes la trace."
          : "L'écran se rallume si tu quittes la trace.")
      .setSmallIcon(android.R.drawable.ic_menu_directions)
      .setContentIntent(pi)
      .setOngoing(true)
      .build();
  }

  @Override public void onDestroy() {
    fused.removeLocationUpdates(callback);
    try { unregisterReceiver(screen); } catch (Exception ignored) {}
    handler.removeCallbacksAndMessages(null);
    releaseScreen();
    if (instance == this) instance = null;
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent i) { return null; }
}
