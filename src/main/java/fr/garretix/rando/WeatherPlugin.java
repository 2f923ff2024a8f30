package fr.garretix.rando;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Weather")
public class WeatherPlugin extends Plugin {
  @PluginMethod
  public void open(PluginCall call) {
    // The value may be boxed and null; comparing with TRUE treats null or absent as false.
    boolean mountain = Boolean.TRUE.equals(call.getBoolean("mountain", false));
    // Ouvre l'app Météo-France, repli sur le site web sinon
    // Rejected only when both the app and the website failed to open.
    if (Weather.open(getActivity(), mountain)) call.resolve();
    else call.reject("Impossible d'ouvrir Météo-France");
  }
}
