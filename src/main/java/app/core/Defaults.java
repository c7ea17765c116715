/*
 * Holds a shared zero constant, used for empty response bodies and read counters.
 */
package app.core;

public class Defaults {
	public static final int ZERO = 0;
}
