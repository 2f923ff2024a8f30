/*
 * Checks how AppelService handles FCM data pushes of type call, end and message, and how launch
 * intents carrying a call or a conversation reach the page. With MainActivity paused, pushes
 * become notifications, read through Robolectric's shadow NotificationManager. With it resumed,
 * they become page events, read through listener callback ids. Telephone.pousser copies each JSON
 * value as a string into the RemoteMessage data and hands it to a newly created AppelService. The
 * ringtone is observed through the "sonnerie → …" journal lines that Telephone writes when a
 * player of the default ringtone starts or stops.
 */
package fr.garretix.rando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;

import hote.Telephone;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Jobs 15 (appels par poussée), 16 (messages par poussée) et 14 (jeton).
@RunWith(RobolectricTestRunner.class)
public class PousseesTest {

  /**
   * envoye_le is the current wall time in milliseconds, as a string, so the call counts as fresh;
   * tests overwrite it to make it stale or unreadable.
   */
  private static JSONObject appel(String id) throws Exception {
    return new JSONObject().put("type", "appel").put("appel", id).put("de", "Alice").put("nom", "Sortie au col")
        .put("envoye_le", String.valueOf(System.currentTimeMillis()));
  }

  private static NotificationManager notifs(Telephone tel) {
    return (NotificationManager) tel.appli.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Test
  public void appelEnArrierePlanSonneParNotificationEtNeFinitQueSurSonAppel() throws Exception {
    Telephone tel = new Telephone(null);
    // Paused means the app is in the background, so the call rings by notification and not as a
    // page event.
    tel.controleur.pause();
    tel.pousser(appel("a1"));
    // Call notifications use the id AppelService.NOTIF with no tag, so a later call replaces the
    // earlier one and a cancel finds it.
    Notification n = shadowOf(notifs(tel)).getNotification(AppelService.NOTIF);
    assertEquals("Alice t'appelle", n.extras.getString(Notification.EXTRA_TITLE));
    assertNotNull(n.fullScreenIntent);
    assertEquals("Refuser", n.actions[0].title);
    assertEquals("Répondre", n.actions[1].title);
    // Une fin d'un autre appel laisse la sonnerie de celui-ci.
    tel.pousser(new JSONObject().put("type", "fin").put("appel", "b2"));
    assertNotNull(shadowOf(notifs(tel)).getNotification(AppelService.NOTIF));
    tel.pousser(new JSONObject().put("type", "fin").put("appel", "a1"));
    assertNull(shadowOf(notifs(tel)).getNotification(AppelService.NOTIF));
    // « Refuser » retire l'appel affiché.
    tel.pousser(appel("a3"));
    // Called directly with an empty intent: the refusal needs no call id in the intent to cancel
    // the shown call.
    new AppelService.Refus().onReceive(tel.appli, new Intent());
    assertNull(shadowOf(notifs(tel)).getNotification(AppelService.NOTIF));
  }

  @Test
  public void unAppelPerimeEstIgnore() throws Exception {
    Telephone tel = new Telephone(null);
    tel.controleur.pause();
    // A timestamp 46 s old is dropped. An unreadable "?" still rings, so only a parseable, old
    // timestamp causes the rejection.
    tel.pousser(appel("vieux").put("envoye_le", String.valueOf(System.currentTimeMillis() - 46_000)));
    assertNull(shadowOf(notifs(tel)).getNotification(AppelService.NOTIF));
    tel.pousser(appel("sans-date").put("envoye_le", "?"));
    assertNotNull(shadowOf(notifs(tel)).getNotification(AppelService.NOTIF));
  }

  @Test
  public void appelAuPremierPlanVaALaPage() throws Exception {
    Telephone tel = new Telephone(null);
    // Not paused, so the call reaches the page through these two listeners.
    String ecoute = tel.appeler("Buddies", "addListener", new JSONObject().put("eventName", "appel"));
    String fin = tel.appeler("Buddies", "addListener", new JSONObject().put("eventName", "finAppel"));
    tel.pousser(appel("a1"));
    JSONObject recu = tel.donnees(ecoute);
    assertEquals("a1", recu.getString("appel"));
    // The push had no groupe key, and the event reports an empty string instead.
    assertEquals("", recu.getString("groupe"));
    assertNull(shadowOf(notifs(tel)).getNotification(AppelService.NOTIF));
    assertTrue(Telephone.journal.contains("sonnerie → joue"));
    assertFalse(Telephone.journal.contains("sonnerie → arrêtée"));
    // In the foreground the ring plays without any notification and stops only when the page asks.
    tel.donnees(tel.appeler("Buddies", "arreterSonnerie", null));
    assertTrue(Telephone.journal.contains("sonnerie → arrêtée"));
    // Le délai du premier appel ne coupe pas la sonnerie d'un second, arrivé 30 s plus tard.
    tel.attendre(Duration.ofSeconds(30));
    // a2 arrives 30 s after a1.
    tel.pousser(appel("a2"));
    tel.attendre(Duration.ofSeconds(20));
    // The journal is cleared only when a Telephone is built, so counting "arrêtée" lines separates
    // the manual stop from later ones: by 50 s there is still only one.
    assertEquals(1, Collections.frequency(Telephone.journal, "sonnerie → arrêtée"));
    tel.attendre(Duration.ofSeconds(30));
    // By 80 s, 50 s after a2 arrived, a2's own timeout has stopped the ring.
    assertEquals(2, Collections.frequency(Telephone.journal, "sonnerie → arrêtée"));
    tel.pousser(new JSONObject().put("type", "fin").put("appel", "a1"));
    // The end event carries the ended call's id.
    assertEquals("a1", tel.donnees(fin).getString("appel"));
  }

  @Test
  public void lAppelQuiOuvreLAppliEstEnAttentePuisArriveParNouvelleIntention() throws Exception {
    Intent sonne = new Intent(Intent.ACTION_MAIN)
        .putExtra("appel", appel("a1").toString()).putExtra("appelAction", "decrocher");
    Telephone tel = new Telephone(sonne);
    // The call that launched the app is held for the page with its action.
    JSONObject attente = tel.donnees(tel.appeler("Buddies", "appelEnAttente", null));
    assertEquals("decrocher", attente.getJSONObject("appel").getString("action"));
    // A second read finds no "appel", so the pending call is handed out once.
    assertFalse(tel.donnees(tel.appeler("Buddies", "appelEnAttente", null)).has("appel"));

    String ecoute = tel.appeler("Buddies", "addListener", new JSONObject().put("eventName", "appel"));
    // A new intent on the running activity; avancer lets it be dispatched before the listener is
    // read.
    tel.controleur.newIntent(new Intent().putExtra("appel", appel("a2").toString()).putExtra("appelAction", "sonne"));
    tel.avancer();
    assertEquals("a2", tel.donnees(ecoute).getString("appel"));
  }

  private static JSONObject message(String cle, String de, String texte) throws Exception {
    return new JSONObject().put("type", "message").put("cle", cle).put("titre", "Groupe " + cle)
        .put("de", de).put("texte", texte).put("groupe", "g").put("sortie", "s");
  }

  @Test
  public void messagesEnArrierePlanUneNotificationParConversation() throws Exception {
    Telephone tel = new Telephone(null);
    tel.controleur.pause();
    // Seven messages in one conversation share the notification tagged c1 with id 1.
    for (int i = 1; i <= 7; i++) tel.pousser(message("c1", "Bob", "message " + i));
    tel.pousser(message("c2", "Eve", "salut").put("duo", "1"));
    Notification c1 = shadowOf(notifs(tel)).getNotification("c1", 1);
    assertEquals("Bob : message 7", c1.extras.getString(Notification.EXTRA_TEXT));
    // Only the newest six lines are kept: lines "message 2" to "message 7", and the count is also
    // 6.
    assertEquals(6, c1.number);
    assertEquals(6, c1.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
    assertEquals("Bob : message 2", c1.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
    // With duo set, the line has no sender prefix.
    assertEquals("salut", shadowOf(notifs(tel)).getNotification("c2", 1).extras.getString(Notification.EXTRA_TEXT));

    tel.controleur.resume();
    // With the app resumed, effacerNotif cancels only the notification tagged c2.
    tel.donnees(tel.appeler("Buddies", "effacerNotif", new JSONObject().put("cle", "c2")));
    assertNull(shadowOf(notifs(tel)).getNotification("c2", 1));
    // Fifteen more messages on c3, sent straight to MessagesNotif without a push.
    for (int i = 0; i < 15; i++) MessagesNotif.montrer(tel.appli, Map.of("cle", "c3", "titre", "T", "de", "Zoé", "texte", "m" + i));
    JSONArray liste = tel.donnees(tel.appeler("Buddies", "notifsAExpliquer", null)).getJSONArray("liste");
    // The list holds 20 lines ending with the newest c3 message. Reading it clears every
    // notification, and a second read returns an empty list.
    assertEquals(20, liste.length());
    assertEquals("Zoé : m14", liste.getJSONObject(19).getString("ligne"));
    assertEquals(0, shadowOf(notifs(tel)).size());
    assertEquals(0, tel.donnees(tel.appeler("Buddies", "notifsAExpliquer", null)).getJSONArray("liste").length());
  }

  @Test
  public void messageAuPremierPlanEtConversationOuverte() throws Exception {
    // A launch intent that opens a conversation is held for the page, with its group.
    Telephone tel = new Telephone(new Intent(Intent.ACTION_MAIN).putExtra("conversation", "c1").putExtra("groupe", "g"));
    JSONObject attente = tel.donnees(tel.appeler("Buddies", "conversationEnAttente", null));
    assertEquals("g", attente.getJSONObject("conversation").getString("groupe"));
    String ecoute = tel.appeler("Buddies", "addListener", new JSONObject().put("eventName", "message"));
    String ouvrir = tel.appeler("Buddies", "addListener", new JSONObject().put("eventName", "ouvrirConversation"));
    tel.pousser(message("c9", "Bob", "coucou"));
    assertEquals("c9", tel.donnees(ecoute).getString("cle"));
    // A message in the foreground goes to the page and shows no notification.
    assertEquals(0, shadowOf(notifs(tel)).size());
    tel.controleur.newIntent(new Intent().putExtra("conversation", "c9"));
    tel.avancer();
    // The new intent's conversation reaches the page as an ouvrirConversation event.
    assertEquals("c9", tel.donnees(ouvrir).getString("cle"));
  }

  @Test
  public void jetonDeLInstallationGardeParOnNewTokenEtVideSansFirebase() throws Exception {
    Telephone tel = new Telephone(null);
    // The first request draws a random token and hands it to the app's messaging service through
    // onNewToken. Later requests return the same value, which the app keeps in its "epingle"
    // preferences under jetonPush.
    String jeton = tel.donnees(tel.appeler("Buddies", "jetonPush", null)).getString("jeton");
    assertFalse(jeton.isEmpty());
    assertEquals(jeton, tel.donnees(tel.appeler("Buddies", "jetonPush", null)).getString("jeton"));
    assertEquals(jeton, tel.appli.getSharedPreferences("epingle", 0).getString("jetonPush", null));
    FirebaseApp.getInstance().delete();
    // With the default FirebaseApp deleted, FirebaseApp.getInstance() throws inside getInstance,
    // and the app answers with an empty token instead of failing the call.
    assertEquals("", tel.donnees(tel.appeler("Buddies", "jetonPush", null)).getString("jeton"));
  }
}
