package fr.garretix.rando;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Mode poche : dans la poche (capteur de proximité couvert assez longtemps)
 * ou tenu debout assez longtemps, l'écran passe au noir — luminosité à zéro,
 * voile noir par-dessus. Il se rallume quand on le remet à plat (non couvert)
 * ou qu'on le secoue deux fois.
 */
public final class PocketMode implements SensorEventListener {

    private static final String PREFS = "poche";

    /** À plat assez longtemps → l'écran se rallume. */
    private static final long FLAT_AFTER_MS = 500;
    /** Tenu debout assez longtemps → écran noir. */
    private static final long POCKET_AFTER_MS = 3000;
    /** Capteur couvert assez longtemps → écran noir complet (poche). */
    private static final long COVERED_AFTER_MS = 2000;

    /** Secoué fort deux fois coup sur coup → réveille l'écran (et quitte le noir). */
    private static final long SHAKE_WINDOW_MS = 1200;

    /** Prévenu à chaque passage au noir et à chaque réveil. */
    public interface Listener {
        void onPocket(boolean noir);
    }
    /**
     * Static so it outlives the instance; PocketModePlugin.load() sets it.
     */
    private static Listener listener;

    private static PocketMode instance;

    private final Activity activity;
    private final SensorManager sensors;
    private final PowerManager power;

    private boolean enabled;
    private boolean listening;
    private boolean covered;
    private boolean black;
    /**
     * Times come from elapsedRealtime in ms; 0 means "not running".
     */
    private long coveredSince;
    private long flatSince;
    private long uprightSince;
    private long lastShake, firstShake;

    private View overlay;

    public static void setListener(Listener listener) {
        PocketMode.listener = listener;
    }

