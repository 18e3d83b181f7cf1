/*
 * Holds two fixed integer identifiers; as static final primitives, they are inlined into code that
 * references them.
 */
package app.resources;

public final class ResourceIds {
    public static final int firstId = 2131296822;

    public static final int secondId = 2131296968;
}
