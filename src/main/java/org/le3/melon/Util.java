/*
 * Declares a utility class with no members.
 */
package org.le3.melon;

public class Util {

}
