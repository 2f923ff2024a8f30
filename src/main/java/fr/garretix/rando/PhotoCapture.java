package fr.garretix.rando;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

// Ouvre l'appareil photo : d'abord en mode photo, sinon par la capture d'image.
public final class PhotoCapture {
  private PhotoCapture() {}

  public static boolean open(Activity activity) {
    Intent[] essais = {
      new Intent("android.media.action.STILL_IMAGE_CAMERA"),
      new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    };
    for (Intent intent : essais) {
      // An action with no handling app throws, and the next intent is tried. The method returns
      // false only when both fail.
      try { activity.startActivity(intent); return true; }
      catch (Exception e) { /* intention suivante */ }
    }
    return false;
  }
}
