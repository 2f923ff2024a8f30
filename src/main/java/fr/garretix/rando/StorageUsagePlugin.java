/*
 * Exposes StorageUsage.measure to the web layer as the Capacitor method "measure". It resolves
 * with the JSON report or rejects with the exception's message.
 */
package fr.garretix.rando;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "StorageUsage")
public class StorageUsagePlugin extends Plugin {

    @PluginMethod
    public void measure(PluginCall call) {
        // Parcours hors du fil principal.
        new Thread(() -> {
            try {
                call.resolve(JSObject.fromJSONObject(StorageUsage.measure(getContext())));
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null" rather than failing.
                call.reject(String.valueOf(e.getMessage()));
            }
        }).start();
    }
}
