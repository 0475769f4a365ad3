// Stand-in for a network receipt printer or kitchen display (raw TCP printing, as on port 9100): takes every
// connection's bytes until the sender closes it and saves them, one file per connection, in the given folder.
// Start: java stubs/servers/PrinterSink.java <port> [folder, default printer-out]
package servers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PrinterSink {
    private final ServerSocket server;
    private final File folder;
    private final List<byte[]> received = new ArrayList<>();

    public PrinterSink(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = new ServerSocket(port);
        Thread t = new Thread(this::acceptAll, "PrinterSink");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** What each connection sent, in the order the connections were closed. */
    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    public void close() throws IOException {
        server.close();
    }

    private void acceptAll() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> take(socket), "PrinterSink-connection").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void take(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            byte[] bytes = in.readAllBytes();
            synchronized (this) {
                received.add(bytes);
                Files.write(new File(folder, String.format("%04d.bin", received.size())).toPath(), bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        PrinterSink sink = new PrinterSink(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "printer-out"));
        System.out.println("Printer sink on port " + sink.getPort() + ", saving to " + sink.folder.getAbsolutePath());
        Thread.currentThread().join(); // serve until stopped
    }
}
