package fr.garretix.rando;

import com.getcapacitor.BridgeActivity;

/**
 * Point de branchement Android de cette appli (saveur capacitor).
 */
final class Saveur {
    /**
     * Static helpers only; never instantiated.
     */
    private Saveur() {}

    /** Enregistre les plugins propres à la saveur. */
    static void plugins(BridgeActivity activity) {
        // Plugin de mise à jour.
        activity.registerPlugin(UpdaterPlugin.class);
    }

    /** Démarrages propres à la saveur. */
    static void demarrer(BridgeActivity activity) {
        // The "capacitor" label is passed to Updater along with the activity.
        Updater.init(activity, "capacitor");
        // Propose la mise à jour s'il y en a une (sans rien dire sinon).
        Updater.checkNow(activity, "capacitor", false);
    }
}
