package org.le3.melon.server;

import java.io.OutputStream;
import java.io.PrintWriter;

// The writer the SMTP and POP3 handlers answer through: mail protocols end every line with CRLF.
public class MailPrintWriter extends PrintWriter {
	private boolean autoFlush;

	public MailPrintWriter(OutputStream out, boolean autoFlush) {
		// The stream is never flushed by PrintWriter itself; only println(String) below flushes.
		super(out);
		this.autoFlush = autoFlush;
	}

	@Override
	public void println(String line) {
		// CRLF is written instead of the platform line separator.
		print(line + "\r\n");
		if (autoFlush)
			flush();
	}
}
