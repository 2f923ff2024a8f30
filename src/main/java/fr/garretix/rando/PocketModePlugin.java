package fr.garretix.rando;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Pont Capacitor vers le mode poche : lit et règle son activation, et
 * notifie la page des passages au noir et des réveils.
 */
@CapacitorPlugin(name = "PocketMode")
public class PocketModePlugin extends Plugin {

    @PluginMethod
    public void get(PluginCall call) {
        JSObject r = new JSObject();
        r.put("on", PocketMode.isEnabled(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void set(PluginCall call) {
        // getBoolean can return null; equals turns null into false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // setEnabled touches the window and views, so it runs on the UI thread. The call resolves
        // with the requested value before that has run.
        getActivity().runOnUiThread(() -> PocketMode.setEnabled(getActivity(), on));
        JSObject r = new JSObject(); r.put("on", on);
        call.resolve(r);
    }

    @Override
    public void load() {
        // Each load replaces the single static listener.
        PocketMode.setListener(noir -> {
            JSObject o = new JSObject();
            o.put("black", noir);
            notifyListeners("pocket", o);
        });
    }
}
