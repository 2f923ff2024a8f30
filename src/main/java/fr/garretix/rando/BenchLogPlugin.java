package fr.garretix.rando;

import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin Capacitor « BenchLog » — écrit les messages du banc de mesure dans
 * Logcat (tag ASSO_BENCH), rien d'autre.
 */
@CapacitorPlugin(name = "BenchLog")
public class BenchLogPlugin extends Plugin {

    @PluginMethod
    public void log(PluginCall call) {
        // A missing message logs an empty line. The call always resolves with no data.
        Log.i("ASSO_BENCH", call.getString("message", ""));
        call.resolve();
    }
}
