/*
 * Builds an SMessage summary from a stored message file. The size comes from the file length, and
 * six header fields are taken from lines that begin with their header names. The file is read line
 * by line to its end, including the body.
 */
package org.le3.melon.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class MessageMimeParser {
	private File file;

	public MessageMimeParser(File file) {
		this.file = file;
	}

	public SMessage parse() throws Exception {
		SMessage m = new SMessage();
		m.setSize(file.length());
		BufferedReader in = new BufferedReader(new FileReader(file));
		String line = null;
		while ((line = in.readLine()) != null) {
			// A field is set only while its current value is empty, so the first matching line
			// wins; a later From: line in a quoted body leaves the first one in place. Matching is
			// case-sensitive, and folded continuation lines are not joined.
			if (line.startsWith("Message-ID:") && m.getMessageIdHeader().length() <= 0) {
				m.setMessageIdHeader(line.substring("Message-ID:".length()).trim());
			}
			if (line.startsWith("From:") && m.getFromHeader().length() <= 0) {
				m.setFromHeader(line.substring("From:".length()).trim());
			}
			if (line.startsWith("To:") && m.getToHeader().length() <= 0) {
				m.setToHeader(line.substring("To:".length()).trim());
			}
			if (line.startsWith("Subject:") && m.getSubjectHeader().length() <= 0) {
				m.setSubjectHeader(line.substring("Subject:".length()).trim());
			}
			if (line.startsWith("Date:") && m.getDateHeader().length() <= 0) {
				m.setDateHeader(line.substring("Date:".length()).trim());
			}
			if (line.startsWith("X-Mailer:") && m.getxMailerHeader().length() <= 0) {
				m.setxMailerHeader(line.substring("X-Mailer:".length()).trim());
			}
		}
		return m;
	}
}
