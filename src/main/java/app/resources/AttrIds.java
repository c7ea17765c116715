/*
 * Holds a fixed array of integer attribute resource ids.
 */
package app.resources;

// Attribute resource ids
public final class AttrIds {
    public static final int[] resIds = new int[] {
        2130903410,
        2130903433,
        2130903470,
    };
}
