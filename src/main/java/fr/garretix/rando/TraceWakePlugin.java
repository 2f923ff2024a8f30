/*
 * Exposes start and stop to the web layer through Capacitor. start reads the flat coordinate
 * arrays "line" and "junctions" and the "wake" and "vibrate" flags, then hands them to TraceWake
 * on the UI thread; stop ends the tracking there too.
 */
package fr.garretix.rando;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

@CapacitorPlugin(name = "TraceWake")
public class TraceWakePlugin extends Plugin {
  /**
   * Absent array gives an empty one; a non-numeric entry makes getDouble throw, which start turns
   * into a rejected call.
   */
  private static double[] numbers(JSArray arr) throws JSONException {
    if (arr == null) return new double[0];
    double[] out = new double[arr.length()];
    for (int i = 0; i < out.length; i++) out[i] = arr.getDouble(i);
    return out;
  }

  // La trace et les changements de direction sont FOURNIS au service natif,
  // qui suit aussi écran éteint.
  @PluginMethod public void start(PluginCall call) {
    try {
      double[] line = numbers(call.getArray("line"));
      double[] junctions = numbers(call.getArray("junctions"));
      // Flags default to true when absent; equals also maps a null to false.
      boolean wake = Boolean.TRUE.equals(call.getBoolean("wake", true));
      boolean vibrate = Boolean.TRUE.equals(call.getBoolean("vibrate", true));
      // TraceWake.start touches the activity window, so it runs on the UI thread; the call
      // resolves once it returns.
      getActivity().runOnUiThread(() -> {
        TraceWake.start(getActivity(), line, junctions, wake, vibrate);
        call.resolve();
      });
    } catch (Exception e) { call.reject(e.getMessage()); }
  }

  @PluginMethod public void stop(PluginCall call) {
    getActivity().runOnUiThread(() -> { TraceWake.stop(getActivity()); call.resolve(); });
  }
}
