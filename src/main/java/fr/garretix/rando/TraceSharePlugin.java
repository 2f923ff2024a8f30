/*
 * Bridges JS calls to TraceShare as save, remove, share and folder. Each takes "name" (default
 * "trace"), and save and share also take "line", a flat number array.
 */
package fr.garretix.rando;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

@CapacitorPlugin(name = "TraceShare")
public class TraceSharePlugin extends Plugin {

    /**
     * A missing array gives an empty line, so the GPX has no points. A non-numeric element makes
     * getDouble throw, and the caller turns that into a rejection.
     */
    private static double[] numbers(JSArray a) throws JSONException {
        if (a == null) return new double[0];
        double[] out = new double[a.length()];
        for (int i = 0; i < out.length; i++) out[i] = a.getDouble(i);
        return out;
    }

    @PluginMethod
    public void save(PluginCall call) {
        try {
            String path = TraceShare.save(getContext(),
                    call.getString("name", "trace"), numbers(call.getArray("line")),
                    Boolean.TRUE.equals(call.getBoolean("replace", true)));
            JSObject ret = new JSObject();
            ret.put("path", path);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        TraceShare.remove(getContext(), call.getString("name", "trace"));
        // Always resolves, since TraceShare.remove swallows its own errors.
        call.resolve();
    }

    @PluginMethod
    public void share(PluginCall call) {
        try {
            TraceShare.share(getActivity(), call.getString("name", "trace"),
                    numbers(call.getArray("line")));
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void folder(PluginCall call) {
        JSObject ret = new JSObject();
        // Returns the fixed display path without touching storage; on API 28 and below save
        // returns a different, absolute path.
        ret.put("folder", TraceShare.SHOWN_FOLDER);
        call.resolve(ret);
    }
}
