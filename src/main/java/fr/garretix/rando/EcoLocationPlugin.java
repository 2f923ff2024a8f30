/*
 * Runs a foreground location-recording service on behalf of the page. start first obtains location
 * permission, then empties the service buffer and launches LocationService in the foreground with
 * settings read from the call. While loaded, the plugin is registered as LocationService.listener,
 * so batches of fixes arrive as "fixes" events, and drainBuffer pulls whatever the buffer still
 * holds. update applies new settings to the running instance, and stop ends the service.
 */
package fr.garretix.rando;

import android.Manifest;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;

@CapacitorPlugin(
    name = "EcoLocation",
    permissions = {
        @Permission(alias = "location", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        }),
        @Permission(alias = "notifications", strings = {
            Manifest.permission.POST_NOTIFICATIONS
        })
    }
)
public class EcoLocationPlugin extends Plugin {

    @Override
    public void load() {
        // Les lots de positions du service passent au JS par l'event « fixes »
        LocationService.listener = this::deliver;
    }

    @Override
    protected void handleOnDestroy() {
        // Clearing the listener on destroy means the service no longer holds this plugin; batches
        // produced after this point are not delivered as events.
        LocationService.listener = null;
    }

    // Each batch is wrapped as {fixes: [...]} and sent unchanged.
    void deliver(JSONArray lots) {
        JSObject data = new JSObject();
        data.put("fixes", lots);
        notifyListeners("fixes", data);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Only the "location" alias is checked here; afterPermission resumes the held call once
        // the user answers.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "afterPermission");
            return;
        }
        doStart(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            doStart(call);
        } else {
            call.reject("Autorisation de localisation refusée");
        }
    }

    private void doStart(PluginCall call) {
        // Repart d'un tampon vide avant de démarrer le service
        LocationService.clearBuffer(getContext());
        Intent intent = new Intent(getContext(), LocationService.class);
        intent.putExtra("settings", LocationService.Settings.from(call).toBundle());
        intent.putExtra("title", call.getString("title", "Enregistrement"));
        intent.putExtra("text", call.getString("text", ""));
        // The call resolves as soon as the foreground start has been requested, with the parsed
        // settings travelling as a Bundle extra.
        ContextCompat.startForegroundService(getContext(), intent);
        call.resolve();
    }

    @PluginMethod
    public void update(PluginCall call) {
        // update acts only on a live service instance. With no instance set it rejects rather than
        // starting the service.
        LocationService service = LocationService.instance;
        if (service == null) {
            call.reject("Service GPS arrêté");
            return;
        }
        service.apply(LocationService.Settings.from(call));
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getContext().stopService(new Intent(getContext(), LocationService.class));
        call.resolve();
    }

    @PluginMethod
    public void drainBuffer(PluginCall call) {
        // Points en attente dans le tampon du service
        JSObject data = new JSObject();
        try {
            // Any exception while draining or converting the buffer yields an empty array, so the
            // call always resolves.
            data.put("fixes", JSArray.from(LocationService.drainBuffer(getContext()).toArray()));
        } catch (Exception ignored) {
            data.put("fixes", new JSArray());
        }
        call.resolve(data);
    }
}
