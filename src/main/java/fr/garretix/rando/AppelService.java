package fr.garretix.rando;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * Reçoit les appels et les messages par notification poussée (FCM) et
 * mémorise le jeton courant. Si l'appli est au premier plan, l'écouteur est
 * prévenu en direct au lieu d'afficher une notification système.
 */
public class AppelService extends FirebaseMessagingService {

    // Auditeur en direct : quand l'appli est ouverte, il reçoit l'appel,
    // la fin ou le message sans notification système.
    interface Ecouteur {
        /**
         * Receives the call as a JSON object whose keys are always present, with missing values as
         * empty strings.
         */
        void appel(JSONObject donnees);
        void fin(String appel);
        void message(String cle);
    }

    /**
     * Read from the messaging thread and set from the activity, hence volatile. Readers copy it to
     * a local first so it cannot turn null between the check and the call.
     */
    static volatile Ecouteur ecouteur;
    // true si l'activité est visible : l'appli traite alors le message FCM
    // elle-même plutôt que par une notification système.
    static volatile boolean premierPlan;

    /**
     * An existing channel keeps its original sound and vibration, so changing them below only
     * takes effect under a new id.
     */
    static final String CANAL = "appels";
    /**
     * notify() and cancel() share this id, so a new call replaces the previous call's
     * notification.
     */
    static final int NOTIF = 4242;
    // Sonnerie jouée quand l'appli est au premier plan ; coupée par
    // arreterSonnerie() ou au bout du délai.
    private static Ringtone sonnerie;
    /**
     * All Ringtone start and stop work is posted here, so it runs in order on one thread.
     */
    private static final Handler principal = new Handler(Looper.getMainLooper());
    // Durée de sonnerie et de validité d'un appel.
    private static final long TTL_SONNERIE_MS = 45_000L;

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> data = msg.getData();
        String type = data.get("type");

        // Fin d'appel : coupe la sonnerie, retire la notif et prévient l'écran.
        if ("fin".equals(type)) {
            arreter(this, data.get("appel"));
            return;
        }

        // Message de groupe : l'appli au premier plan le traite elle-même,
        // sinon on affiche une notification.
        if ("message".equals(type)) {
            Ecouteur messageEcoute = ecouteur;
            if (premierPlan && messageEcoute != null) {
                messageEcoute.message(data.get("cle"));
                return;
            }
            MessagesNotif.montrer(this, data);
            return;
        }
        // A missing or unknown type is ignored.
        if (!"appel".equals(type)) {
            return;
        }

        // Ignore un appel périmé (envoyé il y a plus de 45 s).
        try {
            // If envoye_le is missing or not a number, the exception is swallowed and the call is
            // still handled. It is compared with the local clock: sent at 1_000, received at
            // 46_500 gives 45_500 > 45_000, so the call is dropped.
            long envoyeLe = Long.parseLong(data.get("envoye_le"));
            if (System.currentTimeMillis() - envoyeLe > 45_000) {
                return;
            }
        } catch (Exception ignore) {
        }

        JSONObject appel = new JSONObject();
        try {
            // Fills in every key, with "" for absent ones, so listeners and optString() always see
            // the same shape.
            for (String c : new String[] { "appel", "de", "nom", "groupe", "sortie" }) {
                appel.put(c, data.containsKey(c) ? data.get(c) : "");
            }
        } catch (Exception ignore) {
        }

