/*
 * Bridges the web page to native Android features through Capacitor plugin methods and events.
 * load() installs callbacks on EpingleService and AppelService so their data reaches the page as
 * events, and the lifecycle hooks keep AppelService.premierPlan in step with whether the activity
 * is resumed. A pending call or conversation carried by an intent is read once: it is pushed as an
 * event for a new intent, or pulled by appelEnAttente and conversationEnAttente for the launch
 * intent. Dictation runs SpeechRecognizer in repeated bursts on the UI thread, with the listener
 * and the start and stop methods sharing the voulue and silences state. The file methods resolve
 * every path through dans, which keeps it inside a given folder, before handing the file to
 * another app or to the gallery.
 */
package fr.garretix.rando;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.core.content.FileProvider;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

/**
 * Couche Android de l'appli : jeton push (FCM), appels, conversations, position
 * épinglée, dictée vocale, contact · SMS · e-mail, ouverture, partage et
 * enregistrement de fichiers.
 */
@CapacitorPlugin(
    name = "Buddies",
    permissions = { @Permission(alias = "micro", strings = { Manifest.permission.RECORD_AUDIO }) }
)
public class BuddiesPlugin extends Plugin {

    // Silences consécutifs tolérés avant d'arrêter la dictée
    private static final int SILENCES_MAX = 2;

    // The static listener fields are overwritten on each load, so service callbacks reach the most
    // recently loaded plugin instance.
    @Override
    public void load() {
        // Each position JSON from the pinned service is forwarded as a "position" event; a payload
        // that JSObject cannot convert is swallowed and produces no event.
        EpingleService.ecouteur = json -> {
            try {
                notifyListeners("position", com.getcapacitor.JSObject.fromJSONObject(json));
            } catch (Exception ignore) {}
        };
        // Three callbacks map to three events: the full call data goes to "appel", the ended
        // call's id goes to "finAppel" under key "appel", and a conversation key goes to "message"
        // under "cle".
        AppelService.ecouteur = new AppelService.Ecouteur() {
            @Override
            public void appel(org.json.JSONObject donnees) {
                try {
                    notifyListeners("appel", com.getcapacitor.JSObject.fromJSONObject(donnees));
                } catch (Exception ignore) {}
            }

            @Override
            public void fin(String appelId) {
                com.getcapacitor.JSObject data = new com.getcapacitor.JSObject();
                data.put("appel", appelId);
                notifyListeners("finAppel", data);
            }

            @Override
            public void message(String cle) {
                com.getcapacitor.JSObject data = new com.getcapacitor.JSObject();
                data.put("cle", cle);
                notifyListeners("message", data);
            }
        };

        // Marks the app as in the foreground from load onward; handleOnResume and handleOnPause
        // then keep the flag current.
        AppelService.premierPlan = true;
    }

    @Override
    protected void handleOnResume() {
        AppelService.premierPlan = true;
    }

    @Override
    protected void handleOnPause() {
        AppelService.premierPlan = false;
    }

    @Override
    protected void handleOnNewIntent(android.content.Intent intent) {
        // Au démarrage, le pont repasse l'intention de lancement : elle reste alors aux requêtes
        // appelEnAttente et conversationEnAttente, la page n'écoutant pas encore.
        if (intent == getActivity().getIntent()) return;
        // Both helpers remove the extras they read, so the same intent cannot raise its event
        // twice.
        com.getcapacitor.JSObject data = appelDe(intent);
        if (data != null) notifyListeners("appel", data);
        com.getcapacitor.JSObject conv = conversationDe(intent);
        if (conv != null) notifyListeners("ouvrirConversation", conv);
    }

    // Conversation à ouvrir transmise par l'intent ; l'extra est consommé une fois lu
    private com.getcapacitor.JSObject conversationDe(android.content.Intent intent) {
        // Only the "conversation" extra marks the intent as carrying a conversation. "groupe" and
        // "sortie" are copied as they are, may be null, and are not removed.
        String cle = intent != null ? intent.getStringExtra("conversation") : null;
        if (cle == null) return null;
        com.getcapacitor.JSObject d = new com.getcapacitor.JSObject();
        d.put("cle", cle);
        d.put("groupe", intent.getStringExtra("groupe"));
        d.put("sortie", intent.getStringExtra("sortie"));
        intent.removeExtra("conversation");
        return d;
    }

