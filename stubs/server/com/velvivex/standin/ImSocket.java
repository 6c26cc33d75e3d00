// Stand-in for the vendor's service, which can't be had: its IM websocket, on the server's own port.
package com.velvivex.standin;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The app opens {base}/ws/ with its session in the SESSIONID header (WSApplication). A front
 * socket on the public port hands each connection to the HTTP server (one request a connection,
 * its path's leading slashes made one), or, when it asks for a websocket upgrade, to this
 * websocket server (Java-WebSocket). The socket is accepted for a
 * session the store knows, refused (HTTP 404) for others, and closed once its session ends. The
 * app's channel names are blank in its code: no message is read or routed, so group messages sent
 * live stay pending.
 */
final class ImSocket extends WebSocketServer {
	private final Store store;
	private final CountDownLatch started = new CountDownLatch(1);
	private ServerSocket front;

	ImSocket(Store store) {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		this.store = store;
		setReuseAddr(true);
		setDaemon(true);
	}

	@Override
	public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
		String session = request.getFieldValue("SESSIONID");
		synchronized (store) {
			if (!request.getResourceDescriptor().startsWith("/ws") || !store.sessions.containsKey(session)) {
				throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "unknown session");
			}
		}
		conn.setAttachment(session);
		return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
	}

	/** Closes the sockets whose session the store no longer holds (logout, reset, cancellation). */
	void closeEnded() {
		for (WebSocket conn : getConnections()) {
			if (!store.sessions.containsKey(conn.<String>getAttachment())) {
				conn.close(CloseFrame.POLICY_VALIDATION, "session ended");
			}
		}
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	/** Binds the public port and hands each connection to the HTTP port or, for an upgrade, to this server; returns the public port. */
	int startFront(int httpPort, ExecutorService executor) throws IOException {
		start();
		try {
			started.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		executor.execute(() -> {
			while (!front.isClosed()) {
				try {
					Socket client = front.accept();
					executor.execute(() -> hand(client, httpPort, executor));
				} catch (IOException closed) {
					return;
				}
			}
		});
		return front.getLocalPort();
	}

	private void hand(Socket client, int httpPort, ExecutorService executor) {
		try {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			// the request head, up to its blank line, tells an upgrade from a plain request
			for (int b, last = 0; last != 0x0d0a0d0a && (b = in.read()) != -1; last = last << 8 | b) {
				head.write(b);
			}
			String request = head.toString(StandardCharsets.ISO_8859_1);
			boolean upgrade = request.toLowerCase().contains("upgrade: websocket");
			if (!upgrade) {
				// the app joins its base and a stored path that begins with "/" ("//media/..."), which the
				// HTTP server refuses: one slash is kept, and each connection carries one request, so
				// that every request passes here
				request = request.replaceFirst("^(\\S+ )/+", "$1/").replaceFirst("\r\n", "\r\nConnection: close\r\n");
			}
			Socket server = new Socket(InetAddress.getLoopbackAddress(), upgrade ? getPort() : httpPort);
			server.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			executor.execute(() -> pipe(server, client));
			pipe(client, server);
		} catch (IOException e) {
			close(client);
		}
	}

	/** Copies from one socket to the other until the end, then ends the other's output. */
	private static void pipe(Socket from, Socket to) {
		byte[] buffer = new byte[16 * 1024];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				out.flush();
			}
			to.shutdownOutput();
			if (!from.isOutputShutdown()) {
				return; // the other way is still open
			}
		} catch (IOException e) {
			// either side went away
		}
		close(from);
		close(to);
	}

	private static void close(java.io.Closeable s) {
		try {
			s.close();
		} catch (IOException ignored) {
			// already closed
		}
	}

	void stopAll() {
		close(front);
		try {
			stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
