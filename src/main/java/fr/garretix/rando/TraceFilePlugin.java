/*
 * Hands trace files to the web layer in two ways. VIEW or SEND intents, seen at load and on new
 * intents, are read on a background thread and sent as an "opened" event. pick opens the document
 * picker, and picked resolves the calling JS promise with the file's name and text. Both ways use
 * readText, which caps reading at 30 MiB and decodes UTF-8, and displayName. A boolean extra
 * written into a handled intent stops a repeat delivery from sending it again. The last picked URI
 * is kept in SharedPreferences so the next picker opens near it.
 */
package fr.garretix.rando;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Ouvre un fichier de trace (GPX…) partagé directement vers l'appli («
 * ouvrir avec » depuis une autre appli) et le transmet à l'interface web
 * sous forme d'événement « opened » ({ name, text }).
 */
@CapacitorPlugin(name = "TraceFile")
public class TraceFilePlugin extends Plugin {

    /**
     * 30 MiB = 31,457,280 bytes, the largest text readText will buffer.
     */
    private static final int MAX_BYTES = 30 * 1024 * 1024;
    /**
     * Key of the last picked document URI, stored in the PREFS preferences file.
     */
    private static final String LAST = "dernierDossier";
    private static final String PREFS = "traceFile";
    /**
     * Intent extra set to true once a trace intent has been sent, so the same Intent object is not
     * processed twice.
     */
    private static final String DONE = "fr.garretix.traceTraitee";

    @Override
    public void load() {
        // Intent de lancement (appli fermée puis ouverte via un fichier).
        Intent current = getActivity().getIntent();
        // Feeds the launch intent through the same path. Since DONE is written into this intent
        // object, a later call with it returns early.
        if (current != null) handleOnNewIntent(current);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Order matters: intents with no URI and intents already marked return first. Photo shares
        // then return without being marked, so they stay available to the photo plugin.
        Uri uri = sharedUri(intent);
        // On ne retraite pas une trace déjà envoyée à l'interface…
        if (uri == null || intent.getBooleanExtra(DONE, false)) return;
        // … ni un partage de photos, géré par PhotosRecuesPlugin.
        if (PhotosRecuesPlugin.estPartagePhotos(intent)) return;
        // Marked before the thread starts, so a redelivery during the read is already ignored.
        intent.putExtra(DONE, true);
        Context ctx = getContext();
        new Thread(() -> {
            JSObject ev = new JSObject();
            try {
                ev.put("name", displayName(ctx, uri));
                ev.put("text", readText(ctx, uri));
            } catch (Exception e) {
                ev.put("error", String.valueOf(e.getMessage()));
            }
            // The third argument retains the event until a listener registers, which covers a cold
            // start where the web page is not listening yet. On failure the event carries "error",
            // plus "name" if that step had succeeded.
            notifyListeners("opened", ev, true);
        }).start();
    }

    /**
     * VIEW carries the document as the intent data; SEND carries it in EXTRA_STREAM, used only if
     * it is a single Uri. Any other action gives null.
     */
    static Uri sharedUri(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            return intent.getData();
        }
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Parcelable e = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (e instanceof Uri) return (Uri) e;
        }
        return null;
    }

    /**
     * Reads the whole stream into memory in 64 KiB chunks and fails as soon as the buffer passes
     * MAX_BYTES. A 31 MiB file therefore fails partway, never decoded. The text is decoded as
     * UTF-8 only at the end.
     */
    static String readText(Context ctx, Uri uri) throws Exception {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            // openInputStream may return null instead of throwing.
            if (in == null) throw new Exception("fichier inaccessible");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > MAX_BYTES) throw new Exception("fichier trop gros");
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    // ----- Choix de la trace sur le téléphone -----

    /** Ouvre le sélecteur de fichier (Storage Access Framework). */
    @PluginMethod
    public void pick(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Aucun filtre de type : tout fichier peut être choisi.
        intent.setType("*/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // EXTRA_INITIAL_URI exists from API 26; on older systems the picker opens at its
            // default location.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri(getContext()));
        }
        // The result comes back to picked, matched by method name.
        startActivityForResult(call, intent, "picked");
    }

    @ActivityCallback
    private void picked(PluginCall call, ActivityResult result) {
        // The saved call can be missing when the result arrives, and there is then no one to
        // answer.
        if (call == null) return;
        Uri uri = result.getData() != null ? result.getData().getData() : null;
        // Cancelling or getting no URI resolves with {cancelled: true}, so JS can tell it apart
        // from a read error.
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            JSObject ev = new JSObject();
            ev.put("cancelled", true);
            call.resolve(ev); // annulation normale, pas une erreur
            return;
        }
        Context ctx = getContext();
        try {
            // Read first, so only a file that could be read is remembered as the next starting
            // point.
            String text = readText(ctx, uri);
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(LAST, uri.toString()).apply();
            JSObject out = new JSObject();
            out.put("name", displayName(ctx, uri));
            out.put("text", text);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Lecture impossible : " + e.getMessage());
        }
    }

    /** Dossier initial du sélecteur : le dernier fichier choisi, sinon Téléchargements. */
    static Uri initialUri(Context ctx) {
        // Example: "primary:Download/Rando/a.gpx" gives "primary:Download/Rando", and a file at
        // the volume root, "primary:a.gpx", gives "primary:". If anything throws, or the URI
        // belongs to another provider, the stored file URI is returned unchanged. With nothing
        // stored, the picker starts in Download on primary storage.
        String last = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(LAST, null);
        if (last != null) {
            Uri u = Uri.parse(last);
            // Côté stockage partagé, un « document » est un fichier : on remonte
            // d'un cran vers son dossier pour ouvrir ce dossier-là, pas le fichier.
            if ("com.android.externalstorage.documents".equals(u.getAuthority())) {
                try {
                    String doc = DocumentsContract.getDocumentId(u);
                    int slash = doc.lastIndexOf('/');
                    String parent = slash > 0
                            ? doc.substring(0, slash)
                            : doc.substring(0, doc.indexOf(':') + 1);
                    return DocumentsContract.buildDocumentUri(u.getAuthority(), parent);
                } catch (Exception ignored) {
                }
            }
            return u;
        }
        return DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:Download");
    }

    static String displayName(Context ctx, Uri uri) {
        // Asks the provider for DISPLAY_NAME. A null or empty cursor, or an exception, falls
        // through to the last path segment, then to "".
        try (Cursor c = ctx.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {
        }
        String seg = uri.getLastPathSegment();
        return seg == null ? "" : seg;
    }
}