    // Resolves {conversation:{cle, groupe, sortie}} the first time the launch intent carries one.
    // Later calls find the extra removed and get {}.
    @PluginMethod
    public void conversationEnAttente(PluginCall call) {
        com.getcapacitor.JSObject data = new com.getcapacitor.JSObject();
        com.getcapacitor.JSObject conv = conversationDe(getActivity().getIntent());
        if (conv != null) data.put("conversation", conv);
        call.resolve(data);
    }

    // Notifs à expliquer, fournies par MessagesNotif (liste vide en cas d'échec)
    @PluginMethod
    public void notifsAExpliquer(PluginCall call) {
        com.getcapacitor.JSObject data = new com.getcapacitor.JSObject();
        try {
            // The list from MessagesNotif.aExpliquer is turned into its string form and parsed
            // back into a JSArray. Any exception in the lookup or the parse falls to the empty
            // list below.
            data.put("liste", new com.getcapacitor.JSArray(
                MessagesNotif.aExpliquer(getContext()).toString()));
        } catch (Exception e) {
            data.put("liste", new com.getcapacitor.JSArray());
        }
        call.resolve(data);
    }

    // A missing "cle" is passed as an empty string rather than null. The call always resolves,
    // with no report of whether anything was cleared.
    @PluginMethod
    public void effacerNotif(PluginCall call) {
        // Efface les notifs de la conversation donnée
        MessagesNotif.effacer(getContext(), call.getString("cle", ""));
        call.resolve();
    }

