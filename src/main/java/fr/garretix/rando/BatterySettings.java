package fr.garretix.rando;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/**
 * Ouverture des panneaux de réglages du téléphone.
 *
 * On utilise les panneaux in-app quand ils existent (API 29+), et les écrans
 * Settings classiques sinon.
 */
public final class BatterySettings {

    private BatterySettings() {
    }

    /**
     * what must not be null: a switch on a null String throws NullPointerException.
     */
    public static void open(Activity activity, String what) {
        // Le réglage du double appui n'a pas d'action publique : on tente des
        // activités connues avant de se rabattre sur les écrans classiques.
        if ("doubletap".equals(what)) {
            openDoubleTap(activity);
            return;
        }

        String action;
        switch (what) {
            case "wifi":
                // From API 29 a panel opens over the app; earlier, the full settings screen opens.
                action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? Settings.Panel.ACTION_WIFI
                        : Settings.ACTION_WIFI_SETTINGS;
                break;
            case "bluetooth":
                action = Settings.ACTION_BLUETOOTH_SETTINGS;
                break;
            case "donnees":
                action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? Settings.Panel.ACTION_INTERNET_CONNECTIVITY
                        : Settings.ACTION_DATA_ROAMING_SETTINGS;
                break;
            case "avion":
            // Any unrecognised value opens the airplane mode settings.
            default:
                action = Settings.ACTION_AIRPLANE_MODE_SETTINGS;
                break;
        }
        try {
            activity.startActivity(new Intent(action));
        } catch (Exception e) {
            // Repli transverse : écran « Sans fil et réseaux » qui contient tout.
            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Réglage du double appui. Pas d'action Settings publique : les activités
     * candidates sont tentées dans l'ordre ; si aucune ne résout, on ouvre les
     * réglages d'affichage, puis les réglages généraux.
     */
    private static void openDoubleTap(Activity activity) {
        // Order matters: the two gesture screens are tried first. The display settings and the
        // general settings resolve on any device.
        Intent[] candidats = {
            new Intent().setClassName(
                    "com.android.settings",
                    "com.android.settings.Settings$MotionAndGestureSettingsActivity"),
            new Intent().setClassName(
                    "com.android.settings",
                    "com.android.settings.Settings$GestureSettingsActivity"),
            // Repli : l'utilisateur navigue lui-même jusqu'aux gestes.
            new Intent(Settings.ACTION_DISPLAY_SETTINGS),
            new Intent(Settings.ACTION_SETTINGS),
        };
        for (Intent intent : candidats) {
            try {
                // An activity that does not resolve throws, so the next candidate is tried. If all
                // fail, nothing opens and no error is reported.
                activity.startActivity(intent);
                return;
            } catch (Exception ignore) {
                // Activité absente sur ce modèle : candidat suivant.
            }
        }
    }
}
