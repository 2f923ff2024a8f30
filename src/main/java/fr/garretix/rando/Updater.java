/*
 * Checks for a newer build by reading a JSON manifest from URLs tried in order, comparing its
 * build number with the installed version code. On the user's approval it downloads the flavor's
 * APK into the cache with a progress dialog, then opens the system installer through a
 * FileProvider URI. init stores the flavor in preferences and schedules a periodic worker. The
 * worker reads that flavor back and records the highest new build seen under "notifie", without
 * showing anything. checkNow runs the check on a background thread and posts its dialogs to the
 * main looper.
 */
package fr.garretix.rando;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// Mise à jour : version.json (asset de la dernière release GitHub, avec repli
// domicile), téléchargement avec progression dans un dialogue, puis
// ouverture de l'installeur système.

public final class Updater {

  private static final String TAG = "Updater";
  /**
   * Names both the preference file and the notification channel the worker deletes.
   */
  private static final String CHANNEL = "maj";
  // Pris dans l'ordre : l'asset de la release si GitHub répond, sinon le domicile.
  private static final String[] VERSION_URLS = {
    "https://github.com/example-user/example-app/releases/latest/download/version.json",
    "https://updates.example/app/apk/version.json",
  };

  /**
   * Build number and APK URL for one flavor, as parsed from the manifest.
   */
  static final class Release {
    final int build;
    final String apkUrl;
    Release(int build, String apkUrl) {
      this.build = build;
      this.apkUrl = apkUrl;
    }
  }

  private Updater() {}

  public static void init(Activity activity, String flavor) {
    // La saveur est notée avant la mise en file : la première vérification peut partir aussitôt.
    activity.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE)
      .edit().putString("app", flavor).apply();
    // Runs every 12 hours, only while a network is connected.
    PeriodicWorkRequest req =
      new PeriodicWorkRequest.Builder(CheckWorker.class, 12, TimeUnit.HOURS)
        .setConstraints(new Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build();
    // KEEP leaves an already queued "verif-maj" schedule untouched, so calling init at each launch
    // does not restart the period.
    WorkManager.getInstance(activity)
      .enqueueUniquePeriodicWork("verif-maj", ExistingPeriodicWorkPolicy.KEEP, req);
  }

  // Vérifie et propose la mise à jour ; si manual, dit aussi quand tout va bien.
  public static void checkNow(Activity activity, String flavor, boolean manual) {
    // fetch and versionCode block on the network and the package manager, so they run off the main
    // thread.
    new Thread(() -> {
      Release r = fetch(flavor);
      int current = versionCode(activity);
      new Handler(Looper.getMainLooper()).post(() -> {
        // No dialog is shown on an activity that finished while the request ran.
        if (activity.isFinishing()) return;
        if (r == null) {
          if (manual) toastDialog(activity, "Impossible de vérifier les mises à jour (pas de réseau ?).");
          return;
        }
        // Only a strictly higher build offers the install: manifest 42 against installed 41 shows
        // the dialog; against 42 only a manual check says all is up to date.
        if (r.build > current) {
          new AlertDialog.Builder(activity)
            .setTitle("Nouvelle version disponible")
            .setMessage("Version " + r.build + " (installée : " + current + ").\nL'installer maintenant ?")
            .setPositiveButton("Installer", (d, w) -> download(activity, r))
            .setNegativeButton("Plus tard", null)
            .show();
        } else if (manual) {
          toastDialog(activity, "L'appli est à jour (version " + current + ").");
        }
      });
    }).start();
  }

  private static void toastDialog(Activity activity, String msg) {
    new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton("OK", null).show();
  }

  // Le manifeste donne l'URL de l'APK propre à chaque flavor.
  static Release fetch(String flavor) {
    // The first URL giving parsable JSON with "build" and apk.<flavor> wins. Any exception (HTTP
    // error, bad JSON, missing flavor key) moves on to the next URL. Null means every URL failed.
    for (String url : VERSION_URLS) {
      try {
        JSONObject root = new JSONObject(new String(get(url), "UTF-8"));
        return new Release(root.getInt("build"),
          root.getJSONObject("apk").getString(flavor));
      } catch (Exception e) {
        Log.i(TAG, "pas de version.json à " + url + " : " + e.getMessage());
      }
    }
    return null;
  }

