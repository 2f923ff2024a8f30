package fr.garretix.rando;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Notifications système des messages :
// - UNE notification par conversation (clé en tag) qui se met à jour, pas d'empilement
// - texte = le dernier message ; les derniers messages s'empilent dans le panneau déroulé
//   (InboxStyle), badge = nombre de messages
// - effacer() retire la notification d'une conversation.
final class MessagesNotif {
  static final String CANAL = "messages";
  private static final String PREFS = "notifsMessages";
  // Lignes notifiées en attente, relues et vidées par aExpliquer().
  private static final String A_EXPLIQUER = "_aExpliquer";
  private MessagesNotif() {}

  static void montrer(Context context, Map<String, String> d) {
    String cle = d.get("cle");
    // Without a key there is no tag and no preference slot, so nothing is shown.
    if (cle == null || cle.isEmpty()) return;
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel is only created when absent. Once it exists, its importance set here is not
    // changed by code.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && nm.getNotificationChannel(CANAL) == null) {
      nm.createNotificationChannel(new NotificationChannel(
          CANAL, "Messages des buddies", NotificationManager.IMPORTANCE_HIGH));
    }
    // Conversation à deux : le texte seul, sans le nom de l'expéditeur.
    String ligne = "1".equals(d.get("duo"))
        ? d.get("texte") : d.get("de") + " : " + d.get("texte");
    // Derniers messages de CETTE conversation, gardés dans les préférences (clé = la
    // conversation).
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    JSONArray lignes;
    // A corrupt stored value restarts this conversation's history empty instead of failing.
    try { lignes = new JSONArray(prefs.getString(cle, "[]")); } catch (Exception e) { lignes = new JSONArray(); }
    lignes.put(ligne);
    while (lignes.length() > 6) lignes.remove(0);
    prefs.edit().putString(cle, lignes.toString()).apply();
    // La ligne s'ajoute aussi aux lignes en attente (20 au plus).
    JSONArray enAttente;
    try { enAttente = new JSONArray(prefs.getString(A_EXPLIQUER, "[]")); } catch (Exception e) { enAttente = new JSONArray(); }
    try { enAttente.put(new JSONObject().put("titre", d.get("titre")).put("ligne", ligne)); }
    catch (Exception e) {}
    while (enAttente.length() > 20) enAttente.remove(0);
    prefs.edit().putString(A_EXPLIQUER, enAttente.toString()).apply();
    NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
    for (int i = 0; i < lignes.length(); i++) style.addLine(lignes.optString(i));
    // The summary appears only when there is more than one line.
    if (lignes.length() > 1) style.setSummaryText(lignes.length() + " nouveaux messages");
    Intent carte = new Intent(context, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("conversation", cle).putExtra("groupe", d.get("groupe"))
        .putExtra("sortie", d.get("sortie"));
    NotificationCompat.Builder carteMessage = new NotificationCompat.Builder(context, CANAL)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(d.get("titre"))
        .setContentText(ligne) // dernier message
        .setStyle(style)
        .setNumber(lignes.length()) // badge = nombre de messages
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(context, cle.hashCode(), carte,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    try {
      // Même clé (tag) + même id : la notification se remplace elle-même. Refusée côté
      // système (permission retirée) : ignorée.
      nm.notify(cle, 1, carteMessage.build());
    } catch (SecurityException e) {}
  }

  // Renvoie les lignes notifiées depuis le dernier appel ; s'il y en a, vide les préférences
  // et retire les notifications de messages encore affichées.
  static JSONArray aExpliquer(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    JSONArray enAttente;
    try { enAttente = new JSONArray(prefs.getString(A_EXPLIQUER, "[]")); } catch (Exception e) { enAttente = new JSONArray(); }
    if (enAttente.length() > 0) {
      // clear() empties the whole preference file, including every conversation's recent lines,
      // not only the pending list.
      prefs.edit().clear().apply();
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      for (StatusBarNotification sb : nm.getActiveNotifications()) {
        // Message notifications are those with id 1 and a tag, as posted by montrer().
        if (sb.getId() == 1 && sb.getTag() != null) nm.cancel(sb.getTag(), 1);
      }
    }
    return enAttente;
  }

  // Retire la notification d'une conversation et oublie ses derniers messages.
  static void effacer(Context context, String cle) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(cle, 1);
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().remove(cle).apply();
  }
}
