package fr.garretix.rando;

import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Coquille de l'app : enregistre les plugins natifs Capacitor et prépare la WebView.
 */
public class MainActivity extends BridgeActivity {
  private boolean appel;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Lu avant que le pont ne passe l'intention aux plugins, qui en retirent l'appel.
    appel = getIntent() != null && getIntent().hasExtra("appel");
    // Plugins natifs Capacitor (classes dans ce même package).
    registerPlugin(EcoLocationPlugin.class);
    registerPlugin(BenchLogPlugin.class);
    registerPlugin(BatterySettingsPlugin.class);
    registerPlugin(PocketModePlugin.class);
    registerPlugin(PhotoPlugin.class);
    registerPlugin(WeatherPlugin.class);
    registerPlugin(StorageUsagePlugin.class);
    registerPlugin(TraceFilePlugin.class);
    registerPlugin(PhotosRecuesPlugin.class);
    registerPlugin(TraceWakePlugin.class);
    registerPlugin(TraceSharePlugin.class);
    registerPlugin(BuddiesPlugin.class);
    Saveur.plugins(this);
    super.onCreate(savedInstanceState);
    // Lecture des vidéos en plein écran.
    getBridge().getWebView().setWebChromeClient(
        new PleinEcranVideo(getBridge(), this));
    Saveur.demarrer(this);
    PocketMode.init(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Ouverte par une alerte "appel" : allumer l'écran et passer au-dessus de l'écran
    // verrouillé (API 27+). Après le mode poche, qui règle ces drapeaux à chaque démarrage.
    if (appel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
    appel = false;
  }
}
