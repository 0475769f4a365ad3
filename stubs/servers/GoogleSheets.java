// Stand-in for the Google Sheets v4 and Drive v3 REST APIs as the app's v4 spreadsheet sync calls them, all requests
// with "Authorization: Bearer <token>" (401 for another token): POST /v4/spreadsheets (create), POST
// /v4/spreadsheets/{id}:batchUpdate (addSheet), POST /v4/spreadsheets/{id}/values/{sheet}:append, GET
// /v4/spreadsheets/{id}/values/{sheet}, PUT /v4/spreadsheets/{id}/values/{sheet}!{cell}, GET /drive/v3/files?q=mimeType='...'.
// The spreadsheets live in memory; cells are kept as the strings written.
// Start: java stubs/servers/GoogleSheets.java <port> <token>
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleSheets {
    private static final String SPREADSHEET_TYPE = "application/vnd.google-apps.spreadsheet";
    private static final Pattern CELL = Pattern.compile("([A-Z]+)([0-9]+)");

    private final HttpServer server;
    private volatile String token;
    private final Map<String, Spreadsheet> spreadsheets = new LinkedHashMap<>();
    private int nextSheetId = 1;

    private static class Spreadsheet {
        final String title;
        final Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
        final Map<String, Integer> sheetIds = new LinkedHashMap<>();

        Spreadsheet(String title) {
            this.title = title;
        }
    }

    public GoogleSheets(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/v4/spreadsheets", this::sheets);
        server.createContext("/drive/v3/files", this::files);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        GoogleSheets sheets = new GoogleSheets(Integer.parseInt(args[0]), args[1]);
        System.out.println("Google Sheets and Drive stand-in on http://127.0.0.1:" + sheets.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The token accepted from now on (the one issued before it expires). */
    public void setToken(String token) {
        this.token = token;
    }

    /** The rows of a sheet, header row first; null when the spreadsheet or the sheet does not exist. */
    public synchronized List<List<String>> rows(String spreadsheetId, String sheet) {
        Spreadsheet spreadsheet = spreadsheets.get(spreadsheetId);
        if (spreadsheet == null || !spreadsheet.sheets.containsKey(sheet)) {
            return null;
        }
        List<List<String>> rows = new ArrayList<>();
        for (List<String> row : spreadsheet.sheets.get(sheet)) {
            rows.add(new ArrayList<>(row));
        }
        return rows;
    }

    public void stop() {
        server.stop(0);
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        answer(exchange, 401, error(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED"));
        return false;
    }

    private synchronized void sheets(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        try {
            request(exchange);
        } catch (RuntimeException e) {
            answer(exchange, 400, error(400, "Invalid JSON payload received. " + e.getMessage(), "INVALID_ARGUMENT"));
        }
    }

    private void request(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/v4/spreadsheets".length());
        Object body = "GET".equals(method) ? null : Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));

        if (path.isEmpty() && "POST".equals(method)) {
            String title = (String) get(body, "properties", "title");
            String id = "sheet" + Long.toHexString(System.nanoTime()) + spreadsheets.size();
            Spreadsheet spreadsheet = new Spreadsheet(title != null ? title : "Untitled spreadsheet");
            addSheet(spreadsheet, "Sheet1");
            spreadsheets.put(id, spreadsheet);
            answer(exchange, 200, Json.object("spreadsheetId", id, "properties", Json.object("title", spreadsheet.title),
                    "spreadsheetUrl", "https://docs.google.com/spreadsheets/d/" + id + "/edit"));
            return;
        }
        String[] parts = path.substring(1).split("/", 3);
        String id = parts[0].endsWith(":batchUpdate") ? parts[0].substring(0, parts[0].length() - ":batchUpdate".length()) : parts[0];
        Spreadsheet spreadsheet = spreadsheets.get(id);
        if (spreadsheet == null) {
            answer(exchange, 404, error(404, "Requested entity was not found.", "NOT_FOUND"));
        } else if (parts.length == 1 && parts[0].endsWith(":batchUpdate") && "POST".equals(method)) {
            List<Object> replies = new ArrayList<>();
            for (Object request : (List<?>) get(body, "requests")) {
                String title = (String) get(request, "addSheet", "properties", "title");
                if (title == null || spreadsheet.sheets.containsKey(title)) {
                    answer(exchange, 400, error(400, "Invalid requests[" + replies.size() + "].addSheet: A sheet with the name \""
                            + title + "\" already exists. Please enter another name.", "INVALID_ARGUMENT"));
                    return;
                }
                addSheet(spreadsheet, title);
                replies.add(Json.object("addSheet", Json.object("properties", Json.object("sheetId", spreadsheet.sheetIds.get(title),
                        "title", title, "index", spreadsheet.sheets.size() - 1))));
            }
            answer(exchange, 200, Json.object("spreadsheetId", id, "replies", replies));
        } else if (parts.length == 3 && "values".equals(parts[1])) {
            values(exchange, method, id, spreadsheet, parts[2], body);
        } else {
            answer(exchange, 404, error(404, "Requested entity was not found.", "NOT_FOUND"));
        }
    }

    private void values(HttpExchange exchange, String method, String id, Spreadsheet spreadsheet, String range, Object body) throws IOException {
        boolean append = range.endsWith(":append");
        if (append) {
            range = range.substring(0, range.length() - ":append".length());
        }
        int bang = range.indexOf('!');
        String sheet = bang < 0 ? range : range.substring(0, bang);
        List<List<String>> rows = spreadsheet.sheets.get(sheet);
        if (rows == null) {
            answer(exchange, 400, error(400, "Unable to parse range: " + range, "INVALID_ARGUMENT"));
            return;
        }
        if (append && "POST".equals(method)) {
            int first = rows.size() + 1;
            List<?> values = (List<?>) get(body, "values");
            for (Object row : values) {
                List<String> cells = new ArrayList<>();
                for (Object cell : (List<?>) row) {
                    cells.add(String.valueOf(cell));
                }
                rows.add(cells);
            }
            answer(exchange, 200, Json.object("spreadsheetId", id, "updates", Json.object("spreadsheetId", id,
                    "updatedRange", sheet + "!A" + first + ":" + column(width(rows)) + rows.size(), "updatedRows", values.size())));
        } else if (bang < 0 && "GET".equals(method)) {
            Map<String, Object> answer = Json.object("range", sheet, "majorDimension", "ROWS");
            if (!rows.isEmpty()) {
                answer.put("values", rows);
            }
            answer(exchange, 200, answer);
        } else if ("PUT".equals(method)) {
            Matcher cell = CELL.matcher(range.substring(bang + 1));
            if (bang < 0 || !cell.matches()) {
                answer(exchange, 400, error(400, "Unable to parse range: " + range, "INVALID_ARGUMENT"));
                return;
            }
            int row = Integer.parseInt(cell.group(2)) - 1;
            int col = 0;
            for (char letter : cell.group(1).toCharArray()) {
                col = col * 26 + (letter - 'A' + 1);
            }
            col--;
            while (rows.size() <= row) {
                rows.add(new ArrayList<>());
            }
            List<String> cells = rows.get(row);
            while (cells.size() <= col) {
                cells.add("");
            }
            cells.set(col, String.valueOf(((List<?>) ((List<?>) get(body, "values")).get(0)).get(0)));
            answer(exchange, 200, Json.object("spreadsheetId", id, "updatedRange", range, "updatedRows", 1, "updatedColumns", 1, "updatedCells", 1));
        } else {
            answer(exchange, 400, error(400, "Unable to parse range: " + range, "INVALID_ARGUMENT"));
        }
    }

    private synchronized void files(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        String mimeType = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            if (pair.startsWith("q=")) {
                Matcher match = Pattern.compile("mimeType\\s*=\\s*'([^']*)'").matcher(URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8));
                if (match.find()) {
                    mimeType = match.group(1);
                }
            }
        }
        List<Object> files = new ArrayList<>();
        if (mimeType == null || mimeType.equals(SPREADSHEET_TYPE)) {
            for (Map.Entry<String, Spreadsheet> entry : spreadsheets.entrySet()) {
                files.add(Json.object("kind", "drive#file", "id", entry.getKey(), "name", entry.getValue().title, "mimeType", SPREADSHEET_TYPE));
            }
        }
        answer(exchange, 200, Json.object("kind", "drive#fileList", "incompleteSearch", false, "files", files));
    }

    private void addSheet(Spreadsheet spreadsheet, String title) {
        spreadsheet.sheets.put(title, new ArrayList<>());
        spreadsheet.sheetIds.put(title, nextSheetId++);
    }

    private static int width(List<List<String>> rows) {
        int width = 1;
        for (List<String> row : rows) {
            width = Math.max(width, row.size());
        }
        return width;
    }

    private static String column(int number) {
        StringBuilder letters = new StringBuilder();
        for (; number > 0; number = (number - 1) / 26) {
            letters.insert(0, (char) ('A' + (number - 1) % 26));
        }
        return letters.toString();
    }

    private static Object get(Object json, String... keys) {
        for (String key : keys) {
            json = json instanceof Map ? ((Map<?, ?>) json).get(key) : null;
        }
        return json;
    }

    private static Map<String, Object> error(int code, String message, String status) {
        return Json.object("error", Json.object("code", code, "message", message,
                "errors", List.of(Json.object("message", message, "domain", "global", "reason", status.toLowerCase())), "status", status));
    }

    private static void answer(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.pos != text.length()) {
                throw new IllegalArgumentException("JSON: trailing text at " + json.pos);
            }
            return value;
        }

        static Map<String, Object> object(Object... keysAndValues) {
            Map<String, Object> object = new LinkedHashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return object;
        }

        static String write(Object value) {
            if (value == null) {
                return "null";
            } else if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(out.length() > 1 ? "," : "").append(write(String.valueOf(entry.getKey()))).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            } else if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    out.append(out.length() > 1 ? "," : "").append(write(item));
                }
                return out.append(']').toString();
            } else if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                return out.append('"').toString();
            }
            return String.valueOf(value);
        }

        private void space() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private Object value() {
            space();
            if (pos >= text.length()) {
                throw new IllegalArgumentException("JSON: unexpected end");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                pos++;
                space();
                if (text.charAt(pos) == '}') {
                    pos++;
                    return object;
                }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    object.put(key, value());
                    space();
                } while (text.charAt(pos++) == ',');
                if (text.charAt(pos - 1) != '}') {
                    throw new IllegalArgumentException("JSON: } expected at " + (pos - 1));
                }
                return object;
            } else if (c == '[') {
                List<Object> array = new ArrayList<>();
                pos++;
                space();
                if (text.charAt(pos) == ']') {
                    pos++;
                    return array;
                }
                do {
                    array.add(value());
                    space();
                } while (text.charAt(pos++) == ',');
                if (text.charAt(pos - 1) != ']') {
                    throw new IllegalArgumentException("JSON: ] expected at " + (pos - 1));
                }
                return array;
            } else if (c == '"') {
                return string();
            } else if (text.startsWith("true", pos) || text.startsWith("false", pos) || text.startsWith("null", pos)) {
                String word = text.startsWith("true", pos) ? "true" : text.startsWith("false", pos) ? "false" : "null";
                pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("JSON: unexpected " + c + " at " + pos);
            }
            return new java.math.BigDecimal(text.substring(start, pos));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
                if (c == '\\') {
                    char escaped = text.charAt(pos++);
                    switch (escaped) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                        default: out.append(escaped);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }

        private void expect(char c) {
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw new IllegalArgumentException("JSON: " + c + " expected at " + pos);
            }
            pos++;
        }
    }
}
