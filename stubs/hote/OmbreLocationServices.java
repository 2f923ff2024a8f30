// Stand-in (hôte Android) : le fournisseur de positions « fusionnées » de Google Play services,
// une appli du téléphone qui n'est pas là. Le client rendu sert les demandes de positions avec
// le GPS du LocationManager d'Android (dans lequel une exécution verse ses positions), à
// l'intervalle et à la distance minimale de la demande, et remet chaque position au rappel en
// LocationResult sur la boucle donnée. Seuls les deux membres que l'appli appelle existent.
package hote;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class OmbreLocationServices {
  @Implementation
  protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    LocationManager gps = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    Map<LocationCallback, LocationListener> ecoutes = new HashMap<>();
    return (FusedLocationProviderClient) Proxy.newProxyInstance(
        FusedLocationProviderClient.class.getClassLoader(),
        new Class<?>[] {FusedLocationProviderClient.class}, (client, methode, args) -> {
          switch (methode.getName()) {
            case "requestLocationUpdates": {
              LocationRequest demande = (LocationRequest) args[0];
              LocationCallback rappel = (LocationCallback) args[1];
              LocationListener ecoute = l -> rappel.onLocationResult(LocationResult.create(List.of(l)));
              LocationListener avant = ecoutes.put(rappel, ecoute);
              if (avant != null) gps.removeUpdates(avant);
              gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, demande.getIntervalMillis(),
                  demande.getMinUpdateDistanceMeters(), ecoute, (Looper) args[2]);
              return Tasks.forResult(null);
            }
            case "removeLocationUpdates": {
              LocationListener ecoute = ecoutes.remove((LocationCallback) args[0]);
              if (ecoute != null) gps.removeUpdates(ecoute);
              return Tasks.forResult(null);
            }
            case "hashCode": return System.identityHashCode(client);
            case "equals": return client == args[0];
            default: throw new UnsupportedOperationException(methode.getName());
          }
        });
  }
}