  /**
   * Redirects are followed, with a 15 s connect and 60 s read timeout. getResponseCode sends the
   * request, and any final status other than 200 throws.
   */
  private static HttpURLConnection open(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(60000);
    c.setInstanceFollowRedirects(true);
    c.setRequestProperty("Cache-Control", "no-cache");
    if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
    return c;
  }

  /**
   * Reads the whole body into memory in 8 KB chunks. The manifest is small.
   */
  private static byte[] get(String url) throws Exception {
    try (InputStream in = open(url).getInputStream();
         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return out.toByteArray();
    }
  }

  static int versionCode(Context c) {
    try {
      PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
      // getLongVersionCode exists from API 28. Any failure returns 0, so every manifest build
      // above 0 then counts as newer.
      return (int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
    } catch (Exception e) { return 0; }
  }

  // ---------- téléchargement avec progression, dans l'appli ----------

  static void download(Activity activity, Release r) {
    // Android 8+ : cette appli n'a pas le droit d'installer. On mène droit au
    // réglage au lieu de télécharger pour échouer à la fin.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
      // Without the install permission, nothing is downloaded. The dialog leads to the setting,
      // and the user must press "Installer" again afterwards.
      new AlertDialog.Builder(activity)
        .setTitle("Une autorisation d'abord")
        .setMessage("Android va te demander d'autoriser cette appli à installer des mises à jour. Active l'option, puis reviens et appuie à nouveau sur « Installer ».")
        .setPositiveButton("Ouvrir le réglage", (d, w) ->
          activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName()))))
        .setNegativeButton("Annuler", null)
        .show();
      return;
    }

    // Not cancellable. Both the success and the failure path dismiss it.
    AlertDialog progress = new AlertDialog.Builder(activity)
      .setTitle("Téléchargement de la mise à jour")
      .setMessage("0 %")
      .setCancelable(false)
      .show();
    Handler ui = new Handler(Looper.getMainLooper());

    new Thread(() -> {
      // Same file each time; FileOutputStream truncates any earlier download.
      File dir = new File(activity.getCacheDir(), "maj");
      dir.mkdirs();
      File apk = new File(dir, "mise-a-jour.apk");
      try {
        HttpURLConnection c = open(r.apkUrl);
        // -1 when the server sends no length, which switches progress to megabytes.
        long total = c.getContentLengthLong();
        try (InputStream in = c.getInputStream();
             OutputStream out = new FileOutputStream(apk)) {
          byte[] buf = new byte[65536];
          long read = 0;
          int pct = -1;
          int n;
          while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            read += n;
            // With a known length, 3 MB read of 12 MB gives 25 %. Without it, the count is whole
            // millions of bytes. A message is posted only when the value changes.
            int now = (int) (total > 0 ? read * 100 / total : read / 1000000);
            if (now != pct) {
              pct = now;
              String msg = total > 0 ? pct + " %" : pct + " Mo";
              ui.post(() -> progress.setMessage(msg));
            }
          }
        }
        // Runs after try-with-resources closed the file, so the installer sees it complete. The
        // read grant lets the installer open the content URI.
        ui.post(() -> {
          progress.dismiss();
          Uri uri = FileProvider.getUriForFile(activity,
            activity.getPackageName() + ".fileprovider", apk);
          activity.startActivity(new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        });
      } catch (Exception e) {
        // Any HTTP or I/O failure closes the progress dialog and shows the reason.
        ui.post(() -> {
          progress.dismiss();
          toastDialog(activity, "Téléchargement impossible : " + e.getMessage());
        });
      }
    }).start();
  }

  // ---------- vérification de fond ----------

  public static class CheckWorker extends Worker {
    public CheckWorker(Context c, WorkerParameters p) { super(c, p); }

    /**
     * Always reports success, even when fetch fails, so WorkManager does not retry before the next
     * period.
     */
    @Override public Result doWork() {
      Context c = getApplicationContext();
      SharedPreferences prefs = c.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
      Release r = fetch(prefs.getString("app", ""));
      if (r == null) return Result.success();
      if (r.build <= versionCode(c)) return Result.success();
      // "notifie" holds the highest build already recorded. With 42 stored and a manifest of 42,
      // nothing happens again.
      if (prefs.getInt("notifie", 0) >= r.build) return Result.success();
      prefs.edit().putInt("notifie", r.build).apply();
      // Aucune notification n'est affichée : on supprime l'ancien canal, la
      // proposition de mise à jour passe par checkNow.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
          .deleteNotificationChannel(CHANNEL);
      }
      return Result.success();
    }
  }
}
