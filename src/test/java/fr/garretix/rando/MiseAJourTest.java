/*
 * Tests the update flow against a local HTTP server from hote.ServeurMaj that serves a temporary
 * directory. Before each test a free port is published in the maj.port system property and a fixed
 * 200,000-byte APK is written as rando-2.apk. servir then writes version.json with the wanted
 * build and starts the server. The running app reports build 1, so serving build 2 shows an update
 * dialog at launch and has a background worker record the notified build. install then copies the
 * APK into the cache behind a FileProvider Uri.
 */
package fr.garretix.rando;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import hote.ServeurMaj;
import hote.Telephone;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Job 24 : les mises à jour, contre le serveur local.
@RunWith(RobolectricTestRunner.class)
public class MiseAJourTest {
  private File dossier;
  private HttpServer serveur;
  private final byte[] apk = new byte[200_000];

  @Before public void port() throws Exception {
    // Binding port 0 picks a port free at that moment; the socket is closed before the server
    // binds it.
    try (ServerSocket libre = new ServerSocket(0)) {
      System.setProperty("maj.port", String.valueOf(libre.getLocalPort()));
    }
    dossier = Files.createTempDirectory("maj").toFile();
    // Seed 1 makes the APK bytes identical on every run, and the last check compares them byte for
    // byte.
    new Random(1).nextBytes(apk);
    Files.write(new File(dossier, "rando-2.apk").toPath(), apk);
  }

  @After public void arreter() {
    // serveur stays null in the test that runs without a server.
    if (serveur != null) serveur.stop(0);
  }

  private void servir(int build) throws Exception {
    Files.write(new File(dossier, "version.json").toPath(), new JSONObject().put("build", build)
        .put("apk", new JSONObject().put("capacitor", "https://updates.example/app/rando-2.apk")).toString().getBytes("UTF-8"));
    serveur = ServeurMaj.servir(dossier);
  }

  private static String titre() {
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    // Returns null when no dialog was shown or the latest one is no longer showing, otherwise its
    // title as a string.
    return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getTitle());
  }

  @Test
  public void nouvelleVersionProposeeTelechargeeEtInstallee() throws Exception {
    servir(2);
    Telephone tel = new Telephone(null);
    assertEquals("Nouvelle version disponible", titre());
    JSONObject verif = tel.donnees(tel.appeler("Updater", "check", null));
    assertEquals(1, verif.getInt("current"));
    assertEquals(2, verif.getInt("build"));
    // CheckWorker, lancé par WorkManager (le réseau est là) sur ses propres fils.
    for (int i = 0; i < 100 && tel.appli.getSharedPreferences("maj", 0).getInt("notifie", 0) == 0; i++) {
      Thread.sleep(50);
      tel.avancer();
    }
    assertEquals(2, tel.appli.getSharedPreferences("maj", 0).getInt("notifie", 0));

    // Without install permission, tapping Installer leads to a second dialog asking for it.
    tel.toucher("Installer");
    assertEquals("Une autorisation d'abord", titre());
    tel.toucher("Ouvrir le réglage");
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, tel.ouvertes.pollFirst().getAction());

    // With install permission granted, install starts the package installer on the copied APK.
    shadowOf(tel.appli.getPackageManager()).setCanRequestPackageInstalls(true);
    tel.donnees(tel.appeler("Updater", "install", null));
    Intent installeur = tel.ouvertes.pollFirst();
    assertEquals("application/vnd.android.package-archive", installeur.getType());
    assertEquals("content://fr.garretix.rando.fileprovider/cache/maj/mise-a-jour.apk", installeur.getDataString());
    assertArrayEquals(apk, Files.readAllBytes(new File(tel.appli.getCacheDir(), "maj/mise-a-jour.apk").toPath()));
  }

  @Test
  public void aJourRienAuDemarrage() throws Exception {
    servir(1);
    Telephone tel = new Telephone(null);
    // Build 1 equals the current build, so no dialog is showing.
    assertEquals(null, titre());
    assertEquals(1, tel.donnees(tel.appeler("Updater", "check", null)).getInt("build"));
  }

  @Test
  public void sansServeurPasDeVersionEnLigne() throws Exception {
    Telephone tel = new Telephone(null);
    // Without a server, check resolves without a build, and install is rejected with "pas de
    // réseau" and starts no activity.
    assertFalse(tel.donnees(tel.appeler("Updater", "check", null)).has("build"));
    assertEquals("pas de réseau", tel.reponse(tel.appeler("Updater", "install", null)).getJSONObject("error").getString("message"));
    assertTrue(tel.ouvertes.isEmpty());
  }
}
