package board;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the board (a device, not rebuilt): a plain TCP server with 16 relays, all off at start,
 * and a clock (the machine's, moved by 0x0D). It answers 20-byte AA..BB frames with CC..DD frames.
 * By itself: java -cp target/classes board.BoardStandIn PORT
 */
public class BoardStandIn extends Thread {

	/** Frames received and when, for tests. */
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
	public final List<Long> receivedAt = Collections.synchronizedList(new ArrayList<Long>());
	public final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
	public final byte[] relays = new byte[16];
	private final ServerSocket server;
	private long clockOffset;

	public BoardStandIn(int port) throws IOException {
		server = new ServerSocket(port);
		Arrays.fill(relays, (byte) 2);
	}

	public static void main(String[] args) throws IOException {
		new BoardStandIn(Integer.parseInt(args[0])).run();
	}

	@Override
	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				clients.add(socket);
				new Thread() {

					@Override
					public void run() {
						serve(socket);
					}
				}.start();
			}
		} catch (IOException e) {
		}
	}

	private void serve(Socket socket) {
		try {
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] frame = new byte[20];
				in.readFully(frame);
				byte[] answer = answer(frame);
				if (answer != null) {
					socket.getOutputStream().write(answer);
				}
			}
		} catch (IOException e) {
		}
		clients.remove(socket);
		close(socket);
	}

	private synchronized byte[] answer(byte[] frame) {
		received.add(frame);
		receivedAt.add(System.currentTimeMillis());
		byte[] answer = new byte[20];
		answer[0] = (byte) 0xCC;
		answer[19] = (byte) 0xDD;
		Calendar clock = Calendar.getInstance();
		switch (frame[1]) {
		case 0x0F:
			relays[frame[2]] = frame[3];
			break;
		case 0x0A:
			Arrays.fill(relays, (byte) 1);
			break;
		case 0x0B:
			Arrays.fill(relays, (byte) 2);
			break;
		case 0x1E:
			break;
		case 0x0D:
			clock.set(2000 + frame[8], frame[6] - 1, frame[5], frame[4], frame[3], frame[2]);
			clockOffset = clock.getTimeInMillis() - System.currentTimeMillis();
			answer[1] = 0x0E;
			answer[7] = (byte) ((clock.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
			fill(answer, 2, clock.get(Calendar.SECOND), clock.get(Calendar.MINUTE), clock.get(Calendar.HOUR_OF_DAY),
					clock.get(Calendar.DATE), clock.get(Calendar.MONTH) + 1);
			answer[8] = (byte) (clock.get(Calendar.YEAR) - 2000);
			return answer;
		case 0x12:
			clock.setTimeInMillis(System.currentTimeMillis() + clockOffset);
			answer[1] = 0x1F;
			fill(answer, 2, clock.get(Calendar.YEAR) - 2000, clock.get(Calendar.MONTH) + 1, clock.get(Calendar.DATE),
					clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE), clock.get(Calendar.SECOND));
			return answer;
		default:
			return null;
		}
		answer[1] = 0x0C;
		System.arraycopy(relays, 0, answer, 2, 16);
		return answer;
	}

	private static void fill(byte[] frame, int from, int... values) {
		for (int i = 0; i < values.length; i++) {
			frame[from + i] = (byte) values[i];
		}
	}

	/** Stops listening and drops every link. */
	public void close() {
		close(server);
		for (Socket socket : clients.toArray(new Socket[0])) {
			close(socket);
		}
	}

	private static void close(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}
}
