// Stand-in (hôte Android) : le démarrage de l'appli ici. Robolectric tient lieu de téléphone ;
// ce programme démarre MainActivity sur lui, puis joue les étapes données en ligne de
// commande, dans l'ordre, et imprime le journal du Telephone au fur et à mesure :
//   Plugin.methode ['{options JSON}']   un appel de la page (addListener compris)
//   position LAT,LON[,PRECISION]        une position du GPS
//   pousser '{données}'                 une poussée FCM remise à AppelService
//   attendre SECONDES                   le temps passe
//   refuser                             la personne refuse les autorisations demandées ensuite
//   serveur DOSSIER                     le serveur des mises à jour sert ce dossier (ServeurMaj)
//   dialogue BOUTON                     la personne touche ce bouton du dernier dialogue
//   installations                       la personne permet à l'appli d'installer des paquets
package hote;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Hote {
  public static void main(String[] args) {
    System.setProperty("hote.etapes", new JSONArray(List.of(args)).toString());
    Result r = JUnitCore.runClasses(Hote.class);
    r.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  private int imprimes;

  private void imprimer() {
    synchronized (Telephone.journal) {
      for (; imprimes < Telephone.journal.size(); imprimes++) System.out.println(Telephone.journal.get(imprimes));
    }
  }

  @Test
  public void demarrer() throws Exception {
    JSONArray etapes = new JSONArray(System.getProperty("hote.etapes", "[]"));
    int debut = 0;
    if (etapes.optString(0).equals("serveur")) {
      ServeurMaj.servir(new File(etapes.getString(1)));  // en place dès le démarrage de l'appli
      debut = 2;
    }
    Telephone tel = new Telephone(null);
    System.out.println("MainActivity : " + tel.controleur.get().getLifecycle().getCurrentState());
    imprimer();
    for (int i = debut; i < etapes.length(); i++) {
      String etape = etapes.getString(i);
      String suite = i + 1 < etapes.length() ? etapes.getString(i + 1) : "";
      String arg = suite.startsWith("{") || !etape.contains(".") && !etape.equals("refuser") && !etape.equals("installations") ? suite : null;
      if (arg != null) i++;
      System.out.println("> " + etape + (arg != null ? " " + arg : ""));
      if (etape.equals("refuser")) {
        Telephone.accorder = false;
      } else if (etape.equals("serveur")) {
        ServeurMaj.servir(new File(arg));
      } else if (etape.equals("pousser")) {
        tel.pousser(new JSONObject(arg));
      } else if (etape.equals("installations")) {
        shadowOf(tel.appli.getPackageManager()).setCanRequestPackageInstalls(true);
      } else if (etape.equals("dialogue")) {
        tel.toucher(arg);
      } else if (etape.equals("attendre")) {
        tel.attendre(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
      } else if (etape.equals("position")) {
        String[] p = arg.split(",");
        tel.position(Double.parseDouble(p[0]), Double.parseDouble(p[1]),
            p.length > 2 ? Float.parseFloat(p[2]) : 5f);
      } else {
        int point = etape.lastIndexOf('.');
        tel.appeler(etape.substring(0, point), etape.substring(point + 1),
            arg != null ? new JSONObject(arg) : null);
      }
      imprimer();
    }
  }
}
