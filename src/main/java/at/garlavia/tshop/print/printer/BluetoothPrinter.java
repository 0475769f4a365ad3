/*
 * Sends raw byte buffers to a paired Bluetooth printer over an RFCOMM socket, finding the device
 * by its hardware address among the adapter's bonded devices. The open flag links the methods:
 * connect does nothing while it is set, write clears it on any IOException, and print then
 * reconnects once and retries.
 */
package at.garlavia.tshop.print.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import at.garlavia.tshop.log.Monitoring;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinter implements PrinterConnection {
	/**
	 * Service UUID for the RFCOMM socket; the connect call only succeeds if the printer offers
	 * this service record.
	 */
	private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothSocket socket;
	private String address;
	private boolean open;
	
	
	public BluetoothPrinter(String address) {  
		super();
		this.address = address;
		this.open = false;
	}
	
	@Override
	public boolean connect() {
		// Returning early keeps a working socket from being replaced; after a failed write, open
		// is false, so the lookup below runs again.
		if(open) return true;
    	
    	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    	if(adapter != null) {
			Set<BluetoothDevice> paired = adapter.getBondedDevices();
			for(BluetoothDevice dev : paired) {
				// Only bonded devices are searched, so an unpaired address or a missing adapter
				// ends with false rather than an exception.
				if(dev.getAddress().equals(address)) {
					try {
						socket = dev.createRfcommSocketToServiceRecord(UUID_SPP);
						socket.connect();
					} catch(IOException e) {
						e.printStackTrace();

						Monitoring.getInstance().logExceptionFile(e);

						return false;
					}
					open = true;
					return true;
				}
			}
    	}
    	return false;
	}

	@Override
	public boolean print(byte[] data) {
		if(!open) {
			if(!connect()) return false;
		}
		// At most two attempts: on a stale socket the first write fails and clears open, connect
		// opens a new socket, and the second write's result is returned.
		if(!write(data)) {
			if(!connect()) return false; //reopen on error
		} else return true;
		return write(data);
	}
	
	private boolean write(byte[] data) {
		try {
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			dos.write(data);
			dos.flush();
			return true;
		} catch(IOException e) {
			open = false;
			return false;
		}
	}

	@Override
	public boolean close() {
		return true;
	}
}
