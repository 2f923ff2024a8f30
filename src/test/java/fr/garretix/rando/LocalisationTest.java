/*
 * Checks GPS recording, trace following and pinned position sharing by feeding fake positions
 * through Telephone.position and reading what the plugins report. Recording runs in
 * LocationService, which hands each position to the "fixes" listener and also keeps it in a
 * gps-buffer.jsonl file that drainBuffer empties. TraceWake compares positions with a line and its
 * junctions: it holds a wake lock near a junction and vibrates once per exit from the line.
 * EpingleService serves positions until a deadline. Telephone.attendre lets time pass so intervals
 * and deadlines can elapse between positions.
 */
package fr.garretix.rando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.os.Vibrator;

import com.getcapacitor.PluginCall;
import com.google.android.gms.location.Priority;

import hote.Telephone;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

// Jobs 1 (enregistrement), 11 (suivi de trace) et 17 (position épinglée), avec les positions
// du GPS versées par la course.
@RunWith(RobolectricTestRunner.class)
public class LocalisationTest {
  /**
   * accorder is static, so a refusal set in one test is undone here before the next one.
   */
  @After public void accorder() { Telephone.accorder = true; }

  @Test
  public void enregistreLesPositionsEnDirectEtDansLeTampon() throws Exception {
    Telephone tel = new Telephone(null);
    String ecoute = tel.appeler("EcoLocation", "addListener", new JSONObject().put("eventName", "fixes"));
    // intervalMs 1000 and minDistanceM 0 override the defaults of 5000 ms and 10 m checked in
    // reglagesParDefautEtLusDeLaPage.
    tel.donnees(tel.appeler("EcoLocation", "start", new JSONObject().put("intervalMs", 1000).put("minDistanceM", 0)));
    LocationService service = tel.service(LocationService.class);
    assertNotNull(service);
    // Latitude 45.83, longitude 6.86, accuracy 4 m; the listener data is read right after without
    // avancer.
    tel.position(45.83, 6.86, 4f);
    JSONObject fix = tel.donnees(ecoute).getJSONArray("fixes").getJSONObject(0);
    assertEquals(45.83, fix.getDouble("lat"), 1e-9);
    assertEquals(4.0, fix.getDouble("accuracy"), 1e-9);
    assertTrue(new File(tel.appli.getFilesDir(), "gps-buffer.jsonl").exists());

    // update with a new interval leaves the buffer holding the position received before.
    tel.donnees(tel.appeler("EcoLocation", "update", new JSONObject().put("intervalMs", 3000)));
    JSONArray tampon = tel.donnees(tel.appeler("EcoLocation", "drainBuffer", null)).getJSONArray("fixes");
    assertEquals(1, tampon.length());
    // drainBuffer empties the buffer: a second call straight after returns no positions.
    assertEquals(0, tel.donnees(tel.appeler("EcoLocation", "drainBuffer", null)).getJSONArray("fixes").length());

    tel.donnees(tel.appeler("EcoLocation", "stop", null));
    assertNull(tel.service(LocationService.class));
    // Once stopped, update is rejected with this message rather than restarting the service.
    JSONObject refus = tel.reponse(tel.appeler("EcoLocation", "update", null));
    assertEquals("Service GPS arrêté", refus.getJSONObject("error").getString("message"));
  }

  @Test
  public void sansAutorisationLEnregistrementEstRefuse() throws Exception {
    Telephone.accorder = false;
    Telephone tel = new Telephone(null);
    // Without location permission, start is rejected and no service is started.
    JSONObject r = tel.reponse(tel.appeler("EcoLocation", "start", null));
    assertEquals("Autorisation de localisation refusée", r.getJSONObject("error").getString("message"));
    assertNull(tel.service(LocationService.class));
  }

  @Test
  public void reglagesParDefautEtLusDeLaPage() throws Exception {
    // With empty options, Settings.from gives high accuracy, a 5000 ms interval, a minimum
    // interval of half that (2500 ms), a 10 m minimum distance and no delivery delay.
    LocationService.Settings s = LocationService.Settings.from(appel(new JSONObject()));
    assertEquals(Priority.PRIORITY_HIGH_ACCURACY, s.priority);
    assertEquals(5000, s.intervalMs);
    assertEquals(2500, s.minIntervalMs);
    assertEquals(10f, s.minDistanceM, 0);
    assertEquals(0, s.maxDelayMs);
    s = LocationService.Settings.from(appel(new JSONObject().put("priority", "low").put("intervalMs", 8000)));
    assertEquals(Priority.PRIORITY_LOW_POWER, s.priority);
    // minIntervalMs follows intervalMs when not given: 8000 / 2 = 4000.
    assertEquals(4000, s.minIntervalMs);
    // The settings survive a round trip through a Bundle and still produce a request with the 8000
    // ms interval.
    LocationService.Settings relu = LocationService.Settings.fromBundle(s.toBundle());
    assertEquals(8000, relu.toRequest().getIntervalMillis());
  }

