// Stand-in for the AliPay gateway (GET /gateway.do, MD5-signed parameters). alipay.acquire.precreate opens a trade
// and answers the link of a QR picture it serves itself (/qr/<trade>.png); the QR holds the link a payer opens to pay
// (/pay?trade=<trade>, standing in for the wallet). alipay.acquire.overseas.query answers the trade's state,
// WAIT_BUYER_PAY or TRADE_SUCCESS. A wrong signature, partner or argument is answered with is_success F and an error.
// The query's values are URL-decoded as an HTTP server decodes them ('+' is a space) before the signature is checked.
// Start: mvn -q compile exec:java -Dexec.mainClass=servers.AliPayGateway -Dexec.args="<port> <partner id> <md5 key>"
package servers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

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
            // Only GET is served here, and anything else gets a 400; the live gateway also accepts
            // the same parameters sent by POST.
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
                        // Values are always decoded as UTF-8 here, whatever _input_charset the
                        // request names, while the live gateway decodes them in the charset that
                        // parameter gives.
                        params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                    }
                }
            }
            if (path.equals("/gateway.do")) {
                answer(s, 200, "text/xml; charset=utf-8", gateway(params, host).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/qr/") && path.endsWith(".png") && trades.containsKey(path.substring(4, path.length() - 4))) {
                answer(s, 200, "image/png", qrPng(trades.get(path.substring(4, path.length() - 4)).get("qr_code")));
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

    /** Percent escapes are decoded and a '+' is a space, as in any form-encoded query. */
    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private String gateway(Map<String, String> params, String host) throws Exception {
        if (!partner.equals(params.get("partner"))) {
            return failure("ILLEGAL_PARTNER");
        }
        // Every parameter except sign and sign_type goes into the signed string here, empty values
        // included; the live gateway leaves out parameters with empty values, so a request
        // carrying one is signed differently by the two.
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
            // A trade here only ever moves from WAIT_BUYER_PAY to TRADE_SUCCESS, when /pay is
            // opened, and never times out or closes the way a live trade can (TRADE_CLOSED).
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

    /** The text as a QR code picture (zxing's encoder), 8 pixels a module with the quiet zone. */
    private static byte[] qrPng(String text) throws IOException, WriterException {
        BitMatrix modules = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        int scale = 8;
        BufferedImage image = new BufferedImage(modules.getWidth() * scale, modules.getHeight() * scale, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, modules.get(x / scale, y / scale) ? 0xff000000 : 0xffffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        AliPayGateway gateway = new AliPayGateway(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("AliPay gateway on http://127.0.0.1:" + gateway.getPort() + "/gateway.do");
        Thread.currentThread().join(); // serve until stopped
    }
}
