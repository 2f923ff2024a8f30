package fr.garretix.rando;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Ouvre Météo-France de préférence dans son application.
 *
 * On tente d'ouvrir l'application « Météo-France » (paquet fr.meteo) via un
 * intent ciblé sur ce paquet. Si elle n'est pas installée, l'intent échoue et
 * on se rabat sur le site web, pour que le bouton marche toujours.
 */
public final class Weather {

    static final String PKG = "fr.meteo";
    // Pages Météo-France (site web, utilisé en repli)
    static final String MOUNTAIN = "https://meteofrance.com/meteo-montagne";
    static final String HOME     = "https://meteofrance.com/";

    private Weather() {}

    /**
     * Any failure, such as no activity matching a package-bound intent, yields false so the caller
     * can fall back. The flag is added to the caller's intent itself.
     */
    private static boolean start(Activity a, Intent i) {
        try {
            a.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ouvre Météo-France en montagne (ou l'accueil météo), l'app d'abord,
     * le site web en repli.
     */
    public static boolean open(Activity a, boolean mountain) {
        String url = mountain ? MOUNTAIN : HOME;
        // The mountain intent needs the installed app to handle the URL; home only needs a
        // launcher entry in the package.
        Intent appIntent = mountain
            // Ouvre l'app sur la page montagne (si la version installée gère l'URL)
            ? new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(PKG)
            // Sinon, lance simplement l'app Météo-France (écran d'accueil)
            : new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(PKG);
        if (start(a, appIntent)) return true;                          // app ouverte
        // No package is set here, so any handler of the URL may open it; false only if none can.
        return start(a, new Intent(Intent.ACTION_VIEW, Uri.parse(url))); // repli site web (navigateur)
    }
}
