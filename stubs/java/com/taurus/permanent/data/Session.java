// Stand-in for the game framework's client session (no registry serves it): one TCP connection
// that carries one JSON object per line, UTF-8.
package com.taurus.permanent.data;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Wraps one socket: send appends a newline, writes UTF-8 and flushes under the object lock.
 */
public class Session {
	private final Socket socket;
	private final OutputStream out;
	private volatile String hashId;

	public Session(Socket socket) throws IOException {
		this.socket = socket;
		this.out = socket.getOutputStream();
	}

	/** The peer's IP address. */
	public String getAddress() {
		return socket.getInetAddress().getHostAddress();
	}

	public void setHashId(String hashId) {
		this.hashId = hashId;
	}

	/** Writes one line; a closed connection drops it. */
	public synchronized void send(String line) {
		try {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
