/*
 * Checks app startup: the activity reaches RESUMED, each listed plugin is registered on the
 * bridge, the web view's chrome client is a PleinEcranVideo, and a single unique job named
 * "verif-maj" is queued in WorkManager. A plain launch does not turn the screen on and PocketMode
 * starts off. A launch intent carrying an "appel" extra makes the activity show over the lock
 * screen and turn the screen on.
 */
package fr.garretix.rando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import hote.Telephone;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Job 0 : le démarrage de l'appli.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void demarreAvecSonPontSesPluginsEtSesTachesDeFond() throws Exception {
    Telephone tel = new Telephone(null);
    assertEquals(Lifecycle.State.RESUMED, tel.activite.getLifecycle().getCurrentState());
    for (String p : new String[] {"EcoLocation", "BenchLog", "BatterySettings", "PocketMode", "Photo",
        "Weather", "StorageUsage", "TraceFile", "PhotosRecues", "TraceWake", "TraceShare", "Buddies",
        "Updater"}) {
      assertNotNull(p, tel.pont().getPlugin(p));
    }
    assertTrue(shadowOf(tel.pont().getWebView()).getWebChromeClient() instanceof PleinEcranVideo);
    List<WorkInfo> maj = WorkManager.getInstance(tel.appli).getWorkInfosForUniqueWork("verif-maj").get();
    assertEquals(1, maj.size());
    // A plain launch does not ask to turn the screen on.
    assertFalse(shadowOf(tel.activite).getTurnScreenOn());

    String id = tel.appeler("PocketMode", "get", null);
    // PocketMode reports off on a fresh start.
    assertFalse(tel.donnees(id).getBoolean("on"));
  }

  @Test
  public void ouverteParUnAppelPasseSurLEcranVerrouille() {
    // The extra holds an empty JSON object; in this test its presence alone switches the
    // lock-screen flags.
    Telephone tel = new Telephone(new Intent(Intent.ACTION_MAIN).putExtra("appel", "{}"));
    assertTrue(shadowOf(tel.activite).getShowWhenLocked());
    assertTrue(shadowOf(tel.activite).getTurnScreenOn());
  }
}
