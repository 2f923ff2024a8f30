// Stand-in (hôte Android) : la WebView de Robolectric, plus ce qu'il manque au pont de
// Capacitor. Chaque script que l'appli envoie à la page (réponses et événements,
// window.Capacitor.fromNative(...)) est remis au Telephone, qui le note pour la page.
package hote;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class OmbreWebView extends ShadowWebView {
  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    Telephone.versLaPage(script);
  }
}
