/*
 * Builds GPX 1.1 text from a flat [lng, lat, …] array and delivers it. save writes it to a
 * Downloads subfolder, through MediaStore from API 29 and to the app's external Downloads
 * directory before that. remove deletes that copy, and share writes a cache copy and opens the
 * share sheet through FileProvider. All three derive the file name with fileName, so save and
 * remove reach the same file for the same trace name.
 */
package fr.garretix.rando;

import android.app.Activity;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Partage des traces : écriture d'un GPX à partir d'une ligne [lng,
 * lat, lng, lat…] et feuille de partage Android.
 */
public final class TraceShare {

    private TraceShare() {
    }

    /**
     * Nom de fichier pour une trace : les caractères interdits sont remplacés
     * par « - » et le nom est limité à 80 caractères.
     */
    public static String fileName(String name) {
        // Each run of forbidden characters, newlines and tabs included, becomes one dash, e.g.
        // "Col: Nord/Sud" gives "Col- Nord-Sud.gpx". The 80-character cut applies before the
        // extension, so results are at most 84 characters.
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]+", "-").trim();
        if (safe.isEmpty()) safe = "trace";
        if (safe.length() > 80) safe = safe.substring(0, 80);
        return safe + ".gpx";
    }

    private static String esc(String s) {
        // "&" is replaced first; otherwise the "&" of the entities added afterwards would be
        // escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String gpx(String name, double[] line) {
        StringBuilder b = new StringBuilder();
        b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        b.append("<gpx version=\"1.1\" creator=\"Mountain Buddies\" ");
        b.append("xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        b.append("  <metadata><name>").append(esc(name)).append("</name></metadata>\n");
        b.append("  <trk>\n    <name>").append(esc(name)).append("</name>\n    <trkseg>\n");
        // Reads pairs as [lng, lat] and writes them as lat/lon; an odd trailing value is ignored.
        // E.g. [6.86, 45.83] gives lat="45.830000" lon="6.860000". Locale.US keeps "." as the
        // decimal separator whatever the device locale. An empty array yields an empty trkseg.
        for (int i = 0; i + 1 < line.length; i += 2) {
            b.append(String.format(java.util.Locale.US,
                    "      <trkpt lat=\"%.6f\" lon=\"%.6f\"/>\n", line[i + 1], line[i]));
        }
        b.append("    </trkseg>\n  </trk>\n</gpx>\n");
        return b.toString();
    }

    /** Sous-dossier des sorties sauvegardées dans Téléchargements. */
    public static final String FOLDER = "Mountain Buddies";

    /**
     * Also passed as the share intent's type.
     */
    private static final String MIME = "application/gpx+xml";
    /** Chemin affiché à l'utilisateur (forme Android, où se trouve le fichier). */
    public static final String SHOWN_FOLDER = "Téléchargements/" + FOLDER;

    /**
     * Looks up the MediaStore Downloads entry with this display name in the FOLDER subfolder,
     * written in the same form save uses for RELATIVE_PATH. Returns its content URI with the row
     * ID appended, or null below API 29, when there is no match, or on any exception.
     */
    private static android.net.Uri find(android.content.ContentResolver cr, String fileName) {
        // Recherche du fichier dans MediaStore (Android 10 et plus).
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return null;
        try (android.database.Cursor c = cr.query(
                android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{android.provider.MediaStore.Downloads._ID},
                android.provider.MediaStore.Downloads.DISPLAY_NAME + "=? AND "
                        + android.provider.MediaStore.Downloads.RELATIVE_PATH + "=?",
                new String[]{fileName,
                        android.os.Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER + "/"},
                null)) {
            if (c != null && c.moveToFirst()) {
                return android.net.Uri.withAppendedPath(
                        android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        String.valueOf(c.getLong(0)));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Enregistre le GPX dans Téléchargements/Mountain Buddies et renvoie le
     * chemin ; un fichier existant n'est remplacé que si overwrite est vrai.
     */
    public static String save(android.content.Context ctx, String name, double[] line,
                              boolean overwrite) throws Exception {
        // The same name string goes to both fileName and the GPX <name>; only the file name is
        // sanitised.
        String fileName = fileName(name);
        byte[] content = gpx(name, line).getBytes(StandardCharsets.UTF_8);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            android.content.ContentResolver cr = ctx.getContentResolver();
            android.net.Uri existing = find(cr, fileName);
            // An existing file with overwrite false is left untouched, and the same displayed path
            // is returned as after a write.
            if (existing != null && !overwrite) return SHOWN_FOLDER + "/" + fileName;
            // Replaces by deleting and inserting a new entry rather than writing into the old one.
            if (existing != null) cr.delete(existing, null, null);
            android.content.ContentValues v = new android.content.ContentValues();
            v.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, fileName);
            v.put(android.provider.MediaStore.Downloads.MIME_TYPE, MIME);
            v.put(android.provider.MediaStore.Downloads.RELATIVE_PATH,
                    android.os.Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER + "/");
            android.net.Uri uri = cr.insert(
                    android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (uri == null) throw new IllegalStateException("Téléchargements inaccessible");
            try (OutputStream out = cr.openOutputStream(uri)) {
                out.write(content);
            } catch (Exception e) {
                // Removes the just-inserted entry so a failed write leaves no empty file, then
                // rethrows for the caller.
                cr.delete(uri, null, null);
                throw e;
            }
            return SHOWN_FOLDER + "/" + fileName;
        }
        // Android 9 et moins : dossier Téléchargements propre à l'appli.
        java.io.File dir = new java.io.File(
                ctx.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), FOLDER);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("dossier impossible à créer");
        }
        java.io.File f = new java.io.File(dir, fileName);
        // Same overwrite rule as above, but the absolute file path is returned instead of
        // SHOWN_FOLDER.
        if (f.exists() && !overwrite) return f.getAbsolutePath();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            out.write(content);
        } catch (Exception e) {
            // Deletes the partly written file before rethrowing.
            f.delete();
            throw e;
        }
        return f.getAbsolutePath();
    }

    /** Supprime la sauvegarde d'une trace. */
    public static void remove(android.content.Context ctx, String name) {
        String fileName = fileName(name);
        // Every failure is swallowed, and a missing file is a no-op.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.net.Uri uri = find(ctx.getContentResolver(), fileName);
                if (uri != null) ctx.getContentResolver().delete(uri, null, null);
            } else {
                java.io.File f = new java.io.File(new java.io.File(
                        ctx.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS),
                        FOLDER), fileName);
                if (f.exists()) f.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /** Écrit le GPX dans un fichier temporaire et ouvre la feuille de partage. */
    public static void share(Activity act, String name, double[] line) throws Exception {
        java.io.File dir = new java.io.File(act.getCacheDir(), "partage");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("dossier impossible à créer");
        }
        // A trace with the same sanitised name overwrites the previous cache copy.
        java.io.File f = new java.io.File(dir, fileName(name));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            out.write(gpx(name, line).getBytes(StandardCharsets.UTF_8));
        }
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
                act, act.getPackageName() + ".fileprovider", f);
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND)
                .setType(MIME)
                .putExtra(android.content.Intent.EXTRA_STREAM, uri)
                .putExtra(android.content.Intent.EXTRA_SUBJECT, "Trace « " + name + " »")
                .putExtra(android.content.Intent.EXTRA_TEXT,
                        "Trace « " + name + " » (fichier GPX, à ouvrir avec Mountain Buddies ou une appli de rando).")
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        act.startActivity(android.content.Intent.createChooser(send, "Partager la trace"));
    }
}
