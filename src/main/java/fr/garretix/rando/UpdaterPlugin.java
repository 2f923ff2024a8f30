package fr.garretix.rando;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Pont JS ↔ Java pour le module de mise à jour ({@link Updater}), exposé sous
 * {@code Capacitor.Plugins.Updater}.
 */
@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {

    /** { current, build? } — version locale et, si réseau, version en ligne. */
    @PluginMethod
    public void check(PluginCall call) {
        // Runs on a worker thread so the fetch never blocks the bridge; the call is resolved from
        // this thread.
        new Thread(() -> {
            // A null release means nothing was fetched, so only "current" is returned and "build"
            // is left out.
            Updater.Release r = Updater.fetch("capacitor");
            JSObject out = new JSObject();
            out.put("current", Updater.versionCode(getContext()));
            if (r != null) out.put("build", r.build);
            call.resolve(out);
        }).start();
    }

    /** Récupère la dernière version en ligne et lance son téléchargement. */
    @PluginMethod
    public void install(PluginCall call) {
        new Thread(() -> {
            Updater.Release r = Updater.fetch("capacitor");
            if (r == null) { call.reject("pas de réseau"); return; }
            // The download is started on the UI thread, and the call resolves as soon as it is
            // queued, not when it finishes.
            getActivity().runOnUiThread(() -> Updater.download(getActivity(), r));
            call.resolve();
        }).start();
    }
}
