/*
 * Checks pocket mode and full-screen video on a Robolectric phone. Pocket mode is switched on
 * through the page's PocketMode calls. Accelerometer and proximity readings are then fed in with
 * measured gaps of fake time, and the screen counts as black when the window brightness is exactly
 * 0. A listener's callback id keeps working after the call, because donnees returns the newest
 * page message carrying that id, so each read shows the latest pocket event. The video test drives
 * the WebView's chrome client directly and leaves full screen with the back dispatcher.
 */
package fr.garretix.rando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import hote.Telephone;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Jobs 4 (mode poche) et 25 (vidéo plein écran).
@RunWith(RobolectricTestRunner.class)
public class PocheEtVideoTest {

  /**
   * Reads the setting back with get so that each test starts from a confirmed on state; donnees
   * throws AssertionError if either call gets no reply or is rejected.
   */
  private static Telephone pocheActive() throws Exception {
    Telephone tel = new Telephone(null);
    tel.donnees(tel.appeler("PocketMode", "set", new JSONObject().put("on", true)));
    assertTrue(tel.donnees(tel.appeler("PocketMode", "get", null)).getBoolean("on"));
    return tel;
  }

  /**
   * Exact compare with 0f: any other override, including the unset value -1, counts as lit.
   */
  private static boolean noir(Telephone tel) {
    return tel.activite.getWindow().getAttributes().screenBrightness == 0f;
  }

  @Test
  public void debout3SecondesPuisAPlat() throws Exception {
    Telephone tel = pocheActive();
    String ecoute = tel.appeler("PocketMode", "addListener", new JSONObject().put("eventName", "pocket"));
    // Upright means gravity on the y axis. Readings at 0 ms and 2900 ms leave the screen lit, and
    // one at 3100 ms blackens it, so the upright hold must be between 2.9 and 3.1 s.
    tel.capteur(Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0);
    tel.attendre(Duration.ofMillis(2900));
    tel.capteur(Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0);
    assertFalse(noir(tel));
    tel.attendre(Duration.ofMillis(200));
    tel.capteur(Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0);
    assertTrue(noir(tel));
    assertTrue(tel.donnees(ecoute).getBoolean("black"));
    ViewGroup decor = (ViewGroup) tel.activite.getWindow().getDecorView();
    // Taken while black: the topmost child of the decor view is the overlay, and its null parent
    // at the end shows it was removed, not merely hidden.
    View voile = decor.getChildAt(decor.getChildCount() - 1);

    // Flat means gravity on z. The screen is still black 400 ms later and lit by 600 ms, which
    // pins the flat hold between those two times.
    tel.capteur(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
    tel.attendre(Duration.ofMillis(400));
    tel.capteur(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
    assertTrue(noir(tel));
    tel.attendre(Duration.ofMillis(200));
    tel.capteur(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
    assertFalse(noir(tel));
    assertFalse(tel.donnees(ecoute).getBoolean("black"));
    assertNull(voile.getParent());
  }

  @Test
  public void couvertDansLaPochePuisSecoueDeuxFois() throws Exception {
    Telephone tel = pocheActive();
    // 0 cm reads as covered, since the proximity sensor's range is 5 cm. Covered for 2.1 s, a flat
    // reading is enough to go black, without the 3 s upright hold.
    tel.capteur(Sensor.TYPE_PROXIMITY, 0f);
    tel.attendre(Duration.ofMillis(2100));
    tel.capteur(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);   // à plat mais couvert : noir
    assertTrue(noir(tel));
    tel.capteur(Sensor.TYPE_PROXIMITY, 5f);
    // Each reading is about 21.2 m/s² (√(20²+5²+5²)), far above gravity, so it counts as a shake.
    tel.capteur(Sensor.TYPE_ACCELEROMETER, 20, 5, 5);
    tel.attendre(Duration.ofMillis(100));
    tel.capteur(Sensor.TYPE_ACCELEROMETER, 20, 5, 5);      // même secousse (< 250 ms)
    assertTrue(noir(tel));
    tel.attendre(Duration.ofMillis(400));
    tel.capteur(Sensor.TYPE_ACCELEROMETER, 20, 5, 5);      // second coup
    assertFalse(noir(tel));
  }

  @Test
  public void desactiveLeModePocheNeRegardePlusLesCapteurs() throws Exception {
    Telephone tel = pocheActive();
    // Then 4 s upright, longer than the 3 s hold, must leave the screen lit.
    tel.donnees(tel.appeler("PocketMode", "set", new JSONObject().put("on", false)));
    tel.capteur(Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0);
    tel.attendre(Duration.ofSeconds(4));
    tel.capteur(Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0);
    assertFalse(noir(tel));
    assertFalse(tel.donnees(tel.appeler("PocketMode", "get", null)).getBoolean("on"));
  }

  @Test
  public void videoPleinEcranFermeeParRetour() {
    Telephone tel = new Telephone(null);
    // The client the app installed, taken from the shadow of the bridge's WebView.
    WebChromeClient client = shadowOf(tel.pont().getWebView()).getWebChromeClient();
    View video = new View(tel.activite);
    // A one-slot array, so the lambda can set a flag that the test reads.
    boolean[] cachee = {false};
    client.onShowCustomView(video, () -> cachee[0] = true);
    assertSame(tel.activite.getWindow().getDecorView(), video.getParent());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, tel.activite.getRequestedOrientation());
    // A single back press must detach the view, call the hide callback and go back from sensor
    // orientation to unspecified.
    tel.activite.getOnBackPressedDispatcher().onBackPressed();
    assertNull(video.getParent());
    assertTrue(cachee[0]);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, tel.activite.getRequestedOrientation());
  }
}