    private PocketMode(Activity activity) {
        this.activity = activity;
        this.sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        this.power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        this.enabled = prefs(activity).getBoolean("actif", false);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Crée l'instance et suit le cycle de vie de l'activité : resynchronise au
     *  retour au premier plan, coupe l'écoute quand l'activité n'est plus visible. */
    public static void init(final Activity activite) {
        // Only one instance is current; each call replaces it.
        instance = new PocketMode(activite);
        activite.getApplication().registerActivityLifecycleCallbacks(
            new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity a, Bundle b) {}
                @Override public void onActivityStarted(Activity a) {
                    if (a == activite && instance != null) instance.sync();
                }
                @Override public void onActivityResumed(Activity a) {}
                @Override public void onActivityPaused(Activity a) {}
                @Override public void onActivityStopped(Activity a) {
                    // Arrêt avec l'écran allumé (appli quittée) : écoute coupée.
                    // Écran éteint, l'écoute continue.
                    if (a == activite && instance != null && instance.power.isInteractive()) {
                        instance.stopListening();
                    }
                }
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                @Override public void onActivityDestroyed(Activity a) {
                    if (a == activite && instance != null) {
                        instance.stopListening();
                        instance = null;
                        // The callback removes itself once its activity is destroyed.
                        activite.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }
                }
            });
    }

    /** Mode poche activé (préférence enregistrée). */
    public static boolean isEnabled(Context c) {
        return prefs(c).getBoolean("actif", false);
    }

    public static void setEnabled(Activity activite, boolean on) {
        prefs(activite).edit().putBoolean("actif", on).apply();
        if (instance == null) init(activite); // sécurité : toujours une instance
        instance.enabled = on;
        instance.sync();
    }

    private void sync() {
        // Turn-screen-on is requested when pocket mode is on or when TraceWake.isActive() returns
        // true.
        boolean gardeAllume = enabled || TraceWake.isActive();
        // From API 27 activity methods replace the window flags. Show-when-locked is always set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(gardeAllume);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            if (gardeAllume) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Stopping also calls wake(), so disabling while black restores the screen.
        if (enabled) startListening();
        else stopListening();
    }

    private Sensor proximity;

    // Maintient le CPU éveillé tant que l'écoute est active, même l'écran éteint,
    // pour que le réveil par secousse reste possible.
    private PowerManager.WakeLock cpuLock;

    private void startListening() {
        if (listening) return;
        Sensor accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer, listening stays false and the proximity sensor is never
        // registered.
        if (accel == null) return; // pas d'accéléromètre : ne rien faire
        sensors.registerListener(this, accel, SensorManager.SENSOR_DELAY_NORMAL);
        proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity != null)
            sensors.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        // Timers are reset so stale timestamps from an earlier session cannot trigger black at
        // once.
        listening = true; covered = false;
        coveredSince = flatSince = uprightSince = 0;
        if (cpuLock == null) {
            cpuLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "randonnee:poche");
            // Not reference counted: one release frees it whatever the number of acquires. Each
            // acquire re-arms the timeout of 6*60*60*1000 = 21,600,000 ms.
            cpuLock.setReferenceCounted(false);
        }
        cpuLock.acquire(6 * 60 * 60 * 1000L); // 6 h max
    }
    private void stopListening() {
        // One call removes both the accelerometer and the proximity listener.
        if (listening) sensors.unregisterListener(this);
        listening = false;
        if (cpuLock != null && cpuLock.isHeld()) cpuLock.release();
        wake();
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}

    @Override
    public void onSensorChanged(SensorEvent e) {
        long now = SystemClock.elapsedRealtime();
        if (e.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // Near means a reading below the sensor's maximum range, capped at 5. With a maximum
            // of 5, only a reading under 5 counts; with 8, readings under 5 count.
            boolean near = e.values[0] < Math.min(e.sensor.getMaximumRange(), 5.0f);
            covered = near;
            coveredSince = near ? now : 0;
            return;
        }
        // Secousse : deux coups forts (> 19 m/s², ≈ 2 g) coup sur coup → réveil.
        float ax = e.values[0], ay = e.values[1], az = e.values[2];
        // Acceleration magnitude, about 9.8 at rest.
        double g = Math.sqrt(ax * ax + ay * ay + az * az);
        // 250 ms debounce so the samples of one jolt do not count as two hits.
        if (g > 19 && now - lastShake > 250) {
            // A second hit within 1200 ms of the first wakes the screen. Resetting firstShake
            // makes a third hit start a new pair.
            if (now - firstShake < SHAKE_WINDOW_MS && firstShake != 0) {
                firstShake = 0;
                if (black) wake();
            } else {
                firstShake = now;
            }
            lastShake = now;
        }
        // Orientation lue seulement près de 1 g (téléphone peu agité).
        if (g < 7 || g > 13) return;
        // Téléphone tenu debout (portrait, à la verticale).
        boolean upright = Math.abs(ay) > 7.5 && Math.abs(az) < 5.0f;
        // Vertical portrait gives, e.g., ay≈9.8 and az≈0.
        if (upright) { if (uprightSince == 0) uprightSince = now; } else uprightSince = 0;
        // Téléphone à plat (à l'horizontale, écran vers le haut).
        boolean flat = az > 6.5;
        if (flat) { if (flatSince == 0) flatSince = now; } else flatSince = 0;

        // Dans la poche : capteur couvert assez longtemps.
        boolean inPocket = covered && (now - coveredSince > COVERED_AFTER_MS);
        // && binds tighter than ||: covered long enough, or upright for over 3000 ms.
        if (!black && (inPocket || upright && now - uprightSince > POCKET_AFTER_MS)) {
            goBlack();
        } else if (black) {
            // Réveil quand on le ressort (à plat, plus couvert).
            if (!covered && flat && now - flatSince > FLAT_AFTER_MS) wake();
        }
    }

    private void goBlack() {
        black = true;
        if (listener != null) listener.onPocket(true);
        // Built once and reused for every blackout.
        if (overlay == null) {
            FrameLayout f = new FrameLayout(activity);
            f.setBackgroundColor(Color.BLACK);
            // Clickable and focusable so that touches do not reach the WebView underneath.
            f.setClickable(true); f.setFocusable(true);
            TextView t = new TextView(activity);
            t.setText("Mode poche\nTiens le téléphone à plat ou secoue-le deux fois");
            t.setTextColor(Color.rgb(70, 70, 70));
            t.setGravity(Gravity.CENTER);
            f.addView(t, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
            overlay = f;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Attached only if it is not already attached. bringToFront keeps it above views added
        // later, such as a fullscreen video.
        if (overlay.getParent() == null)
            decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.bringToFront();
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = 0.0f; // pleine noirceur
        activity.getWindow().setAttributes(lp);
        // Dropping keep-screen-on lets the system switch the screen off.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void wake() {
        // A no-op unless black, so stopListening can always call it.
        if (!black) return;
        black = false;
        if (listener != null) listener.onPocket(false);
        // Restarts the upright timer, so a phone still held upright needs another 3000 ms before
        // going black again.
        uprightSince = 0;
        if (overlay != null && overlay.getParent() != null)
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.getWindow().setAttributes(lp);
        // Éclaire l'écran s'il s'était éteint (réveil par secousse).
        if (!power.isInteractive()) {
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wl = power.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "randonnee:reveil");
            // Lit for at most 3000 ms; ON_AFTER_RELEASE delays the screen timeout after release.
            wl.acquire(3000);
        }
    }
}
