/*
 * Stand-in for the app's backend (happyService.php and getData.php), which can't be had here: a
 * small server on the JDK's HTTP server. The deck is deck.tsv beside this file (id, category,
 * calendar type, English text, Italian text); users, their cards and locations live in memory.
 * Start it from the project's root: java stubs/server/standin/HappyServer.java 8080
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HappyServer {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A card of the deck that a user has drawn, with its status (0 drawn, 1 completed, 2 scheduled). */
    private static class Drawn {
        String[] card;
        int status;
        String data = LocalDateTime.now().format(DATE);

        Drawn(String[] card) {
            this.card = card;
        }
    }

    private final List<String[]> deck = new ArrayList<>();
    private final Map<String, List<Drawn>> users = new HashMap<>();
    private final Map<String, List<String>> locations = new HashMap<>();
    private final HttpServer server;

    public HappyServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/server/standin/deck.tsv"), StandardCharsets.UTF_8)) {
            if (!line.isBlank()) deck.add(line.split("\t"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/happycards/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        HappyServer happyServer = new HappyServer(Integer.parseInt(args[0]));
        System.out.println("stand-in server at http://127.0.0.1:" + happyServer.port() + "/happycards/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String query = exchange.getRequestURI().getQuery();
        String answer;
        synchronized (this) {
            answer = answer(query == null ? "" : query.replace("method=", ""), params);
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String method, Map<String, String> params) {
        String guid = params.getOrDefault("guid", "");
        List<Drawn> cards = users.get(guid);
        switch (method) {
            case "add_user":
                if (guid.isEmpty()) return error("guid missing");
                users.putIfAbsent(guid, new ArrayList<>());
                return "{\"code\":\"0\"}";
            case "pesca":
                return pesca(cards, params.getOrDefault("cat", ""));
            case "get_user_cards": {
                StringBuilder json = new StringBuilder();
                for (Drawn drawn : cards == null ? new ArrayList<Drawn>() : cards) {
                    if (drawn.status == 1 && !"true".equals(params.get("completed"))) continue;
                    json.append(json.length() == 0 ? "" : ",").append("{\"id_card\":").append(drawn.card[0])
                            .append(",\"text_en\":").append(quote(drawn.card[3])).append(",\"text_it\":").append(quote(drawn.card[4]))
                            .append(",\"id_category\":").append(drawn.card[1]).append(",\"data\":").append(quote(drawn.data))
                            .append(",\"completata\":").append(drawn.status).append(",\"calendartype\":").append(drawn.card[2]).append("}");
                }
                return "{\"cards\":[" + json + "]}";
            }
            case "get_cat_status": {
                StringBuilder json = new StringBuilder();
                for (int cat = 0; cat < 6; cat++) {
                    Drawn open = openCard(cards, String.valueOf(cat));
                    int status = open != null ? 1 : completed(cards, String.valueOf(cat)) == deckSize(String.valueOf(cat)) ? 2 : 0;
                    json.append(cat == 0 ? "" : ",").append("{\"status\":").append(status)
                            .append(",\"data\":").append(quote(open != null ? open.data : "")).append("}");
                }
                return "{\"categorie\":[" + json + "]}";
            }
            case "get_user_stats": {
                List<String> done = new ArrayList<>(), total = new ArrayList<>();
                for (int cat = 0; cat < 6; cat++) {
                    done.add(String.valueOf(completed(cards, String.valueOf(cat))));
                    total.add(String.valueOf(deckSize(String.valueOf(cat))));
                }
                return "{\"completed\":[" + String.join(",", done) + "],\"total\":[" + String.join(",", total) + "]}";
            }
            case "set_card_completed":
                for (Drawn drawn : cards == null ? new ArrayList<Drawn>() : cards) {
                    if (drawn.card[0].equals(params.get("id_card"))) {
                        drawn.status = Integer.parseInt(params.get("status"));
                        drawn.data = LocalDateTime.now().format(DATE);
                        return "{\"code\":\"0\"}";
                    }
                }
                return error("card not found");
            case "reset_user_cards":
                if (cards == null) return error("user not found");
                cards.clear();
                return "{\"code\":\"0\"}";
            case "set_location": {
                List<String> stored = locations.computeIfAbsent(params.getOrDefault("id_utente", ""), k -> new ArrayList<>());
                stored.add("{\"lat\":" + quote(params.get("lat")) + ",\"lon\":" + quote(params.get("lon")) + "}");
                return "[" + String.join(",", stored) + "]";
            }
            default:
                return null;
        }
    }

    /** Draws the next card of the category that the user has not drawn yet. */
    private String pesca(List<Drawn> cards, String cat) {
        if (cards == null) return "{\"code\":-1}";
        if (completed(cards, cat) == deckSize(cat)) return "{\"code\":-1001}";
        if (openCard(cards, cat) != null) return "{\"code\":-1002}";
        for (String[] card : deck) {
            boolean alreadyDrawn = false;
            for (Drawn drawn : cards) alreadyDrawn |= drawn.card == card;
            if (card[1].equals(cat) && !alreadyDrawn) {
                Drawn drawn = new Drawn(card);
                cards.add(drawn);
                return "{\"code\":0,\"carta\":{\"id\":" + card[0] + ",\"text_en\":" + quote(card[3]) + ",\"text_it\":" + quote(card[4])
                        + ",\"cat\":" + cat + ",\"data\":" + quote(drawn.data) + ",\"calendartype\":" + card[2] + "}}";
            }
        }
        return "{\"code\":-1001}";
    }

    private Drawn openCard(List<Drawn> cards, String cat) {
        for (Drawn drawn : cards == null ? new ArrayList<Drawn>() : cards) {
            if (drawn.card[1].equals(cat) && drawn.status != 1) return drawn;
        }
        return null;
    }

    private int completed(List<Drawn> cards, String cat) {
        int count = 0;
        for (Drawn drawn : cards == null ? new ArrayList<Drawn>() : cards) {
            if (drawn.card[1].equals(cat) && drawn.status == 1) count++;
        }
        return count;
    }

    private int deckSize(String cat) {
        int count = 0;
        for (String[] card : deck) if (card[1].equals(cat)) count++;
        return count;
    }

    private static String error(String message) {
        return "{\"code\":\"1\",\"error\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
