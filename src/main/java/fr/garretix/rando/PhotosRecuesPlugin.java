/*
 * Copies images shared to the app into a cache subfolder and hands their file paths to the page. A
 * share can arrive in two ways: it launched the app, so `load` reads the activity's current
 * intent, or the app was already running, so `handleOnNewIntent` receives it. Both paths go
 * through `gererIntention`. That method marks the intent as handled, collects the stream URIs, and
 * then works on a background thread. There it empties the folder, copies up to `MAX` images, and
 * fires the "recues" event with the absolute paths of the copies that succeeded.
 */
package fr.garretix.rando;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Photos partagées vers l'application : les copie dans le dossier cache
 * (photos-recues) et notifie la page avec leurs chemins.
 */
@CapacitorPlugin(name = "PhotosRecues")
public class PhotosRecuesPlugin extends Plugin {

    private static final String FAIT = "fr.garretix.photosTraitees";
    /**
     * Cap on copies per share: with 60 shared URIs, only indices 0 to 49 are read and the rest are
     * dropped.
     */
    private static final int MAX = 50;

    @Override
    public void load() {
        // Cas où le partage a lancé l'application fermée : l'intention
        // est déjà là et handleOnNewIntent ne se relance pas.
        Intent cold = getActivity().getIntent();
        if (cold != null) gererIntention(cold);
    }

    /**
     * True only for SEND or SEND_MULTIPLE with a non-null MIME type starting with "image/";
     * image/jpeg passes, while video/mp4 or a missing type does not.
     */
    static boolean estPartagePhotos(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        return (Intent.ACTION_SEND.equals(action)
                || Intent.ACTION_SEND_MULTIPLE.equals(action))
            && type != null && type.startsWith("image/");
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        gererIntention(intent);
    }

    private void gererIntention(Intent intent) {
        if (!estPartagePhotos(intent)) return;
        // Drapeau dans l'intention : une même intention n'est traitée qu'une fois.
        if (intent.getBooleanExtra(FAIT, false)) return;
        // The flag is written on the same Intent object, so a second delivery of that object stops
        // at the check above instead of copying twice.
        intent.putExtra(FAIT, true);

        ArrayList<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Parcelable p = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (p instanceof Uri) uris.add((Uri) p);
        } else {
            ArrayList<Parcelable> liste =
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (liste != null) {
                for (Parcelable p : liste) if (p instanceof Uri) uris.add((Uri) p);
            }
        }
        if (uris.isEmpty()) return;

        Context context = getContext();
        // Copie hors du fil principal.
        new Thread(() -> {
            File dossier = new File(context.getCacheDir(), "photos-recues");
            // Every file from an earlier share is deleted first, so the event lists only this
            // batch.
            dossier.mkdirs();
            // Purge des anciennes.
            File[] anciennes = dossier.listFiles();
            if (anciennes != null) for (File f : anciennes) f.delete();

            JSArray chemins = new JSArray();
            long horodatage = System.currentTimeMillis();
            for (int i = 0; i < uris.size() && i < MAX; i++) {
                // One timestamp for the whole batch plus the index keeps names distinct within it;
                // the extension is .jpg whatever the actual image type.
                File cible = new File(dossier, horodatage + "-" + i + ".jpg");
                try (InputStream entree =
                         context.getContentResolver().openInputStream(uris.get(i));
                     OutputStream sortie = new FileOutputStream(cible)) {
                    // The output stream is already open here, so a null input leaves an empty
                    // target file and adds no path.
                    if (entree == null) continue;
                    byte[] tampon = new byte[65536];
                    int lu;
                    while ((lu = entree.read(tampon)) > 0) sortie.write(tampon, 0, lu);
                    // A path is added only after a full copy; a read or write failure jumps to the
                    // catch and that image is skipped.
                    chemins.put(cible.getAbsolutePath());
                } catch (Exception oubli) {
                    // Photo illisible : on saute, la suivante compte.
                }
            }
            JSObject donnees = new JSObject();
            donnees.put("chemins", chemins);
            // The last argument retains the event, so a page listener added after it fires still
            // receives it.
            notifyListeners("recues", donnees, true);
        }).start();
    }
}
