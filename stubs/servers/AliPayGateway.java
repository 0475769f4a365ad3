// Stand-in for the AliPay gateway (GET /gateway.do, MD5-signed parameters). alipay.acquire.precreate opens a trade
// and answers the link of a QR picture it serves itself (/qr/<trade>.png); the QR holds the link a payer opens to pay
// (/pay?trade=<trade>, standing in for the wallet). alipay.acquire.overseas.query answers the trade's state,
// WAIT_BUYER_PAY or TRADE_SUCCESS. A wrong signature, partner or argument is answered with is_success F and an error.
// The request line is read as sent: the app puts raw values (spaces, quotes) into the query.
// Start: java stubs/servers/AliPayGateway.java <port> <partner id> <md5 key>
package servers;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class AliPayGateway {
    private final ServerSocket server;
    private final String partner;
    private final String key;
    private final Map<String, Map<String, String>> trades = new ConcurrentHashMap<>();

    public AliPayGateway(int port, String partner, String key) throws IOException {
        this.partner = partner;
        this.key = key;
        server = new ServerSocket(port);
        Thread t = new Thread(this::acceptAll, "AliPayGateway");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void acceptAll() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "AliPayGateway-request").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            String host = "127.0.0.1:" + getPort();
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                if (h.regionMatches(true, 0, "Host:", 0, 5)) {
                    host = h.substring(5).trim();
                }
            }
            if (line == null || !line.startsWith("GET ") || line.lastIndexOf(" HTTP/") < 4) {
                answer(s, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String target = line.substring(4, line.lastIndexOf(" HTTP/"));
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = new TreeMap<>();
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                    }
                }
            }
            if (path.equals("/gateway.do")) {
                answer(s, 200, "text/xml; charset=utf-8", gateway(params, host).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/qr/") && path.endsWith(".png") && trades.containsKey(path.substring(4, path.length() - 4))) {
                answer(s, 200, "image/png", png(qr(trades.get(path.substring(4, path.length() - 4)).get("qr_code"))));
            } else if (path.equals("/pay") && trades.containsKey(String.valueOf(params.get("trade")))) {
                trades.get(params.get("trade")).put("status", "TRADE_SUCCESS");
                answer(s, 200, "text/plain", ("paid " + params.get("trade")).getBytes(StandardCharsets.UTF_8));
            } else {
                answer(s, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Percent escapes are decoded, a raw '+' stays a '+'. */
    private static String decode(String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private String gateway(Map<String, String> params, String host) throws Exception {
        if (!partner.equals(params.get("partner"))) {
            return failure("ILLEGAL_PARTNER");
        }
        Map<String, String> signed = new TreeMap<>(params);
        signed.remove("sign");
        signed.remove("sign_type");
        if (!"MD5".equals(params.get("sign_type")) || !sign(signed).equals(params.get("sign"))) {
            return failure("ILLEGAL_SIGN");
        }
        String service = String.valueOf(params.get("service"));
        if (service.equals("alipay.acquire.precreate")) {
            String trade = params.get("out_trade_no");
            if (trade == null || !trade.matches("[0-9A-Za-z_]{1,64}") || params.get("subject") == null
                    || params.get("total_fee") == null || !params.get("total_fee").matches("[0-9]+(\\.[0-9]{1,2})?")
                    || new BigDecimal(params.get("total_fee")).signum() <= 0) {
                return failure("ILLEGAL_ARGUMENT");
            }
            Map<String, String> t = new ConcurrentHashMap<>();
            t.put("total_fee", params.get("total_fee"));
            t.put("currency", String.valueOf(params.get("currency")));
            t.put("status", "WAIT_BUYER_PAY");
            t.put("qr_code", "http://" + host + "/pay?trade=" + trade);
            trades.putIfAbsent(trade, t);
            Map<String, String> response = new TreeMap<>();
            response.put("result_code", "SUCCESS");
            response.put("out_trade_no", trade);
            response.put("qr_code", trades.get(trade).get("qr_code"));
            response.put("pic_url", "http://" + host + "/qr/" + trade + ".png");
            return success(params, "<alipay>" + xml(response) + "</alipay>", response);
        }
        if (service.equals("alipay.acquire.overseas.query")) {
            Map<String, String> t = trades.get(String.valueOf(params.get("partner_trans_id")));
            if (t == null) {
                return failure("TRADE_NOT_EXIST");
            }
            Map<String, String> response = new TreeMap<>();
            response.put("alipay_trans_status", t.get("status"));
            response.put("partner_trans_id", params.get("partner_trans_id"));
            response.put("trans_amount", t.get("total_fee"));
            response.put("currency", t.get("currency"));
            return success(params, "<trade>" + xml(response) + "</trade>", response);
        }
        return failure("ILLEGAL_SERVICE");
    }

    private String success(Map<String, String> request, String response, Map<String, String> signed) throws Exception {
        Map<String, String> shown = new TreeMap<>(request);
        shown.remove("sign");
        shown.remove("sign_type");
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> p : shown.entrySet()) {
            params.append("<param name=\"").append(escape(p.getKey())).append("\">").append(escape(p.getValue())).append("</param>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><alipay><is_success>T</is_success><request>" + params
                + "</request><response>" + response + "</response><sign>" + sign(signed) + "</sign><sign_type>MD5</sign_type></alipay>";
    }

    private static String failure(String error) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><alipay><is_success>F</is_success><error>" + error + "</error></alipay>";
    }

    private static String xml(Map<String, String> fields) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            b.append('<').append(f.getKey()).append('>').append(escape(f.getValue())).append("</").append(f.getKey()).append('>');
        }
        return b.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** MD5 of the sorted key=value pairs joined by '&', followed by the key, as lower-case hex. */
    private String sign(Map<String, String> params) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            b.append(b.length() > 0 ? "&" : "").append(p.getKey()).append('=').append(p.getValue());
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest((b + key).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte d : digest) {
            hex.append(String.format("%02x", d & 0xff));
        }
        return hex.toString();
    }

    private static void answer(Socket s, int status, String type, byte[] body) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static byte[] png(boolean[][] modules) throws IOException {
        int scale = 8, quiet = 4, size = (modules.length + 2 * quiet) * scale;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int r = y / scale - quiet, c = x / scale - quiet;
                boolean dark = r >= 0 && c >= 0 && r < modules.length && c < modules.length && modules[r][c];
                image.setRGB(x, y, dark ? 0xff000000 : 0xffffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // QR code, byte mode, error correction level L, versions 1 to 5 (one block each, up to 106 bytes), mask 0.
    private static final int[] DATA_CODEWORDS = {19, 34, 55, 80, 108};
    private static final int[] EC_CODEWORDS = {7, 10, 15, 20, 26};

    static boolean[][] qr(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int version = 1;
        while (4 + 8 + 8 * bytes.length > 8 * DATA_CODEWORDS[version - 1]) {
            if (++version > DATA_CODEWORDS.length) {
                throw new IllegalArgumentException("too long for a QR code up to version 5: " + text);
            }
        }
        int capacity = DATA_CODEWORDS[version - 1];
        // data codewords: mode 0100, 8-bit count, the bytes, terminator, then the pad bytes EC and 11
        byte[] data = new byte[capacity];
        int bit = 0;
        bit = put(data, bit, 0b0100, 4);
        bit = put(data, bit, bytes.length, 8);
        for (byte b : bytes) {
            bit = put(data, bit, b & 0xff, 8);
        }
        bit = put(data, bit, 0, Math.min(4, capacity * 8 - bit));
        for (int i = (bit + 7) / 8, pad = 0xEC; i < capacity; i++, pad ^= 0xEC ^ 0x11) {
            data[i] = (byte) pad;
        }
        byte[] ec = reedSolomon(data, EC_CODEWORDS[version - 1]);
        byte[] codewords = new byte[capacity + ec.length];
        System.arraycopy(data, 0, codewords, 0, capacity);
        System.arraycopy(ec, 0, codewords, capacity, ec.length);

        int size = 17 + 4 * version;
        boolean[][] m = new boolean[size][size];
        boolean[][] function = new boolean[size][size];
        for (int i = 0; i < size; i++) {
            set(m, function, 6, i, i % 2 == 0);
            set(m, function, i, 6, i % 2 == 0);
        }
        int[][] finders = {{3, 3}, {3, size - 4}, {size - 4, 3}};
        for (int[] f : finders) {
            for (int dr = -4; dr <= 4; dr++) {
                for (int dc = -4; dc <= 4; dc++) {
                    int r = f[0] + dr, c = f[1] + dc, d = Math.max(Math.abs(dr), Math.abs(dc));
                    if (r >= 0 && c >= 0 && r < size && c < size) {
                        set(m, function, r, c, d != 2 && d != 4);
                    }
                }
            }
        }
        if (version > 1) {
            for (int dr = -2; dr <= 2; dr++) {
                for (int dc = -2; dc <= 2; dc++) {
                    set(m, function, size - 7 + dr, size - 7 + dc, Math.max(Math.abs(dr), Math.abs(dc)) != 1);
                }
            }
        }
        // format information: level L (01), mask 0, BCH(15,5), masked with 101010000010010
        int format = 0b01000, rem = format;
        for (int i = 0; i < 10; i++) {
            rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
        }
        int bits = (format << 10 | rem) ^ 0x5412;
        for (int i = 0; i <= 5; i++) {
            set(m, function, i, 8, (bits >>> i & 1) != 0);
        }
        set(m, function, 7, 8, (bits >>> 6 & 1) != 0);
        set(m, function, 8, 8, (bits >>> 7 & 1) != 0);
        set(m, function, 8, 7, (bits >>> 8 & 1) != 0);
        for (int i = 9; i < 15; i++) {
            set(m, function, 8, 14 - i, (bits >>> i & 1) != 0);
        }
        for (int i = 0; i < 8; i++) {
            set(m, function, 8, size - 1 - i, (bits >>> i & 1) != 0);
        }
        for (int i = 8; i < 15; i++) {
            set(m, function, size - 15 + i, 8, (bits >>> i & 1) != 0);
        }
        set(m, function, size - 8, 8, true);
        // codewords in the zigzag of column pairs from the bottom right, skipping the timing column; mask 0
        int i = 0;
        for (int right = size - 1; right >= 1; right -= 2) {
            if (right == 6) {
                right = 5;
            }
            for (int vert = 0; vert < size; vert++) {
                for (int j = 0; j < 2; j++) {
                    int c = right - j;
                    int r = ((right + 1) & 2) == 0 ? size - 1 - vert : vert;
                    if (!function[r][c]) {
                        boolean dark = i < codewords.length * 8 && (codewords[i >>> 3] >>> (7 - (i & 7)) & 1) != 0;
                        m[r][c] = dark ^ ((r + c) % 2 == 0);
                        i++;
                    }
                }
            }
        }
        return m;
    }

    private static int put(byte[] data, int bit, int value, int length) {
        for (int i = length - 1; i >= 0; i--, bit++) {
            if ((value >>> i & 1) != 0) {
                data[bit >>> 3] |= (byte) (0x80 >>> (bit & 7));
            }
        }
        return bit;
    }

    private static void set(boolean[][] m, boolean[][] function, int r, int c, boolean dark) {
        m[r][c] = dark;
        function[r][c] = true;
    }

    /** The error correction codewords: the remainder of the data polynomial by the generator of the given degree. */
    private static byte[] reedSolomon(byte[] data, int degree) {
        int[] generator = new int[degree];
        generator[degree - 1] = 1;
        int root = 1;
        for (int i = 0; i < degree; i++) {
            for (int j = 0; j < degree; j++) {
                generator[j] = multiply(generator[j], root);
                if (j + 1 < degree) {
                    generator[j] ^= generator[j + 1];
                }
            }
            root = multiply(root, 2);
        }
        int[] rest = new int[degree];
        for (byte b : data) {
            int factor = (b & 0xff) ^ rest[0];
            System.arraycopy(rest, 1, rest, 0, degree - 1);
            rest[degree - 1] = 0;
            for (int j = 0; j < degree; j++) {
                rest[j] ^= multiply(generator[j], factor);
            }
        }
        byte[] ec = new byte[degree];
        for (int j = 0; j < degree; j++) {
            ec[j] = (byte) rest[j];
        }
        return ec;
    }

    /** Product in GF(256) with the QR polynomial x^8 + x^4 + x^3 + x^2 + 1. */
    private static int multiply(int x, int y) {
        int z = 0;
        for (int i = 7; i >= 0; i--) {
            z = (z << 1) ^ ((z >>> 7) * 0x11D);
            z ^= ((y >>> i) & 1) * x;
        }
        return z;
    }

    public static void main(String[] args) throws Exception {
        AliPayGateway gateway = new AliPayGateway(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("AliPay gateway on http://127.0.0.1:" + gateway.getPort() + "/gateway.do");
        Thread.currentThread().join(); // serve until stopped
    }
}
