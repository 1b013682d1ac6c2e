package org.le3.melon.server;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

// Test helper: a line-by-line SMTP or POP3 client on loopback, and a configuration on free ports.
public class MailSession {
	private Socket socket;
	private BufferedReader in;
	private Writer out;
	public String welcome;

	public MailSession(int port) throws Exception {
		socket = new Socket("127.0.0.1", port);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		out = new OutputStreamWriter(socket.getOutputStream());
		// The greeting is read at connect, so callers can check it right away or after close.
		welcome = readLine();
	}

	/**
	 * Only the first answer line is returned; the rest of a multi-line answer must be read with
	 * lines().
	 */
	public String ask(String line) throws Exception {
		out.write(line + "\r\n");
		out.flush();
		return readLine();
	}

	// the servers end each line with CRLF
	private String readLine() throws Exception {
		StringBuilder line = new StringBuilder();
		int c;
		// This reads char by char rather than with BufferedReader.readLine, which accepts a bare
		// LF and would hide a missing CR.
		while ((c = in.read()) != '\n') {
			if (c < 0)
				throw new EOFException();
			line.append((char) c);
		}
		// A bare "\n" also fails, since it has no CR before it.
		if (line.length() == 0 || line.charAt(line.length() - 1) != '\r')
			throw new Exception("Line not ended by CRLF: " + line);
		return line.substring(0, line.length() - 1);
	}

	// the lines of a multi-line answer, up to the "." line
	public List<String> lines() throws Exception {
		List<String> lines = new ArrayList<String>();
		String line;
		// There is no dot-unstuffing. The first line that is exactly "." ends the list, and a line
		// starting ".." comes back unchanged.
		while (!(line = readLine()).equals("."))
			lines.add(line);
		return lines;
	}

	public void close() throws Exception {
		socket.close();
	}

	public static int freePort() throws Exception {
		// Port 0 asks the system for a free port. It is closed at once so the server can bind it;
		// the port is not reserved meanwhile.
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	// a melon.conf with the given ports and a data folder beside it
	public static File writeConf(File dir, int smtpPort, int pop3Port) throws Exception {
		File conf = new File(dir, "melon.conf");
		Writer w = new FileWriter(conf);
		// Backslashes become slashes because this file format reads a backslash as an escape. No
		// host lines are written; the program adds them.
		w.write("melon.smtp.port=" + smtpPort + "\nmelon.pop3.port=" + pop3Port + "\nmelon.data.dir=" + new File(dir, "data").getAbsolutePath().replace("\\", "/") + "\n");
		w.close();
		return conf;
	}
}
