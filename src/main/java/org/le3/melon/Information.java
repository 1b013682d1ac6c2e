/*
 * Holds the product name and version; server joins them.
 */
package org.le3.melon;

public class Information {
	public static final String name = "Melon";
	public static final String version = "0.1";
	public static final String server = name + " " + version;
}
