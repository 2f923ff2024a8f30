// Stand-in : le serveur des mises à jour (version.json et l'APK qu'il nomme), sur cette
// machine. Il sert les fichiers d'un dossier par leur nom (le dernier segment du chemin
// demandé). Les adresses https fixes d'Updater restent telles quelles : le réglage
// d'adresses ci-dessous (la gestion des URL de la JVM) les envoie ici, au port donné par la
// propriété « maj.port » (8765 sinon) ; sans serveur, la connexion est refusée.
package hote;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

public final class ServeurMaj {
  private ServeurMaj() {}

  /** Toute adresse https va au serveur local : http://127.0.0.1:PORT/hôte/chemin. */
  static synchronized void rediriger() {
    if (System.getProperty("maj.redirige") != null) return;
    System.setProperty("maj.redirige", "oui");
    URL.setURLStreamHandlerFactory(protocole -> !protocole.equals("https") ? null : new URLStreamHandler() {
      @Override protected URLConnection openConnection(URL u) throws IOException {
        return new URL("http", "127.0.0.1", Integer.getInteger("maj.port", 8765),
            "/" + u.getHost() + u.getFile()).openConnection();
      }
    });
  }

  /** Sert les fichiers du dossier ; renvoie le serveur, à arrêter par stop(0). */
  public static HttpServer servir(File dossier) throws IOException {
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("maj.port", 8765)), 0);
    s.createContext("/", echange -> {
      String chemin = echange.getRequestURI().getPath();
      File f = new File(dossier, chemin.substring(chemin.lastIndexOf('/') + 1));
      if (f.isFile()) {
        echange.sendResponseHeaders(HttpURLConnection.HTTP_OK, f.length());
        try (OutputStream sortie = echange.getResponseBody()) { Files.copy(f.toPath(), sortie); }
      } else {
        echange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
      }
      echange.close();
    });
    s.start();
    return s;
  }
}
