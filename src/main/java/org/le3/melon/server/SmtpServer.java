/*
 * Runs the single shared SMTP listener. start reads the port (default 25) and the bind host from
 * Config, binds, and starts a thread. That thread's accept loop hands each connection to a new
 * SmtpHandler, and stop closes the socket to end it. It also builds Message-ID strings from random
 * and clock values.
 */
package org.le3.melon.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.le3.melon.Config;

public class SmtpServer implements Runnable {

	private static SmtpServer instance = null;

	/**
	 * Joins the hex bit pattern of a random double with System.nanoTime, e.g.
	 * "<3fd5a1c2b4e6f708.81234567890@Melon>".
	 */
	public static String getMessageId() {
		return "<" + Long.toHexString(Double.doubleToLongBits(Math.random())) + "." + System.nanoTime() + "@Melon>";
	}

	public void start() {
		try {
			this.port = Config.getConfiguration().getInt("melon.smtp.port", 25);
			System.out.println("SMTP Server BIND on port " + this.port);
			String host = Config.getConfiguration().getString("melon.smtp.host");

			try {
				// An absent host, or one shorter than five characters, throws, and the catch then
				// binds on every local address.
				if (host == null || host.length() < 5) {
					throw new Exception("Not Valid Server Host Name: melon.smtp.host = " + host);
				}

				InetAddress bindAddr = InetAddress.getByName(host);
				serverSocket = new ServerSocket(getPort(), 0, bindAddr);
			} catch (Exception e1) {
				System.err.println(e1.getMessage());
				System.err.println("SMTP Listen 0.0.0.0:" + getPort());
				// Listen on any address
				serverSocket = new ServerSocket(getPort());
			}

			serverSocket.setReuseAddress(true);
			System.out.println("SMTP Server Started on port " + this.port);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Unlike the POP3 listener, this thread is not made a daemon explicitly, so it inherits
		// the daemon flag of the thread calling start.
		thread = new Thread(this);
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
		System.out.println("SMTP Server stopped ");
	}

	public static synchronized SmtpServer getInstance() {
		if (instance == null) {
			instance = new SmtpServer();
		}

		return instance;
	}

	private Thread thread = null;

	/**
	 * start replaces this thread with a new one before starting it.
	 */
	protected SmtpServer() {
		thread = new Thread(this);
	}

	private int port = 25;
	private ServerSocket serverSocket = null;

	@Override
	public void run() {
		while (true) {// server loop
			try {
				while (serverSocket != null) {
					Socket socket = serverSocket.accept();

					// serverSocket is checked again because stop may close and null it while
					// accept is blocked.
					if (serverSocket != null && serverSocket.isBound() && socket != null) {
						new SmtpHandler(socket);
					}
				}
				break;
			} catch (IOException e) {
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
