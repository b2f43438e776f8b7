/*
 * A plain stand-in for the game server the app talks to. That server is not part of this
 * project; this program only answers the requests listed in shared/SERVER.md, keeping
 * users and games in memory (nothing is persisted, no push messages are sent).
 *
 * Run:   java stubs/server/GameServer.java <port>
 * The app reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so requests
 * arrive in absolute form and are dispatched on the path's last segment (save.php / load.php)
 * and the form parameter t. Replies are plain text; rows are joined by '|', fields by '\''.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    static final class User {
        final int id;
        final String name, password, email;
        User(int id, String name, String password, String email) {
            this.id = id; this.name = name; this.password = password; this.email = email;
        }
    }

    static final class Game {
        final int local, remote;
        int turn = 1, chosen = -1;
        String localName, remoteName, localHand, remoteHand;
        Game(int local, int remote) { this.local = local; this.remote = remote; }
    }

    /** Every handled request as "save.php?t=0&u=..." (the raw form body), in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final List<User> users = new ArrayList<>();
    private final List<Game> games = new ArrayList<>();
    private final HttpServer http;

    private GameServer(HttpServer http) { this.http = http; }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static GameServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        GameServer server = new GameServer(http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        GameServer server = start(Integer.parseInt(args[0]));
        System.out.println("GameServer listening on 127.0.0.1:" + server.port());
        // The HttpServer's dispatcher thread keeps the JVM alive.
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        String raw = query == null || query.isEmpty() ? body : body.isEmpty() ? query : query + "&" + body;
        String reply;
        try {
            reply = answer(page, parse(raw));
        } catch (RuntimeException e) { // missing or malformed parameter
            reply = "-1";
        }
        requests.add(page + "?" + raw);
        System.out.println(path + " [" + raw + "] -> " + reply);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) throw new IllegalArgumentException("missing " + key);
        return v;
    }

    private static int num(Map<String, String> p, String key) { return Integer.parseInt(str(p, key).trim()); }

    private Game find(int local, int remote) {
        for (Game g : games) if (g.local == local && g.remote == remote) return g;
        return null;
    }

    private synchronized String answer(String page, Map<String, String> p) {
        int t = p.containsKey("t") ? num(p, "t") : -1;
        if (page.equals("save.php")) return save(t, p);
        if (page.equals("load.php")) return load(t, p);
        return "-1";
    }

    private String save(int t, Map<String, String> p) {
        switch (t) {
            case 0: { // register
                String name = str(p, "u");
                for (User u : users) if (u.name.equals(name)) return "-2";
                User u = new User(users.size() + 1, name, str(p, "p"), str(p, "e"));
                users.add(u);
                return String.valueOf(u.id);
            }
            case 1: { // create a game, or answer with the one the other player already created
                int li = num(p, "li"), ri = num(p, "ri");
                Game other = find(ri, li);
                if (other != null) return other.turn + "'" + other.localHand + "'" + other.remoteHand;
                Game g = find(li, ri);
                if (g == null) { g = new Game(li, ri); games.add(g); }
                g.turn = 1; g.chosen = -1;
                g.localName = str(p, "ln"); g.remoteName = str(p, "rn");
                g.localHand = str(p, "lc"); g.remoteHand = str(p, "rc");
                return "0";
            }
            case 2: { // push registration id: the stand-in sends no pushes, so it is not kept
                int id = num(p, "iu");
                str(p, "ig");
                for (User u : users) if (u.id == id) return "1";
                return "-1";
            }
            default: return "-1";
        }
    }

    private String load(int t, Map<String, String> p) {
        switch (t) {
            case 0: { // ci's hand after removing pairs
                Game g = find(num(p, "li"), num(p, "ri"));
                if (g == null) return "-1";
                setHand(g, num(p, "ci"), str(p, "lc"));
                return "1";
            }
            case 2: { // the turn passes
                Game g = find(num(p, "li"), num(p, "ri"));
                if (g == null) return "-1";
                g.turn = num(p, "it"); g.chosen = -1;
                g.localHand = str(p, "lc"); g.remoteHand = str(p, "rc");
                return "okis";
            }
            case 3: case 12: case 13: // opened / pair request / left: nothing stored
                num(p, "fr"); num(p, "to");
                return "1";
            case 4: { // the user's games
                int li = num(p, "li");
                StringBuilder sb = new StringBuilder();
                for (Game g : games) {
                    if (g.local != li && g.remote != li) continue;
                    if (sb.length() > 0) sb.append('|');
                    sb.append(g.local).append('\'').append(g.remote).append('\'').append(g.turn)
                      .append('\'').append(g.localName).append('\'').append(g.remoteName);
                }
                return sb.length() == 0 ? "-1" : sb.toString();
            }
            case 5: { // one game's state
                Game g = find(num(p, "li"), num(p, "ri"));
                if (g == null) return "-1";
                return g.turn + "'" + g.chosen + "'" + g.localHand + "'" + g.remoteHand;
            }
            case 6: { // find a player by name
                String n = str(p, "n");
                for (User u : users) if (u.name.equals(n)) return u.id + "," + u.name + ",1";
                StringBuilder sb = new StringBuilder();
                int found = 0;
                for (User u : users) {
                    if (found == 3 || !u.name.toLowerCase().contains(n.toLowerCase())) continue;
                    if (found++ > 0) sb.append(',');
                    sb.append(u.id).append(',').append(u.name);
                }
                return found == 0 ? "-1" : sb.toString();
            }
            case 7: { // a card was taken: lc is the taker's hand, rc is dp's hand
                Game g = find(num(p, "li"), num(p, "ri"));
                if (g == null) return "-1";
                int dp = num(p, "dp"), np = num(p, "np");
                if (dp != g.local && dp != g.remote) return "-1";
                g.chosen = np >= 100 ? np - 100 : np;
                g.turn = num(p, "it");
                int taker = dp == g.local ? g.remote : g.local;
                setHand(g, dp, str(p, "rc"));
                setHand(g, taker, str(p, "lc"));
                return "1";
            }
            case 8: { // log in
                String name = str(p, "u"), pass = str(p, "p");
                for (User u : users) if (u.name.equals(name) && u.password.equals(pass)) return u.id + "'" + u.name;
                return "-1";
            }
            case 9: { // recover the password
                String e = str(p, "e");
                for (User u : users) if (u.email.equals(e)) return "1";
                return "-1";
            }
            case 10: { // delete the game
                Game g = find(num(p, "li"), num(p, "ri"));
                if (g != null) games.remove(g);
                return "1";
            }
            case 11: { // resync after a silence
                Game g = find(num(p, "li"), num(p, "ri"));
                int cu = num(p, "cu"), dt = num(p, "dt");
                if (g == null || (cu != g.local && cu != g.remote)) return "-1";
                String otherHand = cu == g.local ? g.remoteHand : g.localHand;
                if (dt == 1) return otherHand == null || otherHand.isEmpty() ? "-1" : otherHand;
                if (dt == 2) return g.chosen != -1 ? g.chosen + "'" + g.turn : g.turn + "#" + g.localHand + "#" + g.remoteHand;
                if (dt == 3) return g.turn + "'" + otherHand;
                return "-1";
            }
            case 14: { // ci finished removing pairs
                Game g = find(num(p, "li"), num(p, "ri"));
                if (g == null) return "-1";
                g.turn = num(p, "it");
                setHand(g, num(p, "ci"), str(p, "lc"));
                return "1";
            }
            case 15: { // ring the bell for player `to`; the ringer is the game's other player
                Game g = find(num(p, "li"), num(p, "ri"));
                int to = num(p, "to");
                if (g == null || (to != g.local && to != g.remote)) return "-1";
                boolean ringerIsLocal = to == g.remote;
                boolean ringersTurn = (g.turn % 2 == 0) == ringerIsLocal;
                return ringersTurn ? "2" : "1";
            }
            default: return "-1";
        }
    }

    /** Stores a hand for player id: the local hand if id is the game's local id, else the remote hand. */
    private static void setHand(Game g, int id, String hand) {
        if (id == g.local) g.localHand = hand; else g.remoteHand = hand;
    }
}