    // Retourne l'appel arrivé par intent, s'il existe
    private com.getcapacitor.JSObject appelDe(android.content.Intent intent) {
        // The "appel" extra holds the call as JSON text. "appelAction" is attached to it as
        // "action" and may be null.
        String appel = intent != null ? intent.getStringExtra("appel") : null;
        if (appel == null) return null;
        String action = intent.getStringExtra("appelAction");
        intent.removeExtra("appel"); // consommé : évite de le relire
        intent.removeExtra("appelAction");
        ((android.app.NotificationManager) getContext()
            .getSystemService(Context.NOTIFICATION_SERVICE)).cancel(AppelService.NOTIF);
        // The call notification with id AppelService.NOTIF is cancelled before parsing, so even an
        // unparsable payload clears it. A parse failure then returns null, and no event or pending
        // call is produced.
        try {
            com.getcapacitor.JSObject data = com.getcapacitor.JSObject.fromJSONObject(
                new org.json.JSONObject(appel));
            data.put("action", action);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // Works like conversationEnAttente: the launch intent yields {appel:{..., action}} once, then
    // {}.
    @PluginMethod
    public void appelEnAttente(PluginCall call) {
        com.getcapacitor.JSObject data = new com.getcapacitor.JSObject();
        com.getcapacitor.JSObject appel = appelDe(getActivity().getIntent());
        if (appel != null) data.put("appel", appel);
        call.resolve(data);
    }

    @PluginMethod
    public void arreterSonnerie(PluginCall call) {
        AppelService.arreterSonnerie();
        call.resolve();
    }

    // Jeton FCM de cet appareil (vide si aucune appli Firebase n'est initialisée)
    @PluginMethod
    public void jetonPush(PluginCall call) {
        // jeton starts empty so that every path resolves with a string, including a missing
        // Firebase app or a failed token task.
        com.getcapacitor.JSObject data = new com.getcapacitor.JSObject();
        data.put("jeton", "");
        if (FirebaseApp.getApps(getContext()).isEmpty()) {
            call.resolve(data);
            return;
        }
        // The call resolves asynchronously, from the task listener. An unsuccessful task or a null
        // result leaves jeton empty.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                data.put("jeton", task.getResult());
            }
            call.resolve(data);
        });
    }

    // Démarre le service épinglé jusqu'à l'instant « jusqu »
    @PluginMethod
    public void epingler(PluginCall call) {
        // A missing or non-numeric "jusqu" is passed as 0.
        EpingleService.demarrer(getContext(), call.getData().optLong("jusqu", 0));
        call.resolve();
    }

    @PluginMethod
    public void relever(PluginCall call) {
        // Stops EpingleService directly. The call resolves whether or not the service was running.
        getContext().stopService(new Intent(getContext(), EpingleService.class));
        call.resolve();
    }

    // Rattrapage : dernière position gardée dans les préférences « epingle »,
    // effacée une fois lue
    @PluginMethod
    public void derniere(PluginCall call) {
        android.content.SharedPreferences sp = getContext()
            .getSharedPreferences("epingle", Context.MODE_PRIVATE);
        String json = sp.getString("derniere", null);
        // The key is removed before parsing, so a stored value that fails to parse is dropped as
        // well, and the call resolves without a position.
        sp.edit().remove("derniere").apply();
        com.getcapacitor.JSObject data = new com.getcapacitor.JSObject();
        if (json != null) {
            try {
                data.put("position", com.getcapacitor.JSObject.fromJSONObject(
                    new org.json.JSONObject(json)));
            } catch (Exception ignore) {}
        }
        call.resolve(data);
    }

    // ── Contact · SMS · e-mail ──
    @PluginMethod
    public void pickContact(PluginCall call) {
        // Picking from the phone-number list returns the URI of a single phone row, which
        // contactChoisi then queries for the name and the number.
        Intent pick = new Intent(Intent.ACTION_PICK,
            android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(call, pick, "contactChoisi");
    }

    @ActivityCallback
    private void contactChoisi(PluginCall call, androidx.activity.result.ActivityResult r) {
        // With no saved call there is nothing to resolve, so the result is ignored.
        if (call == null) return;
        // A cancelled picker returns either no data intent or no URI, and both cases reject with
        // "annulé".
        android.net.Uri uri = r.getData() != null ? r.getData().getData() : null;
        if (uri == null) { call.reject("annulé"); return; }
        String[] cols = { android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                          android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER };
        try (android.database.Cursor c = getContext().getContentResolver()
                .query(uri, cols, null, null, null)) {
            // Columns are read by their position in cols: index 0 is the display name and index 1
            // is the number.
            if (c == null || !c.moveToFirst()) { call.reject("Contact illisible"); return; }
            com.getcapacitor.JSObject out = new com.getcapacitor.JSObject();
            out.put("nom", c.getString(0));
            out.put("telephone", c.getString(1));
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Contact illisible");
        }
    }

    @PluginMethod
    public void sms(PluginCall call) {
        // The number is URI-encoded so that characters such as '+' or spaces survive inside the
        // smsto: URI. The message goes in the "sms_body" extra.
        Intent i = new Intent(Intent.ACTION_SENDTO,
            android.net.Uri.parse("smsto:" + android.net.Uri.encode(call.getString("numero", ""))));
        i.putExtra("sms_body", call.getString("texte", ""));
        ouvrir(call, i);
    }

    @PluginMethod
    public void mail(PluginCall call) {
        // Missing fields become empty strings. ouvrir rejects the call if no app handles the
        // mailto: intent.
        Intent i = new Intent(Intent.ACTION_SENDTO,
            android.net.Uri.parse("mailto:" + android.net.Uri.encode(call.getString("adresse", ""))));
        i.putExtra(Intent.EXTRA_SUBJECT, call.getString("sujet", ""));
        i.putExtra(Intent.EXTRA_TEXT, call.getString("texte", ""));
        ouvrir(call, i);
    }

    // ── Dictée vocale : rafales de reconnaissance (SpeechRecognizer), events
    //    « dictee ». La reconnaissance s'arrête à chaque silence : on
    //    redémarre tant que l'écoute est voulue. ──
    private final RecognitionListener ecouteur = new RecognitionListener() {
        @Override public void onBeginningOfSpeech() {}

        // Every sound-level change is sent as "dicteeNiveau" with the raw RMS value reported by
        // the recognizer.
        @Override public void onRmsChanged(float niveau) {
            com.getcapacitor.JSObject d = new com.getcapacitor.JSObject();
            d.put("niveau", niveau);
            notifyListeners("dicteeNiveau", d);
        }
        @Override public void onBufferReceived(byte[] tampon) {}
        @Override public void onEndOfSpeech() {}
        // Partial results are sent with fini=false and leave the silence count unchanged.
        @Override public void onPartialResults(Bundle b) { phrase(b, false); }
        @Override public void onResults(Bundle b) {
            // phrase updates the silence count before suite reads it to decide whether to restart,
            // so these two calls must stay in this order.
            phrase(b, true);
            suite();
        }
        @Override public void onError(int code) {
            // 7 = aucun verdict, 6 = aucune parole : silence, pas une fin de dictée
            if (code == SpeechRecognizer.ERROR_NO_MATCH
                || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                // A timeout or no-match counts as one silence and goes through suite just as an
                // empty final result would. With SILENCES_MAX at 2, two of them in a row end the
                // dictation; only a non-empty final result in phrase resets the count.
                silences++;
                suite();
                return;
            }
            // Any other error ends the dictation for good. "erreur" is added only if listening was
            // still wanted and the code is not ERROR_CLIENT, so errors arriving after
            // arreterEcoute, and ERROR_CLIENT errors, end with an empty dicteeFin.
            boolean etaitVoulue = voulue;
            voulue = false;
            com.getcapacitor.JSObject d = new com.getcapacitor.JSObject();
            if (etaitVoulue && code != SpeechRecognizer.ERROR_CLIENT) {
                d.put("erreur", code);
            }
            notifyListeners("dicteeFin", d);
        }
        @Override public void onEvent(int type, Bundle b) {}
        @Override public void onReadyForSpeech(Bundle b) {}
    };

    // Counts consecutive silent rounds since the last non-empty final result; demarrerEcoute and
    // phrase reset it.
    private int silences;

    // True while the page wants dictation. arreterEcoute, every ending path in suite, and any
    // non-silence error clear it.
    private boolean voulue;
    // Created lazily on the UI thread and reused across sessions until handleOnDestroy destroys
    // it.
    private SpeechRecognizer reco;

    @PluginMethod
    public void ecouter(PluginCall call) {
        // Without microphone permission the call is held, and microAccorde resumes it once the
        // user has answered.
        if (getPermissionState("micro") != PermissionState.GRANTED) {
            requestPermissionForAlias("micro", call, "microAccorde");
            return;
        }
        demarrerEcoute(call);
    }

    @PermissionCallback
    private void microAccorde(PluginCall call) {
        if (getPermissionState("micro") == PermissionState.GRANTED) demarrerEcoute(call);
        else call.reject("micro");
    }

    private void demarrerEcoute(PluginCall call) {
        // SpeechRecognizer has to be created and driven from the main thread, so the whole start
        // runs there. The call resolves once listening has been launched, not when text arrives.
        getActivity().runOnUiThread(() -> {
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                call.reject("indisponible");
                return;
            }
            // The listener is attached only when the recognizer is created; later starts reuse the
            // same recognizer.
            if (reco == null) {
                reco = SpeechRecognizer.createSpeechRecognizer(getContext());
                reco.setRecognitionListener(ecouteur);
            }
            // Both fields are reset before lancer so that a previous session's silence count
            // cannot cut the new session short.
            voulue = true;
            silences = 0;
            lancer();
            call.resolve();
        });
    }

    private void lancer() {
        // Every burst uses the same request: free-form French with partial results, preferring
        // offline recognition. It serves both the first start and each restart from suite.
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR");
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        reco.startListening(i);
    }

    @PluginMethod
    public void arreterEcoute(PluginCall call) {
        // voulue is cleared before stopping so that the final onResults goes through suite and
        // ends with dicteeFin instead of restarting. The call resolves at once.
        voulue = false;
        getActivity().runOnUiThread(() -> {
            if (reco != null) reco.stopListening(); // finalise le texte en cours
        });
        call.resolve();
    }

    // Relance la reconnaissance tant que l'écoute est voulue et que les silences
    // restent sous le seuil ; sinon, fin de dictée.
    private void suite() {
        // For example, after one timeout silences is 1, which is below SILENCES_MAX (2), so lancer
        // runs again. A second empty round raises it to 2 and ends the dictation with an empty
        // dicteeFin.
        if (!voulue || silences >= SILENCES_MAX) {
            voulue = false;
            notifyListeners("dicteeFin", new com.getcapacitor.JSObject());
            return;
        }
        lancer();
    }

    private void phrase(Bundle b, boolean finTour) {
        // Only the first hypothesis, the best-ranked one, is sent. A missing bundle or an empty
        // list yields an empty texte.
        ArrayList<String> r = b != null
            ? b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
        com.getcapacitor.JSObject d = new com.getcapacitor.JSObject();
        d.put("texte", r != null && !r.isEmpty() ? r.get(0) : "");
        d.put("fini", finTour);
        notifyListeners("dictee", d);
        // Only final rounds change the count: empty text adds one silence and any text resets it
        // to 0, so speaking between pauses keeps the dictation alive.
        if (finTour) silences = d.getString("texte", "").isEmpty() ? silences + 1 : 0;
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the recognizer. A later ecouter creates a new one.
        if (reco != null) { reco.destroy(); reco = null; }
    }

    @PluginMethod
    public void ouvrirFichier(PluginCall call) {
        // Fichier du cache ouvert avec une appli du téléphone
        try {
            // chemin is taken relative to the cache dir and must stay inside it. A path that
            // leaves the cache, a file the FileProvider configuration does not cover, or any other
            // failure rejects with "Fichier illisible".
            java.io.File f = dans(getContext().getCacheDir(), call.getString("chemin", ""));
            // The authority is the package name plus ".fileprovider", which has to match the
            // provider declared for the app.
            android.net.Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", f);
            Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, call.getString("mime", "*/*"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Read permission on the content URI goes to the receiving app, and the chooser is
            // titled with the file name.
            ouvrir(call, Intent.createChooser(i, f.getName()));
        } catch (Exception e) {
            call.reject("Fichier illisible");
        }
    }

    @PluginMethod
    public void partagerFichier(PluginCall call) {
        // Fichier du cache passé au partage système
        try {
            java.io.File f = dans(getContext().getCacheDir(), call.getString("chemin", ""));
            android.net.Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", f);
            Intent i = new Intent(Intent.ACTION_SEND)
                .setType(call.getString("mime", "video/*"))
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ouvrir(call, Intent.createChooser(i, call.getString("titre", "")));
        } catch (Exception e) {
            call.reject("Fichier illisible");
        }
    }

    @PluginMethod
    public void enregistrerFilm(PluginCall call) {
        // Le film est dans le cache — local, privé, invisible. Enregistré en
        // GALERIE (MediaStore), ce qui n'exige aucune permission sur Android 10+ ;
        // sous l'API 29 (Android 9) : dossier privé de l'appli, atteignable par le
        // gestionnaire de fichiers et le PC, sans permission non plus.
        java.io.File src;
        try {
            // A path outside the cache rejects with the IOException message "chemin hors du
            // dossier".
            src = dans(getContext().getCacheDir(), call.getString("chemin", ""));
        } catch (java.io.IOException e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "film illisible");
            return;
        }
        // The saved name defaults to the cached file's own name.
        String nom = call.getString("nom", src.getName());
        String type = call.getString("mime", "video/mp4");
        try (java.io.InputStream in = new java.io.FileInputStream(src)) {
            com.getcapacitor.JSObject out = new com.getcapacitor.JSObject();
            // From API 29 the video is written through MediaStore; below that, it is written into
            // the app-specific external Movies folder.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.content.ContentValues v = new android.content.ContentValues();
                v.put(android.provider.MediaStore.Video.Media.DISPLAY_NAME, nom);
                v.put(android.provider.MediaStore.Video.Media.MIME_TYPE, type);
                v.put(android.provider.MediaStore.Video.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_MOVIES + "/Mountain Buddies/");
                // IS_PENDING=1 keeps the entry hidden from other apps while the bytes are copied.
                // It is set back to 0 only after the copy completes.
                v.put(android.provider.MediaStore.Video.Media.IS_PENDING, 1);
                android.content.ContentResolver cr = getContext().getContentResolver();
                android.net.Uri u = cr.insert(
                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
                if (u == null) throw new IllegalStateException("galerie inaccessible");
                try (java.io.OutputStream os = cr.openOutputStream(u)) {
                    copier(in, os);
                } catch (Exception e) {
                    // After a failed copy the half-written gallery row is deleted, then the error
                    // is rethrown to the outer catch, which rejects the call.
                    cr.delete(u, null, null);
                    throw e;
                }
                // Clearing v means the update changes only IS_PENDING.
                v.clear();
                v.put(android.provider.MediaStore.Video.Media.IS_PENDING, 0);
                cr.update(u, v, null, null);
                out.put("dossier", "Galerie › Mountain Buddies");
            } else {
                java.io.File dossier = new java.io.File(
                    getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Mountain Buddies");
                // The folder is created when missing; a failed mkdirs rejects the call with its
                // message.
                if (!dossier.exists() && !dossier.mkdirs()) {
                    throw new IllegalStateException("dossier impossible à créer");
                }
                // nom also goes through dans, so a name containing ".." that would leave the
                // folder is refused.
                try (java.io.OutputStream os =
                        new java.io.FileOutputStream(dans(dossier, nom))) {
                    copier(in, os);
                }
                out.put("dossier", "Movies › Mountain Buddies (dossier de l'appli)");
            }
            // The page receives a readable label of where the film went, not a file path.
            call.resolve(out);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "film illisible");
        }
    }

    // Fichier « chemin » résolu sous « base », refusé s'il en sort
    private static java.io.File dans(java.io.File base, String chemin)
            throws java.io.IOException {
        // Both sides are canonical, so ".." and symbolic links are resolved before the check.
        // Example with base /c: chemin "a/b.mp4" gives /c/a/b.mp4 and passes; "../x" gives /x and
        // throws; "" gives /c itself, which the equals test accepts.
        String racine = base.getCanonicalPath();
        java.io.File f = new java.io.File(base, chemin).getCanonicalFile();
        String p = f.getPath();
        // Adding the separator to the prefix test stops a sibling such as /cache2 from passing as
        // inside /cache.
        if (!p.equals(racine) && !p.startsWith(racine + java.io.File.separator)) {
            throw new java.io.IOException("chemin hors du dossier");
        }
        return f;
    }

    private static void copier(java.io.InputStream in, java.io.OutputStream os)
            throws java.io.IOException {
        byte[] b = new byte[65536];
        // Copies in 64 KiB chunks until read stops returning bytes. Neither stream is closed here;
        // the callers own both through try-with-resources.
        for (int n; (n = in.read(b)) > 0; ) os.write(b, 0, n);
    }

    @PluginMethod
    public void partager(PluginCall call) {
        // Plain-text share in which the title serves both as the subject and as the chooser title.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, call.getString("titre", ""));
        intent.putExtra(Intent.EXTRA_TEXT, call.getString("texte", ""));
        ouvrir(call, Intent.createChooser(intent, call.getString("titre", "")));
    }

    // Lance une appli externe — résolution ou rejet (jamais de « succès » muet)
    private void ouvrir(PluginCall call, Intent intent) {
        // Any exception from startActivity, such as ActivityNotFoundException when no app matches,
        // becomes a rejection. Every caller gets the same message.
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Aucune appli pour envoyer");
        }
    }
}
