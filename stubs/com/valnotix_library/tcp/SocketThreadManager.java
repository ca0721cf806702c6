package com.valnotix_library.tcp;

import android.content.Context;
import android.content.Intent;

import com.valnotix_library.model.GDevice;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's library (no registry serves it): the LAN link, one TCP client a device uid,
 * made on first send. It connects and writes on its own thread and tells the app through broadcasts.
 */
public class SocketThreadManager {

	private static SocketThreadManager instance;
	private Context context;
	private final HashMap<String, TCPClient> clients = new HashMap<String, TCPClient>();

	/** The first call hands in the app's context; later ones may pass null. */
	public static synchronized SocketThreadManager sharedInstance(Context context) {
		if (instance == null) {
			instance = new SocketThreadManager();
		}
		if (context != null) {
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	public synchronized void send(GDevice device, byte[] data) {
		TCPClient client = clients.get(device.uid);
		if (client == null) {
			client = new TCPClient(device);
			clients.put(device.uid, client);
		}
		client.write(data);
	}

	public synchronized void deleteTCPClient(String uid) {
		TCPClient client = clients.remove(uid);
		if (client != null) {
			client.close();
		}
	}

	private class TCPClient extends Thread {

		private final GDevice device;
		private final Socket socket = new Socket();
		private final ExecutorService writer = Executors.newSingleThreadExecutor();

		TCPClient(GDevice device) {
			this.device = device;
			writer.execute(new Runnable() {

				@Override
				public void run() {
					try {
						socket.connect(new InetSocketAddress(device.ip, device.port), 3000);
						socket.setTcpNoDelay(true);
					} catch (IOException e) {
						status(0);
						return;
					}
					context.sendBroadcast(new Intent("CONNECTION_SUCCESS"));
					status(1);
					start();
				}
			});
		}

		/** Reads the board's answers. */
		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			try {
				InputStream in = socket.getInputStream();
				for (int n; (n = in.read(buffer)) > 0;) {
					context.sendBroadcast(new Intent("BROADCAST_RECVPIPE_STRING_LAN")
							.putExtra("result_data", HexFormat.of().formatHex(Arrays.copyOf(buffer, n)))
							.putExtra("result_mac", device.uid));
				}
			} catch (IOException e) {
			}
			status(0);
		}

		void write(final byte[] data) {
			writer.execute(new Runnable() {

				@Override
				public void run() {
					try {
						if (socket.isConnected() && !socket.isClosed()) {
							socket.getOutputStream().write(data);
						}
					} catch (IOException e) {
					}
				}
			});
		}

		void close() {
			writer.shutdownNow();
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		private void status(int state) {
			context.sendBroadcast(new Intent("DEVICE_STATUS_LAN").putExtra("DEVICE_MAC", device.uid).putExtra("DEVICE_STATUS_LAN", state));
		}
	}
}
