/*
 * Bridges two Capacitor calls to the phone settings: open passes the requested panel name to
 * BatterySettings.open, falling back to the airplane-mode screen, and airplane reports whether
 * airplane mode is on.
 */
package fr.garretix.rando;

import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Plugin Capacitor « BatterySettings » — ouverture des réglages téléphone. */
@CapacitorPlugin(name = "BatterySettings")
public class BatterySettingsPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        BatterySettings.open(getActivity(), call.getString("what", "avion"));
        call.resolve();
    }

    /** État du mode avion. */
    @PluginMethod
    public void airplane(PluginCall call) {
        // A missing value reads as 0, so on is true only when the stored flag equals 1.
        boolean on = Settings.Global.getInt(
                getContext().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        JSObject out = new JSObject();
        out.put("on", on);
        call.resolve(out);
    }
}
