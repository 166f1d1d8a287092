/*
 * Stand-in for AltBeacon's Identifier (org.altbeacon.beacon), a library not served here: one part
 * of a beacon's identity (a proximity UUID, a major or a minor number), kept as its text.
 */
package org.altbeacon.beacon;

public class Identifier {

    /**
     * The text is kept as given, so two spellings of one value differ here, while AltBeacon parses
     * to bytes and rejects text it cannot parse.
     */
    private final String mValue;

    private Identifier(String value) {
        mValue = value;
    }

    /** An identifier from its text form, e.g. a UUID or a decimal number. */
    public static Identifier parse(String value) {
        return new Identifier(value);
    }

    public static Identifier fromInt(int value) {
        return new Identifier(Integer.toString(value));
    }

    @Override
    public String toString() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && mValue.equalsIgnoreCase(((Identifier) o).mValue);
    }

    @Override
    public int hashCode() {
        return mValue.toLowerCase().hashCode();
    }
}
