/*
 * Measures how much disk space the app uses and splits it by kind of data. measure walks the
 * internal data directory, the external files directory and the external cache directory with
 * walk, which adds each file's size and count to the category that category picks from its
 * relative path. The categories are then sorted by size and folded into a JSON report. Cache bytes
 * are kept apart from data bytes. The report also gives the APK size from apkSize, possibly raised
 * by StorageStatsManager, and the free space on the volume.
 */
package fr.garretix.rando;

import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mesure l'occupation disque de l'appli et la répartit par type de données.
 */
public final class StorageUsage {

    /**
     * Only static members; no instance is ever built.
     */
    private StorageUsage() {
    }

    /**
     * category returns this exact constant, and measure compares against it to move these bytes
     * into "cache" instead of "donnees".
     */
    static final String CACHE = "Cache temporaire";

    /**
     * Returns {appli, donnees, cache, libre, detail}; each detail entry is {nom, octets,
     * fichiers}, largest first. The whole recursive walk runs on the caller's thread, so callers
     * must keep it off the UI thread.
     */
    public static JSONObject measure(Context ctx) throws JSONException {
        // nom de catégorie → {octets, fichiers}
        Map<String, long[]> cats = new LinkedHashMap<>();

        // Falls back to the parent of the files directory when dataDir is null.
        File dataDir = ctx.getApplicationInfo().dataDir != null
                ? new File(ctx.getApplicationInfo().dataDir)
                : ctx.getFilesDir().getParentFile();
        // The empty prefix marks the root walk: only here is a top-level "lib" skipped, and paths
        // such as "cache/…" or "files/tiles/…" match category's prefix rules.
        if (dataDir != null) walk(dataDir, "", cats);
        File ext = ctx.getExternalFilesDir(null);
        // With the "externe/" prefix, external files never match the "files/" or "cache/" prefix
        // rules, so only substring and suffix rules apply, e.g. "externe/tracks/a.gpx" gives
        // "Traces GPS".
        if (ext != null) walk(ext, "externe/", cats);
        File extCache = ctx.getExternalCacheDir();
        // The "cache/" prefix puts every external cache file into the CACHE category, alongside
        // the internal cache directory.
        if (extCache != null) walk(extCache, "cache/", cats);

        List<Map.Entry<String, long[]>> liste = new ArrayList<>(cats.entrySet());
        // Sorts by bytes, descending; List.sort is stable, so categories of equal size keep the
        // order in which walk first met them.
        liste.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));

        long donnees = 0;
        long cache = 0;
        JSONArray detail = new JSONArray();
        for (Map.Entry<String, long[]> e : liste) {
            // E.g. cache at 3 MB and SCAN 25 tiles at 40 MB give cache = 3 MB and donnees = 40 MB;
            // every category still gets a detail entry.
            if (e.getKey().equals(CACHE)) cache += e.getValue()[0];
            else donnees += e.getValue()[0];
            detail.put(new JSONObject()
                    .put("nom", e.getKey())
                    .put("octets", e.getValue()[0])
                    .put("fichiers", e.getValue()[1]));
        }

        // Baseline from the APK files on disk. If the stats query below throws, the exception is
        // swallowed and this value stands.
        long appli = apkSize(ctx.getApplicationInfo());
        // StorageStatsManager exists from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                StorageStatsManager s = ctx.getSystemService(StorageStatsManager.class);
                // On retient la plus grande des deux estimations.
                appli = Math.max(appli,
                        s.queryStatsForPackage(StorageManager.UUID_DEFAULT,
                                ctx.getPackageName(), android.os.Process.myUserHandle()).getAppBytes());
            } catch (Exception ignored) {
            }
        }
        // Free bytes on the volume that holds the files directory, not the total size of that
        // volume.
        long libre = new StatFs(ctx.getFilesDir().getAbsolutePath()).getAvailableBytes();
        return new JSONObject()
                .put("appli", appli)
                .put("donnees", donnees)
                .put("cache", cache)
                .put("libre", libre)
                .put("detail", detail);
    }

    /** Classe un chemin relatif (éventuellement préfixé « externe/ » ou « cache/ »). */
    static String category(String p) {
        // Matching is case-insensitive. The rules are tested in order and the first match wins, so
        // "files/tiles/scan25/x.jpg" counts as SCAN 25 tiles, not as a photo.
        p = p.toLowerCase();
        if (p.startsWith("cache/") || p.startsWith("code_cache/")) return CACHE;
        if (p.startsWith("files/tiles/scan25")) return "Tuiles SCAN 25";
        // Both prefixes give the same label; "files/tiles/plan" alone already covers "planign".
        if (p.startsWith("files/tiles/planign") || p.startsWith("files/tiles/plan"))
            return "Tuiles Plan IGN";
        if (p.startsWith("files/tiles/mnt")) return "Relief (ombres)";
        if (p.startsWith("files/tiles/slopes")) return "Tuiles des pentes";
        if (p.startsWith("files/tiles/")) return "Autres tuiles";
        if (p.startsWith("files/mbgl-offline") || p.contains("/mbgl-"))
            return "Cartes hors ligne (SCAN 25, Plan IGN)";
        // From here, contains matches anywhere in the path, folder names included, e.g.
        // "files/skitour/a.gpx" counts as ski outings, not as GPS traces.
        if (p.contains("skitour")) return "Sorties ski (skitour)";
        if (p.contains("trace") || p.contains("track") || p.endsWith(".gpx"))
            return "Traces GPS";
        if (p.contains("photo") || p.endsWith(".jpg") || p.endsWith(".jpeg")) return "Photos";
        if (p.startsWith("app_webview/") || p.startsWith("app_textures/"))
            return "Stockage web (page de l'appli)";
        if (p.startsWith("shared_prefs/")) return "Réglages";
        if (p.startsWith("databases/")) return "Bases de données";
        if (p.startsWith("files/style-")) return "Styles de carte";
        return "Autres fichiers";
    }

    /**
     * Depth-first walk that adds each file's length to cat[0] and 1 to cat[1] of its category. The
     * category's array is created the first time one of its files is seen. listFiles returns null
     * for an unreadable path or a non-directory, and the walk then returns silently.
     */
    private static void walk(File f, String prefix, Map<String, long[]> cats) {
        File[] kids = f.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            String rel = prefix + k.getName();
            // Le dossier lib à la racine n'est pas compté.
            if (prefix.isEmpty() && k.getName().equals("lib")) continue;
            if (k.isDirectory()) {
                // Les liens symboliques ne sont pas suivis, pour ne pas
                // compter deux fois un même arbre.
                if (isLink(k)) continue;
                walk(k, rel + "/", cats);
            } else {
                long[] cat = cats.get(category(rel));
                if (cat == null) {
                    cat = new long[2];
                    cats.put(category(rel), cat);
                }
                cat[0] += k.length();
                cat[1]++;
            }
        }
    }

    /** Vrai si le dossier est un lien symbolique (ou si son chemin canonique est illisible). */
    private static boolean isLink(File dir) {
        try {
            File parent = dir.getParentFile();
            File probe = parent == null
                    ? dir
                    : new File(parent.getCanonicalFile(), dir.getName());
            return !probe.getCanonicalFile().equals(probe.getAbsoluteFile());
        } catch (IOException e) {
            return true;
        }
    }

    /** Taille de l'APK et de ses parties (splits). */
    private static long apkSize(ApplicationInfo ai) {
        // Sums the base APK and every split APK. A null sourceDir or no splits adds 0, and
        // File.length gives 0 for a missing file.
        long total = 0;
        if (ai.sourceDir != null) total += new File(ai.sourceDir).length();
        if (ai.splitSourceDirs != null) {
            for (String s : ai.splitSourceDirs) total += new File(s).length();
        }
        return total;
    }
}