        // Appli au premier plan : pas de notif, on prévient l'écran et on sonne.
        Ecouteur e = ecouteur;
        if (premierPlan && e != null) {
            e.appel(appel);
            sonnerieAppli(this); // même son que la notif, sans repasser par les canaux système
            return;
        }
        sonner(this, appel);
    }

    // Sonnerie tant que l'appel n'est pas décroché/refusé/raccroché/expiré.
    // Rejouée en boucle (setLooping, API 28+) ; coupée à la fin du TTL par sécurité.
    // Sur le fil principal car un Ringtone se manipule depuis le looper.
    static void sonnerieAppli(Context c) {
        principal.post(() -> {
            // Only one ringtone at a time. A second call while ringing neither restarts it nor
            // reschedules the stop.
            if (sonnerie != null) return;
            try {
                sonnerie = RingtoneManager.getRingtone(
                        c.getApplicationContext(),
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                // Below API 28 the ringtone plays only once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) sonnerie.setLooping(true);
                sonnerie.play();
            } catch (Exception e) {
                // Leaving it null lets the next call try again.
                sonnerie = null;
            }
            // Scheduled even if playback failed; it stops only the ringtone started here, never a
            // later call's.
            Ringtone jouee = sonnerie;
            principal.postDelayed(() -> { if (sonnerie == jouee) arreterSonnerie(); },
                    TTL_SONNERIE_MS);
        });
    }

    // Coupe la sonnerie en cours, si active.
    static void arreterSonnerie() {
        // Posted rather than run directly, so a stop issued just after sonnerieAppli() still runs
        // after the start.
        principal.post(() -> {
            Ringtone r = sonnerie;
            if (r != null) { r.stop(); sonnerie = null; }
        });
    }

    static void sonner(Context c, JSONObject appel) {
        NotificationManager nm =
                (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only once, on its first use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel canal =
                    new NotificationChannel(CANAL, "Appels des buddies",
                            NotificationManager.IMPORTANCE_HIGH);
            canal.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build());
            canal.enableVibration(true);
            // Waits 0 ms, vibrates 800, pauses 600, vibrates 800, pauses 600.
            canal.setVibrationPattern(new long[] { 0, 800, 600, 800, 600 });
            nm.createNotificationChannel(canal);
        }

        // Écran plein ou tap sur la notif → on ouvre l'écran d'appel ;
        // « Répondre » ouvre pareil ; « Refuser » stoppe tout.
        String de = appel.optString("de");
        String nom = appel.optString("nom");
        // Request codes must stay distinct. Extras do not make PendingIntents different, so with
        // FLAG_UPDATE_CURRENT a shared code would overwrite "sonne" with "decrocher". Codes 1 and
        // 2 are activities, 3 is the broadcast.
        Notification notif =
                new NotificationCompat.Builder(c, CANAL)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(de + " t'appelle")
                        .setContentText(nom)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setOngoing(true)
                        .setAutoCancel(true)
                        // Auto-annulation au-delà du TTL : une notif dont le
                        // « fin » n'est pas reçu ne traîne pas dans la barre.
                        .setTimeoutAfter(TTL_SONNERIE_MS)
                        .setFullScreenIntent(
                                ouvrir(c, appel, "sonne", 1), true)
                        .setContentIntent(ouvrir(c, appel, "sonne", 1))
                        .addAction(0, "Refuser",
                                PendingIntent.getBroadcast(c, 3,
                                        new Intent(c, Refus.class),
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                                | PendingIntent.FLAG_IMMUTABLE))
                        .addAction(0, "Répondre", ouvrir(c, appel, "decrocher", 2))
                        .build();
        // Repeats the sound until the notification is cancelled or answered.
        notif.flags |= Notification.FLAG_INSISTENT; // sonne en boucle jusqu'à réponse
        // Sans permission de notification, l'affichage est simplement ignoré.
        try {
            nm.notify(NOTIF, notif);
        } catch (SecurityException ignore) {
        }
        // Mémorise l'appel affiché : arreter() ne retire la notif que si
        // elle porte cet appel.
        c.getSharedPreferences("epingle", MODE_PRIVATE).edit()
                .putString("appel", appel.toString()).apply();
    }

    // Intent vers MainActivity portant l'appel et l'action à dispatcher.
    private static PendingIntent ouvrir(Context c, JSONObject appel, String action, int rc) {
        // SINGLE_TOP hands the intent to an already visible MainActivity instead of stacking a new
        // one. FLAG_UPDATE_CURRENT puts the latest call into the extras.
        return PendingIntent.getActivity(c, rc,
                new Intent(c, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("appel", appel.toString())
                        .putExtra("appelAction", action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Appel fini : coupe la sonnerie, retire la notif si elle porte cet appel
    // et prévient l'écran ouvert.
    static void arreter(Context c, String appel) {
        // The ringtone is stopped whichever call ended.
        arreterSonnerie();
        NotificationManager nm =
                (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        SharedPreferences prefs = c.getSharedPreferences("epingle", MODE_PRIVATE);
        // Comparaison souple (sous-chaîne) : la poussée « fin » ne porte que
        // l'id de l'appel, l'appel mémorisé est l'objet sérialisé qui le contient.
        String sauve = prefs.getString("appel", null);
        // A null id (from Refuser) or no saved call removes the notification unconditionally.
        if (appel == null || sauve == null || sauve.contains(appel)) {
            nm.cancel(NOTIF);
            prefs.edit().remove("appel").apply();
        }
        Ecouteur e = ecouteur;
        // A refusal from the notification (null id) is not forwarded to the screen.
        if (e != null && appel != null) {
            e.fin(appel);
        }
    }

    /** Bouton « Refuser » de la notification : ferme tout, sans ouvrir l'appli. */
    public static class Refus extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Null means no particular call: always removes the notification.
            arreter(c, null);
        }
    }

    @Override
    public void onNewToken(String token) {
        // Overwritten on every token rotation; only the latest token is kept.
        getSharedPreferences("epingle", MODE_PRIVATE).edit()
                .putString("jetonPush", token).apply();
    }
}
