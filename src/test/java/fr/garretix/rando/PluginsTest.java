/*
 * Covers plugin calls that start another app or write files: logging, settings panels with
 * fallbacks, the camera, weather, storage measurement, GPX save and share, SMS, mail and text
 * sharing, and opening or saving files from the cache. By default started intents are not checked
 * against installed activities. installer turns that check on and registers a single answering
 * activity, which lets tests reach the fallback paths. Started intents are read back in order from
 * tel.ouvertes through ouverte.
 */
package fr.garretix.rando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import hote.Telephone;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Jobs 2, 3, 5, 6, 7, 12, 13, 19, 21, 22 et 23 : les appels de la page qui ouvrent une autre
// appli ou écrivent un fichier.
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

  /** Installe une appli qui répond à cette intention, et seules les applis installées répondent. */
  static void installer(Telephone tel, Intent i) {
    // Once checkActivities is on, starting an intent with no matching activity fails for the rest
    // of the test, which is what drives the plugins to their fallbacks.
    shadowOf(tel.appli).checkActivities(true);
    ResolveInfo r = new ResolveInfo();
    r.activityInfo = new ActivityInfo();
    // An intent without a package is answered by the package "autre.appli", the name later used to
    // remove it.
    r.activityInfo.packageName = i.getPackage() != null ? i.getPackage() : "autre.appli";
    r.activityInfo.name = "Ecran";
    shadowOf(tel.appli.getPackageManager()).addResolveInfoForIntent(i, r);
  }

  static Intent ouverte(Telephone tel) {
    // Takes the oldest started intent not read yet, or null when none is left.
    return tel.ouvertes.pollFirst();
  }

  @Test
  public void benchLogEcritDansLogcat() throws Exception {
    Telephone tel = new Telephone(null);
    tel.donnees(tel.appeler("BenchLog", "log", new JSONObject().put("message", "bonjour")));
    // The message is logged under the tag ASSO_BENCH.
    assertTrue(ShadowLog.getLogsForTag("ASSO_BENCH").stream().anyMatch(l -> l.msg.equals("bonjour")));
  }

  @Test
  public void reglagesDuTelephone() throws Exception {
    Telephone tel = new Telephone(null);
    tel.donnees(tel.appeler("BatterySettings", "open", new JSONObject().put("what", "wifi")));
    assertEquals(Settings.Panel.ACTION_WIFI, ouverte(tel).getAction());
    tel.donnees(tel.appeler("BatterySettings", "open", new JSONObject().put("what", "inconnu")));
    // An unknown "what" falls back to the airplane mode settings.
    assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, ouverte(tel).getAction());
    assertFalse(tel.donnees(tel.appeler("BatterySettings", "airplane", null)).getBoolean("on"));
    // Changing the global setting changes what airplane reports, so the value is read on each
    // call.
    Settings.Global.putInt(tel.appli.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
    assertTrue(tel.donnees(tel.appeler("BatterySettings", "airplane", null)).getBoolean("on"));
  }

  @Test
  public void reglagesReplisQuandLEcranManque() throws Exception {
    Telephone tel = new Telephone(null);
    // Only wireless and display settings are installed, so bluetooth falls back to wireless
    // settings and doubletap to display settings.
    installer(tel, new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    installer(tel, new Intent(Settings.ACTION_DISPLAY_SETTINGS));
    tel.donnees(tel.appeler("BatterySettings", "open", new JSONObject().put("what", "bluetooth")));
    assertEquals(Settings.ACTION_WIRELESS_SETTINGS, ouverte(tel).getAction());
    tel.donnees(tel.appeler("BatterySettings", "open", new JSONObject().put("what", "doubletap")));
    assertEquals(Settings.ACTION_DISPLAY_SETTINGS, ouverte(tel).getAction());
    // Once the gesture activity exists, doubletap opens it by explicit component instead of the
    // display fallback.
    shadowOf(tel.appli.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.settings",
        "com.android.settings.Settings$GestureSettingsActivity"));
    tel.donnees(tel.appeler("BatterySettings", "open", new JSONObject().put("what", "doubletap")));
    assertEquals("com.android.settings.Settings$GestureSettingsActivity", ouverte(tel).getComponent().getClassName());
  }

  @Test
  public void appareilPhoto() throws Exception {
    Telephone tel = new Telephone(null);
    tel.donnees(tel.appeler("Photo", "open", null));
    // With no check, the first choice is the still-image camera; once only IMAGE_CAPTURE is
    // installed it is used instead, and with neither the call is rejected.
    assertEquals("android.media.action.STILL_IMAGE_CAMERA", ouverte(tel).getAction());
    installer(tel, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    tel.donnees(tel.appeler("Photo", "open", null));
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ouverte(tel).getAction());
    shadowOf(tel.appli.getPackageManager()).removeResolveInfosForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "autre.appli");
    JSONObject r = tel.reponse(tel.appeler("Photo", "open", null));
    assertEquals("Pas d'appareil photo disponible", r.getJSONObject("error").getString("message"));
  }

  @Test
  public void meteoLAppliSinonLeSite() throws Exception {
    Telephone tel = new Telephone(null);
    // Only a browser for the mountain URL is installed, so the site opens with no package set.
    installer(tel, new Intent(Intent.ACTION_VIEW, Uri.parse(Weather.MOUNTAIN)));
    tel.donnees(tel.appeler("Weather", "open", new JSONObject().put("mountain", true)));
    Intent site = ouverte(tel);
    assertEquals(Weather.MOUNTAIN, site.getDataString());
    assertNull(site.getPackage());
    // With the fr.meteo launcher installed, the non-mountain request opens that package.
    installer(tel, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("fr.meteo"));
    tel.donnees(tel.appeler("Weather", "open", new JSONObject().put("mountain", false)));
    assertEquals("fr.meteo", ouverte(tel).getPackage());
  }

  @Test
  public void meteoSansAppliNiNavigateurEstRejete() throws Exception {
    Telephone tel = new Telephone(null);
    // Strict checking with nothing installed leaves neither an app nor a browser, so the call is
    // rejected.
    shadowOf(tel.appli).checkActivities(true);
    JSONObject r = tel.reponse(tel.appeler("Weather", "open", null));
    assertEquals("Impossible d'ouvrir Météo-France", r.getJSONObject("error").getString("message"));
  }

  @Test
  public void occupationDuStockageParCategorie() throws Exception {
    Telephone tel = new Telephone(null);
    // 1000 bytes under tiles/scan25 count as "Tuiles SCAN 25"; 300 bytes go into the cache, which
    // may already hold other files, hence the >= check below.
    File tuiles = new File(tel.appli.getFilesDir(), "tiles/scan25/12");
    tuiles.mkdirs();
    Files.write(new File(tuiles, "1.png").toPath(), new byte[1000]);
    Files.write(new File(tel.appli.getCacheDir(), "sortie.gpx").toPath(), new byte[300]);
    JSONObject r = tel.donnees(tel.appeler("StorageUsage", "measure", null));
    JSONArray detail = r.getJSONArray("detail");
    long total = 0;
    long cache = -1;
    long scan = -1;
    for (int i = 0; i < detail.length(); i++) {
      JSONObject c = detail.getJSONObject(i);
      total += c.getLong("octets");
      if (c.getString("nom").equals(StorageUsage.CACHE)) cache = c.getLong("octets");
      if (c.getString("nom").equals("Tuiles SCAN 25")) scan = c.getLong("octets");
      // Categories are sorted by size, largest first.
      if (i > 0) assertTrue(detail.getJSONObject(i - 1).getLong("octets") >= c.getLong("octets"));
    }
    assertEquals(1000, scan);
    assertTrue(cache >= 300);
    assertEquals(cache, r.getLong("cache"));
    // The data and cache totals add up to the sum of all categories.
    assertEquals(total, r.getLong("donnees") + r.getLong("cache"));
    assertTrue(r.has("appli") && r.getLong("libre") > 0);
  }

  @Test
  public void categoriesDuStockage() {
    // category takes a path relative to the app's data folder; extensions match in any case
    // (".GPX", ".JPEG"), and mbgl-offline.db is counted as offline maps rather than as a database.
    assertEquals(StorageUsage.CACHE, StorageUsage.category("cache/photo.jpg"));
    assertEquals(StorageUsage.CACHE, StorageUsage.category("code_cache/x"));
    assertEquals("Tuiles Plan IGN", StorageUsage.category("files/tiles/planign/1.png"));
    assertEquals("Relief (ombres)", StorageUsage.category("files/tiles/mnt/1.png"));
    assertEquals("Autres tuiles", StorageUsage.category("files/tiles/osm/1.png"));
    assertEquals("Cartes hors ligne (SCAN 25, Plan IGN)", StorageUsage.category("files/mbgl-offline.db"));
    assertEquals("Sorties ski (skitour)", StorageUsage.category("files/skitour-trace.json"));
    assertEquals("Traces GPS", StorageUsage.category("externe/Col.GPX"));
    assertEquals("Photos", StorageUsage.category("files/IMG_1.JPEG"));
    assertEquals("Stockage web (page de l'appli)", StorageUsage.category("app_webview/x"));
    assertEquals("Réglages", StorageUsage.category("shared_prefs/poche.xml"));
    assertEquals("Bases de données", StorageUsage.category("databases/w.db"));
    assertEquals("Styles de carte", StorageUsage.category("files/style-ign.json"));
    assertEquals("Autres fichiers", StorageUsage.category("files/divers.bin"));
  }

  private static String lire(Telephone tel, Uri u) throws Exception {
    // The "\A" delimiter makes Scanner return the whole stream as one token; an empty stream
    // throws NoSuchElementException.
    try (Scanner s = new Scanner(tel.appli.getContentResolver().openInputStream(u), "UTF-8").useDelimiter("\\A")) {
      return s.next();
    }
  }

  /**
   * Finds a Downloads entry by display name and builds its content Uri from the id, or returns
   * null when absent.
   */
  private static Uri telechargement(Telephone tel, String nom) {
    try (android.database.Cursor c = tel.appli.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        new String[] {MediaStore.Downloads._ID}, MediaStore.Downloads.DISPLAY_NAME + "=?", new String[] {nom}, null)) {
      return c != null && c.moveToFirst()
          ? Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, String.valueOf(c.getLong(0))) : null;
    }
  }

  @Test
  public void gpxEnregistreDansLesTelechargements() throws Exception {
    Telephone tel = new Telephone(null);
    JSONObject options = new JSONObject().put("name", "Col/Pic: nord").put("line", new JSONArray("[6.86,45.83,6.87,45.84]"));
    // Slash and colon in the name become hyphens in the file name.
    assertEquals("Téléchargements/Mountain Buddies/Col-Pic- nord.gpx",
        tel.donnees(tel.appeler("TraceShare", "save", options)).getString("path"));
    assertTrue(lire(tel, telechargement(tel, "Col-Pic- nord.gpx")).contains("<trkpt lat=\"45.840000\" lon=\"6.870000\"/>"));
    // With replace false, saving under an existing name keeps the old content, still at latitude
    // 45.83.
    options.put("line", new JSONArray("[1,2]")).put("replace", false);
    tel.donnees(tel.appeler("TraceShare", "save", options));
    assertTrue(lire(tel, telechargement(tel, "Col-Pic- nord.gpx")).contains("lat=\"45.830000\""));
    // With replace true the new line [1,2], read as longitude 1 and latitude 2, overwrites the
    // file.
    options.put("replace", true);
    tel.donnees(tel.appeler("TraceShare", "save", options));
    assertTrue(lire(tel, telechargement(tel, "Col-Pic- nord.gpx")).contains("<trkpt lat=\"2.000000\" lon=\"1.000000\"/>"));
    // remove takes the same raw name, mapped to the same file name as save.
    tel.donnees(tel.appeler("TraceShare", "remove", new JSONObject().put("name", "Col/Pic: nord")));
    assertNull(telechargement(tel, "Col-Pic- nord.gpx"));
    assertEquals(TraceShare.SHOWN_FOLDER, tel.donnees(tel.appeler("TraceShare", "folder", null)).getString("folder"));
  }

  @Test
  public void nomsEtContenuDesGpx() {
    assertEquals("Col-Pic- nord.gpx", TraceShare.fileName("Col/Pic: nord"));
    // A blank name gives trace.gpx; a 100-character name is cut to 84 characters including ".gpx".
    assertEquals("trace.gpx", TraceShare.fileName("  "));
    assertEquals(84, TraceShare.fileName("x".repeat(100)).length());
    // Coordinates are longitude, latitude pairs; the trailing unpaired 7 yields no point, so
    // exactly one trkpt is written, latitude first with six decimals.
    String gpx = TraceShare.gpx("A & <B> \"C\"", new double[] {6.5, 45.25, 7});
    assertTrue(gpx.contains("<name>A &amp; &lt;B&gt; &quot;C&quot;</name>"));
    assertTrue(gpx.contains("<trkpt lat=\"45.250000\" lon=\"6.500000\"/>"));
    assertEquals(1, gpx.split("<trkpt").length - 1);
  }

  @Test
  public void gpxPartage() throws Exception {
    Telephone tel = new Telephone(null);
    // share writes the GPX to cache/partage/<name>.gpx and starts a chooser wrapping a send intent
    // whose stream is the FileProvider Uri.
    tel.donnees(tel.appeler("TraceShare", "share", new JSONObject().put("name", "Lac").put("line", new JSONArray("[6,45]"))));
    Intent choix = ouverte(tel);
    assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
    Intent envoi = choix.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("content://fr.garretix.rando.fileprovider/cache/partage/Lac.gpx",
        envoi.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    assertTrue(new String(Files.readAllBytes(new File(tel.appli.getCacheDir(), "partage/Lac.gpx").toPath()), "UTF-8")
        .contains("<name>Lac</name>"));
  }

  @Test
  public void smsMailEtPartageDeTexte() throws Exception {
    Telephone tel = new Telephone(null);
    tel.donnees(tel.appeler("Buddies", "sms", new JSONObject().put("numero", "06 12").put("texte", "On part")));
    Intent sms = ouverte(tel);
    // The number is URL-encoded into the smsto: Uri ("06 12" becomes "06%2012"), as is the mail
    // address ("@" becomes "%40").
    assertEquals("smsto:06%2012", sms.getDataString());
    assertEquals("On part", sms.getStringExtra("sms_body"));
    tel.donnees(tel.appeler("Buddies", "mail", new JSONObject().put("adresse", "a@b.fr").put("sujet", "Sortie")));
    Intent mail = ouverte(tel);
    assertEquals("mailto:a%40b.fr", mail.getDataString());
    assertEquals("Sortie", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    tel.donnees(tel.appeler("Buddies", "partager", new JSONObject().put("titre", "Rdv").put("texte", "8 h au parking")));
    // partager starts a chooser; the wrapped intent carries the text.
    Intent texte = ouverte(tel).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("8 h au parking", texte.getStringExtra(Intent.EXTRA_TEXT));
    // With checking on and no SMS app installed, sms is rejected.
    shadowOf(tel.appli).checkActivities(true);
    JSONObject r = tel.reponse(tel.appeler("Buddies", "sms", new JSONObject().put("numero", "1")));
    assertEquals("Aucune appli pour envoyer", r.getJSONObject("error").getString("message"));
  }

  @Test
  public void fichiersDuCacheSeulement() throws Exception {
    Telephone tel = new Telephone(null);
    new File(tel.appli.getCacheDir(), "films").mkdirs();
    Files.write(new File(tel.appli.getCacheDir(), "films/f.mp4").toPath(), new byte[] {1, 2, 3});
    // chemin is relative to the cache folder; the file is opened through a chooser wrapping a VIEW
    // on its FileProvider Uri.
    tel.donnees(tel.appeler("Buddies", "ouvrirFichier", new JSONObject().put("chemin", "films/f.mp4").put("mime", "video/mp4")));
    Intent vue = ouverte(tel).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("content://fr.garretix.rando.fileprovider/cache/films/f.mp4", vue.getDataString());
    tel.donnees(tel.appeler("Buddies", "partagerFichier", new JSONObject().put("chemin", "films/f.mp4")));
    Intent envoi = ouverte(tel).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("video/*", envoi.getType());
    for (String methode : new String[] {"ouvrirFichier", "partagerFichier"}) {
      // A path that climbs out of the cache with .. is rejected by both methods with the same
      // message.
      JSONObject r = tel.reponse(tel.appeler("Buddies", methode, new JSONObject().put("chemin", "../shared_prefs/poche.xml")));
      assertEquals("Fichier illisible", r.getJSONObject("error").getString("message"));
    }
    assertEquals("Galerie › Mountain Buddies", tel.donnees(tel.appeler("Buddies", "enregistrerFilm",
        new JSONObject().put("chemin", "films/f.mp4").put("nom", "sortie.mp4"))).getString("dossier"));
    // enregistrerFilm also rejects a path leaving the cache, with its own message.
    JSONObject r = tel.reponse(tel.appeler("Buddies", "enregistrerFilm", new JSONObject().put("chemin", "../f.mp4")));
    assertEquals("chemin hors du dossier", r.getJSONObject("error").getString("message"));
  }
}
