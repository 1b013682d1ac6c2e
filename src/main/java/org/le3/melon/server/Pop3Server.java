/*
 * Runs one shared POP3 listener. start reads the port (default 110) and the bind host from Config,
 * opens a ServerSocket, and starts a non-daemon thread. That thread's accept loop passes each
 * client socket to a new Pop3Handler. stop closes the socket, which ends the loop.
 */
package org.le3.melon.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.le3.melon.Config;

public class Pop3Server implements Runnable {

	/**
	 * Creates the single instance lazily; the method is synchronized so that two concurrent first
	 * calls cannot each create one.
	 */
	public static synchronized Pop3Server getInstance() {
		if (instance == null) {
			instance = new Pop3Server();
		}

		return instance;
	}

	private ServerSocket serverSocket = null;

	private static Pop3Server instance = null;

	public void start() {
		try {
			this.port = Config.getConfiguration().getInt("melon.pop3.port", 110);

			// Closes a socket left over from an earlier start, so a repeated start rebinds rather
			// than leaving the old socket open.
			try {
				if (serverSocket != null) {
					serverSocket.close();
					serverSocket = null;
				}
			} catch (Exception e) {
			}

			System.out.println("POP3 Server BIND on port " + this.port);
			String host = Config.getConfiguration().getString("melon.pop3.host");

			try {
				// An absent host, or one shorter than five characters, throws here. The catch
				// below then binds on every local address instead.
				if (host == null || host.length() < 5) {
					throw new Exception("Not Valid Server Host Name: melon.pop3.host = " + host);
				}

				InetAddress bindAddr = InetAddress.getByName(host);
				serverSocket = new ServerSocket(getPort(), 0, bindAddr);
			} catch (Exception e1) {
				System.err.println(e1.getMessage());
				System.err.println("POP3 Listen 0.0.0.0:" + getPort());
				// Listen on any address
				serverSocket = new ServerSocket(getPort());
			}

			serverSocket.setReuseAddress(true);
			System.out.println("POP3 Server started on port " + this.port);
		} catch (IOException e) {
			e.printStackTrace();
		}

		thread = new Thread(this);
		thread.setDaemon(false);
		thread.start();
	}

	public void stop() {
		try {
			if (this.serverSocket != null) {
				this.serverSocket.close();
			}
			this.serverSocket = null;
		} catch (Exception e) {
		}

		if (!Thread.interrupted()) {
			this.thread.interrupt();
		}
		System.out.println("POP3 Server stopped ");
	}

	private Thread thread;
	private int port = 110;

	@Override
	public void run() {
		while (true) {
			try {
				// accept blocks until a client connects. Once stop closes and nulls serverSocket,
				// accept throws and the catch is taken. The outer loop then comes back here, finds
				// null and breaks.
				while (serverSocket != null) {
					Socket socket = serverSocket.accept();

					if (serverSocket.isBound() && socket != null) {
						new Pop3Handler(socket);
					}
				}
				break;
			} catch (IOException ioe) {
			}
		}
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
