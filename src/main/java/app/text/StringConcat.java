/*
 * String helpers on StringBuilder: each concat method appends its arguments in order and returns
 * the text, and the capacity argument only presizes the buffer, so a small one just grows.
 */
package app.text;

/**
 * String building helpers. The capacity arguments only size the builder.
 */
public final class StringConcat {

	private StringConcat() {
	}

	public static StringBuilder startBuilder(String start) {
		return new StringBuilder(start);
	}

	public static String concatInt(int capacity, String text, int value) {
		return new StringBuilder(capacity).append(text).append(value).toString();
	}

	public static String concatStrings(int capacity, String first, String second, String third, String fourth) {
		return new StringBuilder(capacity).append(first).append(second).append(third).append(fourth).toString();
	}
}
