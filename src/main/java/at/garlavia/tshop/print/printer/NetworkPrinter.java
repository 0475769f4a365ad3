/*
 * Writes raw print data to a printer over a plain TCP socket to the configured host and port;
 * connect must succeed before print accepts any data, and close shuts the socket.
 */
package at.garlavia.tshop.print.printer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class NetworkPrinter implements PrinterConnection {
	private Socket socket;
	private boolean open;
	
	private String host;
	private int port;
	
	
	public NetworkPrinter(String host, int port) {
		this.host = host;
		this.port = port;
		this.open = false;
	}
	
	@Override
	public boolean connect() {
		try {
			// The Socket constructor both resolves and connects, so an unknown host or a refused
			// port ends here with false and open unchanged.
			socket = new Socket(host, port);
		} catch(UnknownHostException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		open = true;
		return true;
	}

	@Override
	public boolean print(byte[] data) {
		if(!open) {
			return false;
		}
		try {
			// A new DataOutputStream wraps the socket stream on each call; flush pushes the whole
			// buffer out before true is returned.
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			dos.write(data);
			dos.flush();
			return true;
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	

	@Override
	public boolean close() {
		// Nothing to close when no connect has succeeded yet.
		if(socket == null) {
			return false;
		}
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
