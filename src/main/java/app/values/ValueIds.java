/*
 * Holds one fixed integer identifier, inlined at compile time wherever it is referenced.
 */
package app.values;

public final class ValueIds {
    public static final int valueId = 2131886168;
}
