/*
 * Drives the app's plugins through a simulated phone under Robolectric to check how the app
 * handles intents in and out: a file the app was opened with, photos or a GPX shared to it, a
 * document picker for a trace, a contact picker and voice dictation. Each test builds a Telephone
 * and calls a plugin method by name with JSON options through appeler, which returns a call id. It
 * then reads the plugin's answer with donnees or reponse. Results from activity callbacks or the
 * speech recognizer are only checked after avancer, so each simulated event is followed by it. The
 * static Telephone.accorder flag is shared by every Telephone instance.
 */
package fr.garretix.rando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.speech.SpeechRecognizer;

import hote.Telephone;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

// Jobs 8 et 9 (fichiers ouverts avec l'appli ou partagés vers elle), 10 (choix d'une trace),
// 18 (contact) et 20 (dictée).
@RunWith(RobolectricTestRunner.class)
public class IntentionsTest {
  /**
   * Some tests set accorder to false to refuse permissions; because the flag is static, resetting
   * it after each test keeps a refusal from reaching the next test, whatever order JUnit runs them
   * in.
   */
  @After public void accorder() { Telephone.accorder = true; }

  private static Uri fichier(Telephone tel, String nom, String contenu) throws Exception {
    File f = new File(tel.appli.getFilesDir(), nom);
    Files.write(f.toPath(), contenu.getBytes("UTF-8"));
    return Uri.fromFile(f);
  }

