// Stand-in (hôte Android) : le projet Firebase de l'appli et son service de jetons FCM, qui ne
// sont pas là (les valeurs google-services viennent d'un vrai projet, les jetons des serveurs de
// Firebase par Google Play services). projet() démarre l'appli Firebase par défaut avec les
// options d'un projet local, comme la configuration google-services le fait au démarrage. L'ombre
// de FirebaseMessaging sert les deux membres que l'appli appelle : getInstance() et getToken().
// Le premier jeton demandé est tiré au hasard pour cette installation et gardé dans ses
// préférences, puis remis au service de messagerie de l'appli (onNewToken), comme le fait FCM ;
// les demandes suivantes rendent le même.
package hote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.security.SecureRandom;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class OmbreFirebaseMessaging {
  /** Démarre l'appli Firebase par défaut du téléphone avec les options du projet local. */
  static void projet(Context appli) {
    for (FirebaseApp ancienne : FirebaseApp.getApps(appli)) ancienne.delete();  // processus précédent
    FirebaseApp.initializeApp(appli, new FirebaseOptions.Builder()
        .setProjectId("rando-local").setApplicationId("1:1:android:rando-local")
        .setApiKey("cle-locale").setGcmSenderId("1").build());
  }

  @Implementation
  protected static FirebaseMessaging getInstance() throws Exception {
    FirebaseApp.getInstance();  // sans appli Firebase, l'erreur de la vraie
    // Un objet sans ses constructeurs (ils lancent la synchronisation avec Google Play
    // services), lié à cette ombre comme Robolectric le fait dans un constructeur.
    Unsafe u = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
    FirebaseMessaging m = (FirebaseMessaging) u.allocateInstance(FirebaseMessaging.class);
    ReflectionHelpers.callInstanceMethod(m, "$$robo$init");
    return m;
  }

  @Implementation
  protected Task<String> getToken() {
    Context appli = FirebaseApp.getInstance().getApplicationContext();
    SharedPreferences prefs = appli.getSharedPreferences("jeton-fcm", Context.MODE_PRIVATE);
    String jeton = prefs.getString("jeton", null);
    if (jeton == null) {
      byte[] hasard = new byte[96];
      new SecureRandom().nextBytes(hasard);
      jeton = Base64.encodeToString(hasard, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      prefs.edit().putString("jeton", jeton).apply();
      String nouveau = jeton;
      new Handler(Looper.getMainLooper()).post(() -> remettre(appli, nouveau));
    }
    return Tasks.forResult(jeton);
  }

  /** Remet un nouveau jeton au service de messagerie de l'appli, comme FCM (fil principal). */
  @SuppressWarnings("unchecked")
  private static void remettre(Context appli, String jeton) {
    ResolveInfo info = appli.getPackageManager().resolveService(
        new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(appli.getPackageName()), 0);
    if (info == null) return;
    try {
      ServiceController<? extends FirebaseMessagingService> s = Robolectric.buildService(
          (Class<? extends FirebaseMessagingService>) Class.forName(info.serviceInfo.name)).create();
      s.get().handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", jeton));
      s.destroy();
    } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
  }
}
