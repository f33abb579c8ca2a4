// Stand-in for the game framework's socket server (no registry serves it). Each line a client
// sends is a request {"cmd":"1002","gid":7,"param":{...}}, handed on with its Session; the close
// of a connection is handed on too.
package com.taurus.permanent;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.permanent.data.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SocketServer {
	public interface Handler {
		void onRequest(Session session, String cmd, int gid, ITObject param);

		void onClose(Session session);
	}

	private final ServerSocket server;
	private final Handler handler;

	public SocketServer(int port, Handler handler) throws IOException {
		this.server = new ServerSocket(port);
		this.handler = handler;
	}

	public void start() {
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket), "session_" + socket.getPort()).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "accept_" + server.getLocalPort());
		accept.start();
	}

	private void serve(Socket socket) {
		Session session = null;
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			session = new Session(socket);
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isBlank()) {
					continue;
				}
				ITObject request = TObject.newFromJsonData(line);
				ITObject param = request.getTObject("param");
				Integer gid = request.getInt("gid");
				handler.onRequest(session, request.getUtfString("cmd"), gid == null ? 0 : gid,
						param == null ? new TObject() : param);
			}
		} catch (Exception e) {
			// a broken line or connection ends the session
		} finally {
			if (session != null) {
				session.close();
				handler.onClose(session);
			}
		}
	}
}