  @Test
  public void traceOuverteAvecLAppliPuisPhotosPartagees() throws Exception {
    File gpx = File.createTempFile("col", ".gpx");
    Files.write(gpx.toPath(), "<gpx/>".getBytes("UTF-8"));
    // The launching intent is a VIEW on a GPX file, as when the app is chosen to open a file.
    Telephone tel = new Telephone(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx)));
    // The "opened" listener is registered after launch yet the test expects the launch file's text
    // and name in its data.
    String ouvert = tel.appeler("TraceFile", "addListener", new JSONObject().put("eventName", "opened"));
    assertEquals("<gpx/>", tel.donnees(ouvert).getString("text"));
    assertEquals(gpx.getName(), tel.donnees(ouvert).getString("name"));

    String recues = tel.appeler("PhotosRecues", "addListener", new JSONObject().put("eventName", "recues"));
    // A single JPEG sent to the running activity goes to the PhotosRecues listener as a list of
    // file paths.
    tel.controleur.newIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
        .putExtra(Intent.EXTRA_STREAM, fichier(tel, "a.jpg", "AAA")));
    tel.avancer();
    JSONArray chemins = tel.donnees(recues).getJSONArray("chemins");
    assertEquals(1, chemins.length());
    // The listed path is a copy made by the app: its bytes are read back and compared with what
    // was shared.
    File premiere = new File(chemins.getString(0));
    assertEquals("AAA", new String(Files.readAllBytes(premiere.toPath()), "UTF-8"));
    // TraceFile data still holds the launch file, so an image share does not reach TraceFile.
    assertEquals("<gpx/>", tel.donnees(ouvert).getString("text"));   // pas pour TraceFile

    ArrayList<Uri> deux = new ArrayList<>(List.of(fichier(tel, "b.jpg", "B"), fichier(tel, "c.jpg", "C")));
    tel.controleur.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, deux));
    tel.avancer();
    assertEquals(2, tel.donnees(recues).getJSONArray("chemins").length());
    // After a second batch of two images the copy from the first batch is gone, so each new share
    // replaces the earlier received copies.
    assertFalse(premiere.exists());

    // A GPX sent with ACTION_SEND reaches TraceFile's "opened" listener, not PhotosRecues.
    tel.controleur.newIntent(new Intent(Intent.ACTION_SEND).setType("application/gpx+xml")
        .putExtra(Intent.EXTRA_STREAM, fichier(tel, "lac.gpx", "<lac/>")));
    tel.avancer();
    assertEquals("<lac/>", tel.donnees(ouvert).getString("text"));
  }

  @Test
  public void choixDUneTraceSeSouvientDuDossier() throws Exception {
    // A null intent is a plain launch with no file.
    Telephone tel = new Telephone(null);
    String id = tel.appeler("TraceFile", "pick", null);
    // ouvertes collects the intents the activity started, oldest first; pollFirst takes the picker
    // launched by pick.
    Intent choix = tel.ouvertes.pollFirst();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, choix.getAction());
    // On the first pick the picker opens on the Download folder of the primary external storage.
    assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download"),
        choix.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
    Uri col = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/Rando/col.gpx");
    shadowOf(tel.appli.getContentResolver()).registerInputStream(col, new ByteArrayInputStream("<gpx/>".getBytes("UTF-8")));
    // Simulates the user choosing col.gpx in Download/Rando; the content resolver was given its
    // bytes just before, since the chosen Uri is read through it.
    shadowOf(tel.activite).receiveResult(choix, Activity.RESULT_OK, new Intent().setData(col));
    tel.avancer();
    assertEquals("<gpx/>", tel.donnees(id).getString("text"));

    id = tel.appeler("TraceFile", "pick", null);
    choix = tel.ouvertes.pollFirst();
    // The second pick opens in the folder of the document chosen before, Download/Rando, so the
    // last folder is remembered between picks.
    assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/Rando"),
        choix.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
    shadowOf(tel.activite).receiveResult(choix, Activity.RESULT_CANCELED, null);
    tel.avancer();
    // Cancelling the picker resolves the call with cancelled true rather than rejecting it.
    assertTrue(tel.donnees(id).getBoolean("cancelled"));
  }

  @Test
  public void uneTraceDePlusDe30MoEstRefusee() throws Exception {
    Telephone tel = new Telephone(null);
    String id = tel.appeler("TraceFile", "pick", null);
    Intent choix = tel.ouvertes.pollFirst();
    Uri gros = Uri.parse("content://documents/gros.gpx");
    // The stream yields 31 × 1024 × 1024 = 32,505,856 bytes of 'x' and then end of stream, one MiB
    // past 30 MiB, without the test holding that content in memory.
    shadowOf(tel.appli.getContentResolver()).registerInputStream(gros, new InputStream() {
      long lus;
      @Override public int read() { return lus++ < 31L * 1024 * 1024 ? 'x' : -1; }
    });
    shadowOf(tel.activite).receiveResult(choix, Activity.RESULT_OK, new Intent().setData(gros));
    tel.avancer();
    assertEquals("Lecture impossible : fichier trop gros", tel.reponse(id).getJSONObject("error").getString("message"));
  }

  /** Le carnet d'adresses du téléphone, une personne. */
  public static class Carnet extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Ignores the Uri, selection and sort order and returns one row, name then number, under
     * whatever column names the caller asks for; MatrixCursor.addRow throws
     * IllegalArgumentException unless exactly two columns are requested.
     */
    @Override public Cursor query(Uri u, String[] colonnes, String s, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(colonnes);
      c.addRow(new Object[] {"Alice", "06 12 34 56 78"});
      return c;
    }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void contactChoisiOuAnnule() throws Exception {
    Telephone tel = new Telephone(null);
    // Registers Carnet under the contacts authority so the picked data Uri resolves to it.
    Robolectric.setupContentProvider(Carnet.class, "com.android.contacts");
    String id = tel.appeler("Buddies", "pickContact", null);
    Intent choix = tel.ouvertes.pollFirst();
    assertEquals(Intent.ACTION_PICK, choix.getAction());
    shadowOf(tel.activite).receiveResult(choix, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
    tel.avancer();
    // The first column of the returned row becomes nom and the second telephone.
    assertEquals("Alice", tel.donnees(id).getString("nom"));
    assertEquals("06 12 34 56 78", tel.donnees(id).getString("telephone"));

    id = tel.appeler("Buddies", "pickContact", null);
    shadowOf(tel.activite).receiveResult(tel.ouvertes.pollFirst(), Activity.RESULT_CANCELED, null);
    tel.avancer();
    // A cancelled contact pick rejects the call with "annulé", unlike a cancelled trace pick,
    // which resolves with cancelled.
    assertEquals("annulé", tel.reponse(id).getJSONObject("error").getString("message"));
  }

  /**
   * Builds the recognizer result bundle with a single candidate string under RESULTS_RECOGNITION.
   */
  private static Bundle texte(String t) {
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(t)));
    return b;
  }

  @Test
  public void dicteeRepartApresUnSilenceEtFinitApresDeux() throws Exception {
    Telephone tel = new Telephone(null);
    String dictee = tel.appeler("Buddies", "addListener", new JSONObject().put("eventName", "dictee"));
    String fin = tel.appeler("Buddies", "addListener", new JSONObject().put("eventName", "dicteeFin"));
    String niveau = tel.appeler("Buddies", "addListener", new JSONObject().put("eventName", "dicteeNiveau"));
    tel.donnees(tel.appeler("Buddies", "ecouter", null));
    // The shadow of the recognizer created by ecouter lets the test fire its callbacks as if
    // speech arrived.
    ShadowSpeechRecognizer reco = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    Intent tour = reco.getLastRecognizerIntent();
    assertEquals("fr-FR", tour.getStringExtra("android.speech.extra.LANGUAGE"));

    // The RMS value reaches the dicteeNiveau listener as niveau, checked later as 3.0.
    reco.triggerOnRmsChanged(3f);
    tel.avancer();
    reco.triggerOnPartialResults(texte("bon"));
    tel.avancer();
    // Partial results reach the dictee listener with fini false.
    assertFalse(tel.donnees(dictee).getBoolean("fini"));
    reco.triggerOnResults(texte("bonjour"));
    tel.avancer();
    assertEquals("bonjour", tel.donnees(dictee).getString("texte"));
    assertTrue(tel.donnees(dictee).getBoolean("fini"));
    assertEquals(3.0, tel.donnees(niveau).getDouble("niveau"), 0);
    // After final results a new listening round starts, seen as a new recognizer intent object.
    assertTrue(tour != reco.getLastRecognizerIntent());       // relancée

    tour = reco.getLastRecognizerIntent();
    // ERROR_NO_MATCH restarts listening without firing dicteeFin.
    reco.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);     // un silence : relancée
    tel.avancer();
    assertTrue(tour != reco.getLastRecognizerIntent());
    assertEquals(null, tel.reponse(fin));
    // The empty result right after the no-match also counts as silence, so both an error and an
    // empty text count toward ending dictation.
    reco.triggerOnResults(texte(""));                          // deux silences : fin
    tel.avancer();
    assertTrue(tel.donnees(fin).length() == 0);
  }

  @Test
  public void dicteeArreteeOuSansMicro() throws Exception {
    Telephone.accorder = false;
    Telephone sans = new Telephone(null);
    // With permissions refused, ecouter is rejected with the message "micro".
    assertEquals("micro", sans.reponse(sans.appeler("Buddies", "ecouter", null)).getJSONObject("error").getString("message"));

    Telephone.accorder = true;
    Telephone tel = new Telephone(null);
    String fin = tel.appeler("Buddies", "addListener", new JSONObject().put("eventName", "dicteeFin"));
    tel.donnees(tel.appeler("Buddies", "ecouter", null));
    ShadowSpeechRecognizer reco = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    // After arreterEcoute, a result that still arrives produces a dicteeFin event.
    tel.donnees(tel.appeler("Buddies", "arreterEcoute", null));
    reco.triggerOnResults(texte("fin"));
    tel.avancer();
    assertTrue(tel.reponse(fin) != null);
  }
}
