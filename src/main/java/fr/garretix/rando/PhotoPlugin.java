/*
 * Capacitor plugin "Photo" whose open method asks PhotoCapture to launch a camera activity,
 * rejecting the call when no intent could start.
 */
package fr.garretix.rando;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Ouverture de l'appareil photo.
@CapacitorPlugin(name = "Photo")
public class PhotoPlugin extends Plugin {
  @PluginMethod
  public void open(PluginCall call) {
    if (PhotoCapture.open(getActivity())) call.resolve();
    else call.reject("Pas d'appareil photo disponible");
  }
}
