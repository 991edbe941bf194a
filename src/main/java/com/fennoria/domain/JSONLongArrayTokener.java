/*
 * Reads non-negative integers one at a time from a bracketed, comma-separated string such as
 * "[1,2,3]", keeping a cursor in pos that each call moves forward. The constructor skips the
 * opening bracket, and nextLong then reads digits up to the next comma or bracket. Spaces, signs
 * or any other character throw IllegalStateException.
 */
package com.fennoria.domain;

/**
 * StringTokeniser like tokener for [1,2,3,4,5]
 */
public class JSONLongArrayTokener {
    private final String in;
    private int pos;

    public JSONLongArrayTokener(String input) {

        this.in = input;
        this.pos = 0;

        // Input that does not start with '[', including an empty string, puts the cursor at the
        // end, so nextLong returns -1 straight away.
        if (this.in.length() > 0 && this.in.charAt(pos) == '[') {
            pos++;
        } else {
            // illegal format
            pos = this.in.length();
        }
    }

    private String readLiteral() {
        int start = pos;
        while (pos < in.length()) {
            switch (in.charAt(pos)) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                            pos++;
                continue;
            case ',':
            case ']':
                // The pos++ inside substring steps over the separator, so the next call starts at
                // the next number. For "[12,3]", the first call returns "12" and leaves pos at 4.
                return in.substring(start, pos++);
                default:
                    break;
            }
            throw new IllegalStateException("String has illegal character: pos[" + pos + "][" + in + "]");
        }

        // A number that runs to the end of the input without a closing bracket is still returned.
        return in.substring(start);
    }

    private long readLong(String s) {
        return Long.parseLong(s, 10);
    }

    /**
     * Because values carry no sign, -1 marks the end: it is returned once the input is used up or
     * ']' is reached, as in "[]" or "[1,]". Digit strings too long for a long make Long.parseLong
     * throw NumberFormatException.
     */
    public long nextLong() {
        long ret = -1;
        if (pos < in.length()) {
            switch (in.charAt(pos)) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    ret = readLong(readLiteral());
                    break;
                case ']':
                    pos = in.length();
                    break;
                default:
                    throw new IllegalStateException("String has illegal character: pos[" + pos + "][" + in + "]");
            }
        }
        return ret;
    }
}
