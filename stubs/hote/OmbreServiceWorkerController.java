// Stand-in (hôte Android) : Robolectric n'a pas de ServiceWorkerController, que le pont de
// Capacitor demande au chargement. Aucun service worker ne tourne ici.
package hote;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class OmbreServiceWorkerController {
  private static final ServiceWorkerController CONTROLEUR = new ServiceWorkerController() {
    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

    @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
  };

  @Implementation
  protected static ServiceWorkerController getInstance() { return CONTROLEUR; }
}
