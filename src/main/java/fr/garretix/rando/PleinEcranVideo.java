/*
 * Shows a web video in full screen by adding the WebView's custom view over the window's decor
 * view. While it is shown, system bars are hidden and orientation follows the sensor.
 * `onShowCustomView` and `onHideCustomView` share `vue`, `rappel` and `orientationAvant`; a
 * non-null `vue` means a video is currently full screen. A back callback, enabled only during that
 * time, sends the back button to `onHideCustomView`, which undoes each change before telling the
 * WebView the view is gone.
 */
package fr.garretix.rando;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * Lecture vidéo en plein écran intégré : la vidéo remplit l'écran
 * (orientation suivant le capteur, barres système masquées) le temps de
 * la lecture — glisser du bord les fait revenir.
 */
public class PleinEcranVideo extends BridgeWebChromeClient {

    private final AppCompatActivity activite;
    private View vue;
    private WebChromeClient.CustomViewCallback rappel;
    private int orientationAvant;

    /** Le bouton « retour » ferme la vidéo au lieu de quitter l'appli. */
    private final OnBackPressedCallback retour = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            onHideCustomView();
        }
    };

    public PleinEcranVideo(Bridge bridge, AppCompatActivity activite) {
        super(bridge);
        this.activite = activite;
        // The callback starts disabled, so back behaves normally until a video goes full screen;
        // passing the activity as owner ties the callback to its lifecycle.
        activite.getOnBackPressedDispatcher().addCallback(activite, retour);
    }

    @Override
    public void onShowCustomView(View vue, WebChromeClient.CustomViewCallback callback) {
        // A second request while one video is showing is refused at once through its own callback,
        // and the first stays up.
        if (this.vue != null) {
            callback.onCustomViewHidden();
            return;
        }
        this.vue = vue;
        this.rappel = callback;

        vue.setBackgroundColor(Color.BLACK);
        FrameLayout decor = (FrameLayout) activite.getWindow().getDecorView();
        decor.addView(vue, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        // Cache les barres système ; glisser du bord les rappelle
        // temporairement.
        WindowInsetsControllerCompat vitre =
            WindowCompat.getInsetsController(activite.getWindow(), decor);
        vitre.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        vitre.hide(WindowInsetsCompat.Type.systemBars());

        // Saved before being replaced by SENSOR, so hiding restores whatever the activity had
        // requested.
        orientationAvant = activite.getRequestedOrientation();
        activite.setRequestedOrientation(
            ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        retour.setEnabled(true);
    }

    @Override
    public void onHideCustomView() {
        // Hiding when nothing is shown, such as a second back press, does nothing.
        if (vue == null) return;
        FrameLayout decor = (FrameLayout) activite.getWindow().getDecorView();
        decor.removeView(vue);
        WindowInsetsControllerCompat vitre =
            WindowCompat.getInsetsController(activite.getWindow(), decor);
        vitre.show(WindowInsetsCompat.Type.systemBars());
        activite.setRequestedOrientation(orientationAvant);
        retour.setEnabled(false);
        // The fields are cleared before the callback runs, so any call back into this method
        // returns at the guard above.
        WebChromeClient.CustomViewCallback ancien = rappel;
        vue = null;
        rappel = null;
        if (ancien != null) {
            ancien.onCustomViewHidden();
        }
    }
}