  private static PluginCall appel(JSONObject options) throws Exception {
    // Builds a PluginCall with a null message handler and call id "1", used only to read the
    // option values through Settings.from.
    return new PluginCall(null, "EcoLocation", "1", "start", com.getcapacitor.JSObject.fromJSONObject(options));
  }

  @Test
  public void suiviRallumeAuCarrefourEtVibreUneFoisParSortie() throws Exception {
    Telephone tel = new Telephone(null);
    // Trace ouest → est sur 45.83°, un carrefour marqué à 6.865.
    tel.donnees(tel.appeler("TraceWake", "start", new JSONObject()
        .put("line", new JSONArray("[6.86,45.83,6.87,45.83]")).put("junctions", new JSONArray("[6.865,45.83]"))));
    assertTrue(TraceWake.isRunning());
    // A thousandth of a degree of longitude at 45.83° is about 111,320 m × cos 45.83° ≈ 77.6 m, so
    // 0.005° is about 390 m and 0.0005° about 39 m; a thousandth of a degree of latitude is about
    // 111 m.
    tel.position(45.83, 6.86, 5f);                       // à 390 m du carrefour : rien
    assertNull(ShadowPowerManager.getLatestWakeLock());
    tel.attendre(Duration.ofSeconds(3));
    tel.position(45.83, 6.8645, 5f);                     // à 39 m : l'écran se rallume
    // The latest wake lock is the one taken near the junction, and it is still held after the
    // position is handled.
    PowerManager.WakeLock carrefour = ShadowPowerManager.getLatestWakeLock();
    assertTrue(carrefour.isHeld());
    Vibrator vibreur = (Vibrator) tel.appli.getSystemService(Context.VIBRATOR_SERVICE);
    // The junction wake-up already turned the screen on, so no vibration pattern has been set.
    assertNull(shadowOf(vibreur).getPattern());          // écran déjà allumé : pas de vibration

    tel.attendre(Duration.ofSeconds(3));
    tel.position(45.8310, 6.866, 5f);                    // 111 m hors de la trace : alerte
    long[] alerte = shadowOf(vibreur).getPattern();
    // The off-trace alert is a vibration pattern of four entries.
    assertEquals(4, alerte.length);
    tel.attendre(Duration.ofSeconds(3));
    tel.position(45.8312, 6.867, 5f);                    // toujours dehors : pas de nouvelle alerte
    // The same array reference shows the vibrator was not called again while the walker stays off
    // the line.
    assertTrue(alerte == shadowOf(vibreur).getPattern());
    tel.attendre(Duration.ofSeconds(3));
    // Coming back onto the line at 45.83 rearms the alert, so the next exit vibrates again.
    tel.position(45.83, 6.868, 5f);                      // revenu sur la trace
    tel.attendre(Duration.ofSeconds(3));
    tel.position(45.8312, 6.869, 5f);                    // nouvelle sortie : nouvelle alerte
    assertFalse(alerte == shadowOf(vibreur).getPattern());

    tel.donnees(tel.appeler("TraceWake", "stop", null));
    // stop clears the running flag and the service.
    assertFalse(TraceWake.isRunning());
    assertNull(tel.service(TraceWake.class));
  }

  @Test
  public void lEpingleDonneLesPositionsJusquALEcheance() throws Exception {
    Telephone tel = new Telephone(null);
    String ecoute = tel.appeler("Buddies", "addListener", new JSONObject().put("eventName", "position"));
    tel.donnees(tel.appeler("Buddies", "epingler",
        new JSONObject().put("jusqu", System.currentTimeMillis() + 3_600_000)));
    assertNotNull(tel.service(EpingleService.class));
    tel.position(45.9, 6.9, 5f);
    assertEquals(45.9, tel.donnees(ecoute).getDouble("lat"), 1e-9);
    // derniere returns the last position once: a second call straight after has no position.
    assertEquals(6.9, tel.donnees(tel.appeler("Buddies", "derniere", null))
        .getJSONObject("position").getDouble("lon"), 1e-9);
    assertFalse(tel.donnees(tel.appeler("Buddies", "derniere", null)).has("position"));

    // At 59 minutes the one-hour deadline has not passed and the service runs; two minutes later,
    // at 61 minutes, it has stopped.
    tel.attendre(Duration.ofMinutes(59));
    assertNotNull(tel.service(EpingleService.class));
    tel.attendre(Duration.ofMinutes(2));
    assertNull(tel.service(EpingleService.class));
  }

  @Test
  public void releverArreteLEpingle() throws Exception {
    Telephone tel = new Telephone(null);
    // A one-minute pin, ended early by relever.
    tel.appeler("Buddies", "epingler", new JSONObject().put("jusqu", System.currentTimeMillis() + 60_000));
    tel.donnees(tel.appeler("Buddies", "relever", null));
    assertNull(tel.service(EpingleService.class));
    // Une échéance passée : le service s'arrête aussitôt.
    tel.appeler("Buddies", "epingler", new JSONObject().put("jusqu", 1));
    assertNull(tel.service(EpingleService.class));
  }
}
