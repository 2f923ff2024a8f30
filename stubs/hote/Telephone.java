// Stand-in (hôte Android) : le téléphone autour de l'appli, sous Robolectric. Il démarre
// MainActivity, passe les appels de la page par l'interface JavaScript « androidBridge »
// comme le fait la page, et fait ce que fait Android et que Robolectric ne fait pas : un
// service démarré est créé et lancé, puis détruit à stopService ou stopSelf ; une demande
// d'autorisation reçoit la réponse de la personne ; une poussée FCM est remise au service de
// messagerie. Le téléphone a le wifi, un accéléromètre, un capteur de proximité, un service de
// reconnaissance vocale, une sonnerie par défaut et un volume de sonnerie, le disque réel sous le
// dossier de l'appli et l'appli Firebase d'un projet local (OmbreFirebaseMessaging). Tout ce qui
// atteint la page, les activités ouvertes, les notifications, les dialogues, les verrous d'éveil
// pris, les vibrations, la sonnerie qui joue ou s'arrête et le journal (niveau I et plus) sont
// notés dans l'ordre dans le journal.
package hote;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.RecognitionService;
import android.util.Log;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.Bridge;
import com.google.firebase.messaging.RemoteMessage;

import fr.garretix.rando.AppelService;
import fr.garretix.rando.MainActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import libcore.content.type.MimeMap;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class Telephone {
  /** Ce qui est arrivé, dans l'ordre : « page ← … », « activité → … », « notification → … »… */
  public static final List<String> journal = Collections.synchronizedList(new ArrayList<>());
  /** Les activités que l'appli a ouvertes, dans l'ordre. */
  public final java.util.Deque<Intent> ouvertes = new java.util.ArrayDeque<>();
  /** Réponse de la personne aux demandes d'autorisation. */
  public static boolean accorder = true;

  public final ActivityController<MainActivity> controleur;
  public final MainActivity activite;
  public final Application appli = RuntimeEnvironment.getApplication();
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private final Map<PowerManager.WakeLock, Integer> tenus = new IdentityHashMap<>();
  private final Set<Object> vus = Collections.newSetFromMap(new IdentityHashMap<>());
  private final DataSource sonnerie = DataSource.toDataSource(appli, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
  private final List<MediaPlayer> lecteurs = Collections.synchronizedList(new ArrayList<>());
  private final Set<MediaPlayer> sonnent = Collections.newSetFromMap(new IdentityHashMap<>());
  private int rappels;
  private int logs;

  /** Démarre l'appli comme le lanceur (ou avec l'intention donnée). */
  public Telephone(Intent intention) {
    journal.clear();
    ServeurMaj.rediriger();
    // Le MediaStore de Robolectric ne prend que les types connus de MimeMap, qui ignore le GPX
    // que les Téléchargements d'un téléphone acceptent.
    MimeMap types = MimeMap.getDefault().buildUpon().addMimeMapping("application/gpx+xml", "gpx").build();
    MimeMap.setDefaultSupplier(() -> types);
    logs = ShadowLog.getLogs().size();
    // Une nouvelle Application est un nouveau processus de l'appli : androidx.startup et
    // WorkManager y repartent de zéro.
    WorkManagerImpl ancien = ReflectionHelpers.getStaticField(WorkManagerImpl.class, "sDefaultInstance");
    if (ancien != null && ancien.getApplicationContext() != appli) {
      ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
      ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
      ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
    }
    // Un téléphone en wifi : réseau connecté et validé (WorkManager attend ce réseau).
    ConnectivityManager reseau = (ConnectivityManager) appli.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(reseau).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(reseau).setNetworkCapabilities(reseau.getActiveNetwork(), wifi);
    // Android crée les fournisseurs du manifeste au démarrage de l'appli (WorkManager s'y
    // initialise) ; Robolectric attend le premier usage.
    try {
      for (ProviderInfo p : appli.getPackageManager().getPackageInfo(appli.getPackageName(),
          PackageManager.GET_PROVIDERS).providers) {
        appli.getContentResolver().acquireContentProviderClient(p.authority).close();
      }
    } catch (PackageManager.NameNotFoundException e) { throw new IllegalStateException(e); }
    // Les capteurs d'un téléphone : accéléromètre, proximité (5 cm).
    SensorManager capteurs = (SensorManager) appli.getSystemService(Context.SENSOR_SERVICE);
    for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY}) {
      Sensor s = ShadowSensor.newInstance(type);
      shadowOf(s).setMaximumRange(5f);
      shadowOf(capteurs).addSensor(s);
    }
    // Et un service de reconnaissance vocale.
    ComponentName reco = new ComponentName("com.google.android.tts", "Reconnaissance");
    shadowOf(appli.getPackageManager()).addServiceIfNotPresent(reco);
    shadowOf(appli.getPackageManager()).addIntentFilterForService(reco, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    // Une sonnerie par défaut que le lecteur de médias sait jouer (5 s, rejouée en boucle) et
    // un volume de sonnerie, comme sur un téléphone.
    ShadowMediaPlayer.addMediaInfo(sonnerie, new ShadowMediaPlayer.MediaInfo(5_000, 0));
    ShadowMediaPlayer.setCreateListener((lecteur, ombre) -> lecteurs.add(lecteur));
    AudioManager son = (AudioManager) appli.getSystemService(Context.AUDIO_SERVICE);
    son.setStreamVolume(AudioManager.STREAM_RING, son.getStreamMaxVolume(AudioManager.STREAM_RING) * 2 / 3, 0);
    // Le disque du dossier de l'appli : les chiffres du disque où il est vraiment.
    File donnees = new File(appli.getApplicationInfo().dataDir);
    ShadowStatFs.registerStats(donnees, (int) (donnees.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
        (int) (donnees.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (donnees.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    OmbreFirebaseMessaging.projet(appli);
    PackageInfo webview = new PackageInfo();
    webview.packageName = "com.google.android.webview";
    webview.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webview);
    controleur = Robolectric.buildActivity(MainActivity.class,
        intention != null ? intention : new Intent(Intent.ACTION_MAIN)).setup();
    activite = controleur.get();
    avancer();
  }

  public Bridge pont() { return activite.getBridge(); }

  static void versLaPage(String script) {
    String prefixe = "window.Capacitor.fromNative(";
    journal.add("page ← " + (script.startsWith(prefixe)
        ? script.substring(prefixe.length(), script.length() - 1) : script));
  }

  /** Un appel de la page, « Plugin.methode » ; renvoie son callbackId. */
  public String appeler(String plugin, String methode, JSONObject options) throws Exception {
    String id = String.valueOf(++rappels);
    Object pont = ((ShadowWebView) shadowOf(pont().getWebView())).getJavascriptInterface("androidBridge");
    pont.getClass().getMethod("postMessage", String.class).invoke(pont, new JSONObject()
        .put("type", "message").put("callbackId", id).put("pluginId", plugin)
        .put("methodName", methode).put("options", options != null ? options : new JSONObject())
        .toString());
    avancer();
    return id;
  }

  /** Le dernier message reçu par la page pour cet appel, ou null. */
  public JSONObject reponse(String id) throws Exception {
    synchronized (journal) {
      for (int i = journal.size() - 1; i >= 0; i--) {
        String l = journal.get(i);
        if (!l.startsWith("page ← {")) continue;
        JSONObject m = new JSONObject(l.substring(7));
        if (id.equals(m.optString("callbackId"))) return m;
      }
    }
    return null;
  }

  /** Les données de la réponse à cet appel ; une erreur si l'appel est rejeté. */
  public JSONObject donnees(String id) throws Exception {
    JSONObject m = reponse(id);
    if (m == null) throw new AssertionError("pas de réponse à l'appel " + id + " : " + journal);
    if (!m.getBoolean("success")) throw new AssertionError("rejeté : " + m.getJSONObject("error"));
    return m.optJSONObject("data") != null ? m.getJSONObject("data") : new JSONObject();
  }

  /** Une position du GPS, remise au LocationManager d'Android. */
  public void position(double lat, double lon, float precision) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAccuracy(precision);
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf((LocationManager) appli.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    avancer();
  }

  /** La personne touche le bouton de ce nom dans le dernier dialogue affiché. */
  public void toucher(String bouton) {
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    for (int quel : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
      if (d.getButton(quel) != null && bouton.contentEquals(d.getButton(quel).getText())) d.getButton(quel).performClick();
    }
    avancer();
  }

  /** Une poussée de Firebase Cloud Messaging, remise au service de messagerie de l'appli. */
  public void pousser(JSONObject donnees) {
    RemoteMessage.Builder m = new RemoteMessage.Builder("rando");
    for (java.util.Iterator<String> c = donnees.keys(); c.hasNext(); ) {
      String cle = c.next();
      m.addData(cle, donnees.optString(cle));
    }
    Robolectric.buildService(AppelService.class).create().get().onMessageReceived(m.build());
    avancer();
  }

  /** Une mesure d'un capteur du téléphone. */
  public void capteur(int type, float... valeurs) {
    SensorManager capteurs = (SensorManager) appli.getSystemService(Context.SENSOR_SERVICE);
    Sensor s = capteurs.getDefaultSensor(type);
    shadowOf(capteurs).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, valeurs)
        .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), s);
    avancer();
  }

  /** Le temps passe. */
  public void attendre(Duration duree) {
    shadowOf(Looper.getMainLooper()).idleFor(duree);
    avancer();
  }

  /** Fait tourner l'appli jusqu'à ce qu'elle se taise (fils, boucles, services). */
  public void avancer() {
    long calme = 0;
    for (int tour = 0; tour < 400 && calme < 6; tour++) {
      int avant = journal.size();
      for (Looper l : ShadowLooper.getAllLoopers()) {
        if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
      }
      shadowOf(Looper.getMainLooper()).idle();
      boolean bouge = hote();
      if (bouge || journal.size() != avant) calme = 0;
      else { calme++; try { Thread.sleep(25); } catch (InterruptedException e) { return; } }
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private boolean hote() {
    boolean bouge = false;
    ShadowActivity ombre = shadowOf(activite);
    ShadowActivity.PermissionsRequest demande = ombre.getLastRequestedPermission();
    if (demande != null && vus.add(demande)) {
      int[] reponses = new int[demande.requestedPermissions.length];
      if (accorder) shadowOf(appli).grantPermissions(demande.requestedPermissions);
      else shadowOf(appli).denyPermissions(demande.requestedPermissions);
      java.util.Arrays.fill(reponses, accorder ? PackageManager.PERMISSION_GRANTED
          : PackageManager.PERMISSION_DENIED);
      journal.add("autorisation " + (accorder ? "accordée" : "refusée") + " : "
          + String.join(", ", demande.requestedPermissions));
      activite.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, reponses);
      bouge = true;
    }
    for (Intent i; (i = ombre.getNextStartedActivity()) != null || (i = shadowOf(appli).getNextStartedActivity()) != null; ) {
      journal.add("activité → " + i.toUri(0));
      ouvertes.add(i);
      bouge = true;
    }
    for (Intent i; (i = shadowOf(appli).getNextStartedService()) != null; ) {
      try {
        Class<? extends Service> classe = (Class) Class.forName(i.getComponent().getClassName());
        ServiceController<? extends Service> s = services.get(classe);
        if (s == null) services.put(classe, s = Robolectric.buildService(classe, i).create());
        s.withIntent(i).startCommand(0, ++rappels);
        journal.add("service démarré : " + classe.getSimpleName());
      } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
      bouge = true;
    }
    for (Intent i; (i = shadowOf(appli).getNextStoppedService()) != null; ) {
      bouge |= arreter(i.getComponent().getClassName());
    }
    for (ServiceController<? extends Service> s : new ArrayList<>(services.values())) {
      if (shadowOf(s.get()).isStoppedBySelf()) bouge |= arreter(s.get().getClass().getName());
    }
    NotificationManager nm = (NotificationManager) appli.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      if (vus.add(n)) {
        journal.add("notification → " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
            + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        bouge = true;
      }
    }
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d instanceof AlertDialog && d.isShowing() && vus.add(d)) {
        journal.add("dialogue → " + shadowOf((AlertDialog) d).getTitle() + " | "
            + shadowOf((AlertDialog) d).getMessage());
        bouge = true;
      }
    }
    PowerManager.WakeLock verrou = ShadowPowerManager.getLatestWakeLock();
    if (verrou != null && verrou.isHeld() && !Integer.valueOf(shadowOf(verrou).getTimesHeld()).equals(tenus.put(verrou, shadowOf(verrou).getTimesHeld()))) {
      journal.add("verrou d'éveil → " + shadowOf(verrou).getTag());
      bouge = true;
    }
    long[] vibration = shadowOf((Vibrator) appli.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    if (vibration != null && vus.add(vibration)) {
      journal.add("vibration → " + java.util.Arrays.toString(vibration));
      bouge = true;
    }
    for (MediaPlayer m : lecteurs.toArray(new MediaPlayer[0])) {
      boolean joue = shadowOf(m).getState() == ShadowMediaPlayer.State.STARTED;
      if (sonnerie.equals(shadowOf(m).getDataSource()) && (joue ? sonnent.add(m) : sonnent.remove(m))) {
        journal.add("sonnerie → " + (joue ? "joue" : "arrêtée"));
        bouge = true;
      }
    }
    List<ShadowLog.LogItem> tous = ShadowLog.getLogs();
    for (; logs < tous.size(); logs++) {
      ShadowLog.LogItem l = tous.get(logs);
      if (l.type >= Log.INFO) journal.add("log " + "??VDIWEA".charAt(l.type) + "/" + l.tag + " : " + l.msg);
    }
    return bouge;
  }

  private boolean arreter(String classe) {
    for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : services.entrySet()) {
      if (e.getKey().getName().equals(classe)) {
        services.remove(e.getKey()).destroy();
        journal.add("service arrêté : " + e.getKey().getSimpleName());
        return true;
      }
    }
    return false;
  }

  /** Le service en cours de cette classe, ou null. */
  @SuppressWarnings("unchecked")
  public <S extends Service> S service(Class<S> classe) {
    ServiceController<? extends Service> s = services.get(classe);
    return s == null ? null : (S) s.get();
  }
}
