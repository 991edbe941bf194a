// Stand-in for the ULID library the app imports as ulid.ULID (written from the app's calls): a
// ULID is 128 bits written as 26 Crockford base32 characters, the 48-bit time first. The app
// reads one as a long (its upper 64 bits: the time and the first 16 random bits), which keeps
// the order of ids, and writes a long back as the smallest ULID with those upper bits.
package ulid;

import java.math.BigInteger;

public final class ULID {
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final int LENGTH = 26;
    private static final BigInteger MAX = BigInteger.ONE.shiftLeft(128);

    private final BigInteger value;

    private ULID(BigInteger value) {
        this.value = value;
    }

    /**
     * Reads a ULID; lower case, and I/L (as 1) and O (as 0), are accepted as Crockford allows.
     *
     * @throws IllegalArgumentException when the text is not 26 base32 characters or exceeds 128 bits
     */
    public static ULID fromString(String text) {
        if (text == null || text.length() != LENGTH) {
            throw new IllegalArgumentException("not a ULID: " + text);
        }
        BigInteger v = BigInteger.ZERO;
        for (int i = 0; i < LENGTH; i++) {
            v = v.shiftLeft(5).or(BigInteger.valueOf(decode(text.charAt(i), text)));
        }
        if (v.compareTo(MAX) >= 0) {
            throw new IllegalArgumentException("ULID out of range: " + text);
        }
        return new ULID(v);
    }

    /**
     * The upper 64 bits (time and the first random bits), as a signed long.
     */
    public long toLong() {
        return value.shiftRight(64).longValue();
    }

    /**
     * The ULID whose upper 64 bits are the given long (as unsigned) and whose lower 64 bits are 0.
     */
    public static String toUlidString(long upper64) {
        BigInteger v = new BigInteger(Long.toUnsignedString(upper64)).shiftLeft(64);
        return new ULID(v).toString();
    }

    @Override
    public String toString() {
        char[] chars = new char[LENGTH];
        BigInteger v = value;
        BigInteger mask = BigInteger.valueOf(31);
        for (int i = LENGTH - 1; i >= 0; i--) {
            chars[i] = ALPHABET.charAt(v.and(mask).intValue());
            v = v.shiftRight(5);
        }
        return new String(chars);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ULID && ((ULID) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    private static int decode(char c, String text) {
        char u = Character.toUpperCase(c);
        if (u == 'I' || u == 'L') {
            return 1;
        }
        if (u == 'O') {
            return 0;
        }
        int index = ALPHABET.indexOf(u);
        if (index < 0) {
            throw new IllegalArgumentException("not a ULID: " + text);
        }
        return index;
    }
}
