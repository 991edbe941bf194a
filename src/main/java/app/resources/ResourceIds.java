/*
 * Holds a flat table of data that is built entirely by field initializers and computes nothing:
 * 352 int fields with small values written in hex, followed by many int arrays whose entries fall
 * into two numeric bands, one near 16.8 million and one near 2.13 billion. All of it is set once,
 * in declaration order, when the class is first initialized. The class Javadoc treats the ints as
 * positions into the arrays, but no field says which array it goes with, so the reading code must
 * pair each index with its array. Every field is public, static and not final, so any caller can
 * reassign it or overwrite array elements, and every later reader sees the change.
 */
package app.resources;

/**
 * Attribute index constants and attribute id arrays for styleable resources.
 */
public final class ResourceIds {

    /**
     * Because these int fields are not final, they are not compile-time constants. A caller reads
     * the current value at run time instead of copying the number into its own class file, and the
     * field cannot be used as a switch case label. The first read of any of them also starts
     * initialization of the whole class, which allocates every array below. resA0 = 0xf is 15.
     */
    public static int resA0 = 0xf;
    /**
     * resA1 = 0x29 is 41, the same number resI7 holds further down. Equal values do not tie two
     * fields together, so reassigning one leaves the other as it was. As a position, 41 needs an
     * array of at least 42 entries; on a six-entry array such as styleablee it would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int resA1 = 0x29;
    public static int resA3 = 0x15;
    public static int resA5 = 0x2;
    public static int resA6 = 0x19;
    /**
     * resA7 = 0x21 (33) begins a run in which resB7, resC7 and so on, in declaration order, each
     * add one, up to resZ7 = 0x3a (58). resa8, resb8 and resc8 carry it on at 59 to 61, and resd8
     * through resm8 cover 64 to 73.
     */
    public static int resA7 = 0x21;
    public static int resB0 = 0x10;
    /**
     * resB4 is 0, the first position of any non-empty array. Many fields share 0 (resC3, resD2,
     * resD6, resE1 and more), so the value alone cannot tell a reader which field, or which array,
     * a caller meant.
     */
    public static int resB4 = 0;
    public static int resB5 = 0x3;
    public static int resB6 = 0x1a;
    public static int resB7 = 0x22;
    public static int resC0 = 0x11;
    public static int resC3 = 0;
    public static int resC4 = 0x1;
    public static int resC5 = 0x4;
    public static int resC7 = 0x23;
    public static int resD0 = 0x12;
    public static int resD2 = 0;
    public static int resD3 = 0x1;
    public static int resD4 = 0x2;
    public static int resD5 = 0x5;
    public static int resD6 = 0;
    public static int resD7 = 0x24;
    public static int resE0 = 0x13;
    public static int resE1 = 0;
    public static int resE2 = 0x1;
    public static int resE3 = 0x2;
    public static int resE5 = 0x6;
    public static int resE6 = 0x1;
    public static int resE7 = 0x25;
    public static int resF0 = 0x14;
    public static int resF1 = 0x1;
    public static int resF2 = 0x2;
    public static int resF3 = 0x3;
    public static int resF6 = 0x2;
    public static int resF7 = 0x26;
    /**
     * resG through resZ rise by exactly one in declaration order, from 0 here to 0x13 (19) at
     * resZ. They give the unbroken positions 0 to 19, so an array read through all of them needs
     * at least 20 entries.
     */
    public static int resG = 0;
    /**
     * resG0 = 0x15 is 21. The same value sits in resA3, resb0, resh1, reso7 and resw6, each a
     * separate variable that can be reassigned on its own.
     */
    public static int resG0 = 0x15;
    public static int resG4 = 0;
    public static int resG6 = 0x3;
    public static int resG7 = 0x27;
    public static int resH = 0x1;
    public static int resH0 = 0x17;
    public static int resH1 = 0;
    public static int resH3 = 0x1;
    public static int resH4 = 0x1;
    public static int resH6 = 0x4;
    public static int resH7 = 0x28;
    public static int resI = 0x2;
    public static int resI1 = 0x1;
    public static int resI3 = 0x2;
    public static int resI4 = 0x2;
    public static int resI5 = 0;
    public static int resI6 = 0x5;
    public static int resI7 = 0x29;
    public static int resJ = 0x3;
    public static int resJ1 = 0x2;
    public static int resJ3 = 0x3;
    public static int resJ4 = 0x3;
    public static int resJ5 = 0x1;
    public static int resJ6 = 0x6;
    public static int resJ7 = 0x2a;
    public static int resK = 0x4;
    public static int resK3 = 0x4;
    public static int resK4 = 0x4;
    public static int resK5 = 0x2;
    public static int resK6 = 0x7;
    public static int resK7 = 0x2b;
    public static int resL = 0x5;
    public static int resL3 = 0x5;
    public static int resL5 = 0x3;
    public static int resL6 = 0x8;
    public static int resL7 = 0x2c;
    public static int resM = 0x6;
    public static int resM3 = 0x7;
    public static int resM5 = 0x4;
    public static int resM6 = 0x9;
    public static int resM7 = 0x2d;
    public static int resN = 0x7;
    public static int resN0 = 0;
    public static int resN3 = 0x8;
    public static int resN5 = 0x5;
    public static int resN6 = 0xa;
    public static int resN7 = 0x2e;
    public static int resO = 0x8;
    public static int resO0 = 0x1;
    public static int resO3 = 0x9;
    public static int resO5 = 0x6;
    public static int resO6 = 0xc;
    public static int resO7 = 0x2f;
    public static int resP = 0x9;
    public static int resP0 = 0x3;
    public static int resP3 = 0xa;
    public static int resP5 = 0x7;
    public static int resP6 = 0xe;
    public static int resP7 = 0x30;
    public static int resQ = 0xa;
    public static int resQ0 = 0x4;
    public static int resQ5 = 0x8;
    public static int resQ7 = 0x31;
    public static int resR = 0xb;
    public static int resR0 = 0x5;
    public static int resR3 = 0;
    public static int resR5 = 0x9;
    public static int resR6 = 0;
    public static int resR7 = 0x32;
    public static int resS = 0xc;
    public static int resS0 = 0x6;
    public static int resS3 = 0x1;
    public static int resS7 = 0x33;
    public static int resT = 0xd;
    public static int resT0 = 0x7;
    public static int resT3 = 0x2;
    public static int resT6 = 0;
    public static int resT7 = 0x34;
    public static int resU = 0xe;
    public static int resU0 = 0x8;
    public static int resU3 = 0x3;
    public static int resU6 = 0x1;
    public static int resU7 = 0x35;
    public static int resV = 0xf;
    public static int resV0 = 0x9;
    public static int resV3 = 0x4;
    public static int resV6 = 0x2;
    public static int resV7 = 0x36;
    public static int resW = 0x10;
    public static int resW0 = 0xa;
    public static int resW3 = 0x5;
    public static int resW6 = 0x3;
    public static int resW7 = 0x37;
    public static int resX = 0x11;
    public static int resX0 = 0xb;
    public static int resX3 = 0x6;
    public static int resX6 = 0x4;
    public static int resX7 = 0x38;
    public static int resY = 0x12;
    public static int resY0 = 0xc;
    public static int resY1 = 0;
    public static int resY3 = 0x7;
    public static int resY6 = 0x5;
    public static int resY7 = 0x39;
    public static int resZ = 0x13;
    public static int resZ0 = 0xd;
    public static int resZ1 = 0x2;
    public static int resZ2 = 0;
    public static int resZ3 = 0x8;
    public static int resZ6 = 0x6;
    public static int resZ7 = 0x3a;
    public static int resa0 = 0x14;
    public static int resa1 = 0xe;
    public static int resa2 = 0x3;
    public static int resa3 = 0x1;
    public static int resa4 = 0x9;
    /**
     * resa7 holds 7, while resA7 to resZ7 run from 33 to 58. Fields whose names differ only in
     * letter case hold unrelated numbers, so one cannot be worked out from the other.
     */
    public static int resa7 = 0x7;
    public static int resa8 = 0x3b;
    public static int resb0 = 0x15;
    public static int resb1 = 0xf;
    public static int resb2 = 0x4;
    public static int resb3 = 0x2;
    public static int resb6 = 0;
    public static int resb7 = 0x8;
    public static int resb8 = 0x3c;
    public static int resc0 = 0x16;
    public static int resc1 = 0x10;
    public static int resc2 = 0x5;
    public static int resc3 = 0x3;
    public static int resc6 = 0x1;
    public static int resc7 = 0x9;
    public static int resc8 = 0x3d;
    public static int resd0 = 0x17;
    public static int resd1 = 0x11;
    public static int resd2 = 0x6;
    public static int resd3 = 0x4;
    public static int resd4 = 0;
    public static int resd6 = 0x2;
    public static int resd7 = 0xa;
    public static int resd8 = 0x40;
    public static int rese0 = 0x18;
    public static int rese1 = 0x12;
    public static int rese3 = 0x5;
    public static int rese4 = 0x1;
    public static int rese5 = 0;
    public static int rese6 = 0x3;
    public static int rese7 = 0xb;
    public static int rese8 = 0x41;
    public static int resf0 = 0x19;
    public static int resf1 = 0x13;
    public static int resf2 = 0;
    public static int resf3 = 0x6;
    public static int resf4 = 0x2;
    public static int resf6 = 0x4;
    public static int resf7 = 0xc;
    public static int resf8 = 0x42;
    public static int resg0 = 0x1a;
    public static int resg1 = 0x14;
    public static int resg2 = 0x1;
    public static int resg4 = 0x3;
    public static int resg6 = 0x5;
    public static int resg7 = 0xd;
    public static int resg8 = 0x43;
    public static int resh1 = 0x15;
    public static int resh3 = 0;
    public static int resh4 = 0x4;
    public static int resh6 = 0x6;
    public static int resh7 = 0xe;
    public static int resh8 = 0x44;
    public static int resi1 = 0x16;
    public static int resi2 = 0;
    public static int resi3 = 0x1;
    public static int resi4 = 0x6;
    public static int resi6 = 0x7;
    public static int resi7 = 0xf;
    public static int resi8 = 0x45;
    public static int resj1 = 0x17;
    public static int resj2 = 0x1;
    public static int resj3 = 0x2;
    public static int resj4 = 0x7;
    public static int resj6 = 0x8;
    public static int resj7 = 0x10;
    public static int resj8 = 0x46;
    public static int resk1 = 0x18;
    public static int resk2 = 0x2;
    public static int resk3 = 0x3;
    public static int resk4 = 0x8;
    public static int resk5 = 0;
    public static int resk6 = 0x9;
    public static int resk7 = 0x11;
    public static int resk8 = 0x47;
    public static int resl = 0;
    public static int resl0 = 0;
    public static int resl1 = 0x19;
    public static int resl2 = 0x3;
    public static int resl3 = 0x4;
    public static int resl4 = 0x9;
    public static int resl6 = 0xa;
    public static int resl7 = 0x12;
    public static int resl8 = 0x48;
    public static int resm = 0x1;
    public static int resm0 = 0x1;
    public static int resm1 = 0x1a;
    public static int resm2 = 0x4;
    public static int resm3 = 0x5;
    public static int resm4 = 0xa;
    public static int resm6 = 0xb;
    public static int resm7 = 0x13;
    /**
     * resm8 = 0x49 is 73, the largest value among these int fields. Used as a position, it needs
     * an array of at least 74 entries, which rules out all but the longest arrays below, such as
     * styleableE.
     */
    public static int resm8 = 0x49;
    public static int resn = 0x2;
    public static int resn0 = 0x2;
    public static int resn1 = 0x1b;
    public static int resn2 = 0x5;
    public static int resn3 = 0x6;
    public static int resn6 = 0xc;
    public static int resn7 = 0x14;
    public static int reso = 0x3;
    public static int reso0 = 0x3;
    public static int reso1 = 0x1c;
    public static int reso2 = 0x6;
    public static int reso3 = 0x7;
    public static int reso5 = 0;
    public static int reso6 = 0xd;
    public static int reso7 = 0x15;
    /**
     * reso8 drops back to 0, and resp8 and resq8 follow with 1 and 2 right after resm8's 73. The
     * fields ending in 8 therefore do not form one rising series, and code must not treat them as
     * sorted by value.
     */
    public static int reso8 = 0;
    public static int resp = 0x4;
    public static int resp0 = 0x4;
    public static int resp1 = 0x1d;
    public static int resp2 = 0x7;
    public static int resp3 = 0x8;
    public static int resp5 = 0x1;
    public static int resp6 = 0xe;
    public static int resp7 = 0x16;
    public static int resp8 = 0x1;
    public static int resq = 0x5;
    public static int resq0 = 0x5;
    public static int resq1 = 0x1e;
    public static int resq2 = 0x8;
    public static int resq3 = 0x9;
    public static int resq4 = 0;
    public static int resq5 = 0x2;
    public static int resq6 = 0xf;
    public static int resq7 = 0x17;
    public static int resq8 = 0x2;
    public static int resr = 0x6;
    public static int resr0 = 0x6;
    public static int resr1 = 0x1f;
    public static int resr2 = 0x9;
    public static int resr3 = 0xa;
    public static int resr4 = 0x1;
    public static int resr5 = 0x3;
    public static int resr6 = 0x10;
    public static int resr7 = 0x18;
    public static int ress = 0x7;
    public static int ress0 = 0x7;
    public static int ress1 = 0x20;
    public static int ress2 = 0xa;
    public static int ress3 = 0xb;
    public static int ress5 = 0x4;
    public static int ress6 = 0x11;
    public static int ress7 = 0x19;
    public static int rest = 0x8;
    public static int rest0 = 0x8;
    public static int rest1 = 0x21;
    public static int rest2 = 0xb;
    public static int rest3 = 0xc;
    public static int rest4 = 0;
    public static int rest5 = 0x5;
    public static int rest6 = 0x12;
    public static int rest7 = 0x1a;
    public static int resu0 = 0x9;
    public static int resu1 = 0x22;
    public static int resu2 = 0xc;
    public static int resu3 = 0xd;
    public static int resu4 = 0x1;
    public static int resu5 = 0x6;
    public static int resu6 = 0x13;
    public static int resu7 = 0x1b;
    public static int resv0 = 0xa;
    public static int resv1 = 0x23;
    public static int resv2 = 0xf;
    public static int resv3 = 0xe;
    public static int resv5 = 0x7;
    public static int resv6 = 0x14;
    public static int resv7 = 0x1c;
    /**
     * resl through rest count 0 to 8, then resw starts again at 0, with resx and resy at 1 and 2.
     * Code that loops over or tabulates these values must expect the restart rather than one
     * continuous range.
     */
    public static int resw = 0;
    public static int resw0 = 0xb;
    public static int resw1 = 0x24;
    public static int resw2 = 0x10;
    public static int resw3 = 0xf;
    public static int resw5 = 0x8;
    public static int resw6 = 0x15;
    public static int resw7 = 0x1d;
    public static int resx = 0x1;
    public static int resx0 = 0xc;
    public static int resx1 = 0x25;
    public static int resx3 = 0x10;
    public static int resx4 = 0;
    public static int resx5 = 0x9;
    public static int resx6 = 0x16;
    public static int resx7 = 0x1e;
    public static int resy = 0x2;
    public static int resy0 = 0xd;
    public static int resy1 = 0x27;
    public static int resy2 = 0;
    public static int resy3 = 0x13;
    public static int resy4 = 0x1;
    public static int resy6 = 0x17;
    public static int resy7 = 0x1f;
    public static int resz0 = 0xe;
    public static int resz1 = 0x28;
    public static int resz3 = 0x14;
    public static int resz4 = 0x2;
    public static int resz6 = 0x18;
    public static int resz7 = 0x20;
    /**
     * styleableA has 29 entries, so its valid positions are 0 to 28, and its values rise from
     * 2130968666 to 2130969972. Several of them recur in other arrays at other positions;
     * 2130969036, at position 12 here, also appears in styleablek, styleablei0, styleableW1 and
     * styleableX1. A value therefore does not identify a single array.
     */
    public static int[] styleableA = {2130968666, 2130968673, 2130968674, 2130968918, 2130968919, 2130968920, 2130968921,
            2130968922, 2130968923, 2130968966, 2130968998, 2130968999, 2130969036, 2130969192, 2130969200, 2130969208,
            2130969209, 2130969213, 2130969234, 2130969258, 2130969399, 2130969534, 2130969602, 2130969622, 2130969623,
            2130969797, 2130969801, 2130969957, 2130969972};
    /**
     * A one-entry array, so only position 0 is valid. Its value 16842931 also opens styleableT1,
     * styleableT2 and styleableX4, sitting at position 0 in each of them too.
     */
    public static int[] styleableb = {16842931};
    /**
     * Its single value 16843071 also appears at position 0 of styleableK0 and at position 11 of
     * styleableO1, so the same value is found at different indexes depending on the array read.
     */
    public static int[] styleablec = {16843071};
    /**
     * An empty array of length 0. A loop over it runs zero times, and any index, even 0, throws
     * ArrayIndexOutOfBoundsException. It is a separate object from styleablez, which is also
     * empty, so == between the two is false while Arrays.equals is true.
     */
    public static int[] styleabled = new int[0];
    /**
     * Six entries, at positions 0 to 5. Every one except 2130968833 at position 2 also appears in
     * styleableA, but at a different place: 2130969192 is at position 3 here and at position 13 in
     * styleableA.
     */
    public static int[] styleablee = {2130968666, 2130968673, 2130968833, 2130969192, 2130969801, 2130969972};
    public static int[] styleablef = {2130969069, 2130969240};
    /**
     * Eight entries: one lower-band value, 16842994, at position 0, then seven upper-band values
     * in rising order. 16842994 also appears at position 1 of both styleableZ5 and styleablez8.
     */
    public static int[] styleableg = {16842994, 2130968744, 2130968747, 2130969388, 2130969389, 2130969529, 2130969720,
            2130969741};
    /**
     * Holds the same six values, in the same order, as styleableU5, yet the two are distinct
     * objects. Arrays.equals reports them equal, == does not, and writing an element of one leaves
     * the other unchanged.
     */
    public static int[] styleableh = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * 16843161 is at position 1 here, at position 0 in styleablej and the only entry of
     * styleableV5, so the index that finds it depends on which array is read.
     */
    public static int[] styleablei = {16842960, 16843161};
    public static int[] styleablej = {16843161, 16843849, 16843850, 16843851};
    /**
     * Nine entries: three lower-band values at positions 0 to 2, then six upper-band ones.
     * 2130969036 is at position 3 here, while styleableW1 holds it as its only entry at position
     * 0.
     */
    public static int[] styleablek = {16842964, 16843919, 16844096, 2130969036, 2130969070, 2130969375, 2130969376,
            2130969377, 2130969787};
    /**
     * The values come in two consecutive pairs, 2130969778 and 2130969779 then 2130969783 and
     * 2130969784, with a gap between the pairs, so a value cannot be turned into its position by
     * subtracting the first entry.
     */
    public static int[] styleableu = {2130969778, 2130969779, 2130969783, 2130969784};
    public static int[] styleablev = {2130969370, 2130969371, 2130969372};
    /**
     * A second empty array, with the same out-of-bounds behaviour on any index as styleabled and
     * no shared identity with it.
     */
    public static int[] styleablez = new int[0];
    public static int[] styleableA2 = {16843033, 2130969765, 2130969954, 2130969955};
    public static int[] styleableB = {16843074, 2130969947, 2130969948, 2130969949};
    /**
     * Seven entries led by 16842804, the same opening value as styleableD, styleableM0,
     * styleablel5, styleablem5, styleablen8, styleables8 and styleableA4.
     */
    public static int[] styleableC = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * 22 entries, at positions 0 to 21. 2130969147, 2130969157, 2130969865 and 2130969920 sit at
     * 16, 17, 20 and 21 here. They are also the last four entries of styleableC6, at positions 12
     * to 15 there.
     */
    public static int[] styleableD = {16842804, 2130968658, 2130968659, 2130968660, 2130968661, 2130968662, 2130969014,
            2130969015, 2130969016, 2130969017, 2130969019, 2130969020, 2130969021, 2130969022, 2130969040, 2130969109,
            2130969147, 2130969157, 2130969289, 2130969379, 2130969865, 2130969920};
    /**
     * Two lower-band values at positions 0 and 1 are followed by a long rising upper-band list.
     * 2130968592 is not listed, so the count breaks: 2130968579 is at position 2, 2130968591 at
     * 14, and 2130968593 at 15, not 16. Positions after that gap cannot be worked out by
     * subtracting from the first upper-band value.
     */
    public static int[] styleableE = {16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
            2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593,
            2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602,
            2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611,
            2130968617, 2130968626, 2130968627, 2130968628, 2130968629, 2130968656, 2130968716, 2130968736, 2130968737,
            2130968738, 2130968739, 2130968740, 2130968749, 2130968750, 2130968778, 2130968789, 2130968846, 2130968847,
            2130968848, 2130968850, 2130968851, 2130968852, 2130968853, 2130968878, 2130968880, 2130968902, 2130968933,
            2130968989, 2130968994, 2130968995, 2130969004, 2130969009, 2130969027, 2130969028, 2130969032, 2130969033,
            2130969035, 2130969208, 2130969227, 2130969384, 2130969385, 2130969386, 2130969387, 2130969390, 2130969391,
            2130969392, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398, 2130969567, 2130969568,
            2130969569, 2130969601, 2130969603, 2130969630, 2130969633, 2130969634, 2130969635, 2130969681, 2130969686,
            2130969688, 2130969689, 2130969753, 2130969754, 2130969827, 2130969888, 2130969890, 2130969891, 2130969892,
            2130969894, 2130969895, 2130969896, 2130969897, 2130969908, 2130969909, 2130969975, 2130969976, 2130969978,
            2130969979, 2130970024, 2130970046, 2130970047, 2130970048, 2130970049, 2130970050, 2130970051, 2130970052,
            2130970053, 2130970054, 2130970055};
    /**
     * 27 entries, all from the upper band, at positions 0 to 26. 2130968677 to 2130968693 form a
     * near-unbroken run, with only 2130968682 absent.
     */
    public static int[] styleableF = {2130968654, 2130968667, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681,
            2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691,
            2130968692, 2130968693, 2130969210, 2130969211, 2130969288, 2130969457, 2130969462, 2130969543, 2130969545,
            2130970022, 2130970023};
    public static int[] styleableh0 = {16843065, 2130969197, 2130969235, 2130969473, 2130969709, 2130969711, 2130969989,
            2130969992, 2130969997};
    /**
     * 17 entries. Its values 2130969558, 2130969560 and 2130969561 also appear in styleablek0 and
     * styleableL2, but at other positions in each.
     */
    public static int[] styleablei0 = {2130968624, 2130968675, 2130969036, 2130969088, 2130969089, 2130969090,
            2130969091, 2130969092, 2130969093, 2130969094, 2130969201, 2130969467, 2130969533, 2130969558, 2130969560,
            2130969561, 2130969645};
    public static int[] styleablej0 = {16843072, 2130968908, 2130969252, 2130969695, 2130969703};
    /**
     * Its first five entries match styleablez5 exactly, from 16843039 up to 2130968702. At
     * position 5 they part: 2130968703 here, 2130968936 there, so an index of 5 or more reads
     * different values from the two arrays.
     */
    public static int[] styleablek0 = {16843039, 16843040, 16843840, 2130968675, 2130968702, 2130968703, 2130968704,
            2130968705, 2130968706, 2130968708, 2130968709, 2130968710, 2130968711, 2130969174, 2130969404, 2130969405,
            2130969406, 2130969558, 2130969560, 2130969561, 2130969565, 2130969695, 2130969703, 2130969708};
    public static int[] styleableI0 = {2130968635};
    public static int[] styleableJ0 = {2130969629, 2130969706};
    /**
     * 13 entries that open with 16843071 and 16843072, the same two values found next to each
     * other at positions 11 and 12 of styleableO1.
     */
    public static int[] styleableK0 = {16843071, 16843072, 2130968753, 2130968754, 2130968755, 2130968757, 2130968758,
            2130968759, 2130968924, 2130968925, 2130968927, 2130968928, 2130968930};
    public static int[] styleableL0 = {16843016, 2130968775, 2130968776, 2130968777};
    /**
     * A long mixed array in which seven lower-band values, 16842804 up to 16843237, take positions
     * 0 to 6, and the upper-band values start at position 7 with 2130968781.
     */
    public static int[] styleableM0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968781,
            2130968782, 2130968786, 2130968787, 2130968790, 2130968791, 2130968792, 2130968794, 2130968795, 2130968796,
            2130968797, 2130968798, 2130968799, 2130968800, 2130968805, 2130968806, 2130968807, 2130968809, 2130968826,
            2130968827, 2130968828, 2130968829, 2130968830, 2130968831, 2130968832, 2130969054, 2130969198, 2130969214,
            2130969219, 2130969654, 2130969695, 2130969703, 2130969716, 2130969910, 2130969925};
    public static int[] styleableB1 = {2130968780, 2130968801, 2130968802, 2130968803, 2130969692, 2130969742,
            2130969744};
    public static int[] styleableC1 = {2130969236, 2130969238, 2130969239};
    public static int[] styleableD1 = {2130968822, 2130968825};
    public static int[] styleableG1 = {2130968823, 2130969435, 2130969693};
    public static int[] styleableK1 = {2130968837, 2130968838, 2130968839, 2130968931, 2130969072, 2130969073,
            2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969087, 2130969165, 2130969461,
            2130969670, 2130969672, 2130969788, 2130969957, 2130969959, 2130969960, 2130969968, 2130969971, 2130969974};
    public static int[] styleableL1 = {2130969300, 2130969301};
    public static int[] styleableM1 = {16843173, 16843551, 16844359, 2130968636, 2130969284};
    public static int[] styleableN1 = {16843015, 2130968741, 2130968751, 2130968752};
    /**
     * Matches styleableR1 through 16843072 at position 12. R1 then inserts 16843189 and 16843190,
     * so 16843551 is at position 13 here and at 15 in R1. At least from that point, equal values
     * sit two places apart in the two arrays.
     */
    public static int[] styleableO1 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001,
            16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968640, 2130968643,
            2130968697, 2130968698, 2130968699, 2130968773, 2130968913, 2130968914, 2130969013, 2130969127, 2130969128,
            2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137,
            2130969138, 2130969139, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969188, 2130969302,
            2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311,
            2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320,
            2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329,
            2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338,
            2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347,
            2130969349, 2130969350, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360,
            2130969363, 2130969374, 2130969523, 2130969524, 2130969575, 2130969584, 2130969594, 2130969624, 2130969625,
            2130969626, 2130970000, 2130970002, 2130970004, 2130970029};
    /**
     * Differs from styleableO1 already at position 1: 16842965 here against 16842960 there. It
     * then lists 16842965 to 16842969 in a row, so positions here cannot be read off from O1.
     */
    public static int[] styleableP1 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996,
            16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072,
            16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968697, 2130968698, 2130968699,
            2130968773, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817, 2130968910, 2130968913, 2130968914,
            2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135,
            2130969136, 2130969137, 2130969138, 2130969139, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145,
            2130969188, 2130969293, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308,
            2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317,
            2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326,
            2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335,
            2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344,
            2130969345, 2130969346, 2130969347, 2130969349, 2130969350, 2130969354, 2130969355, 2130969356, 2130969357,
            2130969358, 2130969359, 2130969360, 2130969363, 2130969368, 2130969374};
    public static int[] styleableQ1 = {2130968916, 2130969589};
    /**
     * Shares its opening 13 values with styleableO1. 16843189 and 16843190 at positions 13 and 14
     * are what push its later shared values two places to the right.
     */
    public static int[] styleableR1 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001,
            16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553,
            16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770,
            16843840, 2130968640, 2130968643, 2130968697, 2130968698, 2130968699, 2130968773, 2130968909, 2130968913,
            2130968914, 2130968987, 2130969013, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132,
            2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969141, 2130969142,
            2130969143, 2130969144, 2130969145, 2130969188, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306,
            2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315,
            2130969316, 2130969317, 2130969318, 2130969319, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325,
            2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334,
            2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969344,
            2130969345, 2130969346, 2130969347, 2130969349, 2130969350, 2130969354, 2130969355, 2130969356, 2130969357,
            2130969358, 2130969359, 2130969360, 2130969363, 2130969374, 2130969523, 2130969524, 2130969575, 2130969584,
            2130969594, 2130969626, 2130969776, 2130970002, 2130970004};
    public static int[] styleableS1 = {2130969283, 2130969786};
    public static int[] styleableT1 = {16842931, 2130969297, 2130969298, 2130969299, 2130969348, 2130969361,
            2130969362};
    public static int[] styleableU1 = {2130968653, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964,
            2130968965, 2130968967, 2130968968, 2130968969, 2130969469};
    public static int[] styleableV1 = {2130968650, 2130968651, 2130968694, 2130968845, 2130969018, 2130969172,
            2130969752, 2130969931};
    public static int[] styleableW1 = {2130969036};
    public static int[] styleableX1 = {2130968836, 2130969036, 2130969080, 2130969081, 2130969198, 2130969716,
            2130969731};
    /**
     * Two consecutive values. styleablex2's single entry equals this array's position 0, so index
     * 0 reads the same value in both, while index 1 exists only here.
     */
    public static int[] styleablee2 = {2130968700, 2130968701};
    public static int[] styleableh2 = {16842766, 2130968675, 2130968676, 2130968715, 2130969036, 2130969054, 2130969095,
            2130969096, 2130969198, 2130969212, 2130969459, 2130969619, 2130969654, 2130969695, 2130969703, 2130969716,
            2130970015};
    public static int[] styleablex2 = {2130968700};
    public static int[] styleablez2 = {2130969269, 2130969381};
    public static int[] styleableA3 = {2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153,
            2130969154, 2130969155};
    public static int[] styleableB2 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969146, 2130969156,
            2130969157, 2130969158, 2130970009};
    public static int[] styleableC2 = {16843017, 16843264, 2130969167};
    /**
     * styleableG2 and styleableH2 both start with 16842755, but position 1 holds 16842960 here and
     * 16842961 in H2. The same index gives different values in the two arrays.
     */
    public static int[] styleableG2 = {16842755, 16842960, 16842961};
    public static int[] styleableH2 = {16842755, 16842961};
    public static int[] styleableI2 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
            16844048, 16844049, 16844050, 16844051};
    public static int[] styleableJ2 = {16843173, 16844052};
    public static int[] styleableK2 = {2130968638, 2130968712, 2130968734, 2130968932, 2130968954, 2130969228,
            2130969229, 2130969230, 2130969231, 2130969556, 2130969656, 2130969657, 2130969667, 2130970038};
    public static int[] styleableL2 = {2130969404, 2130969405, 2130969406, 2130969558, 2130969560, 2130969561,
            2130969563, 2130969565};
    /**
     * 19 entries. Its first ten are the lower-band values 16843551 to 16843840, and upper-band
     * values start at position 12 with 2130968959.
     */
    public static int[] styleableM2 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558,
            16843559, 16843560, 16843770, 16843840, 2130968959, 2130969169, 2130969523, 2130969525, 2130970000,
            2130970002, 2130970004};
    /**
     * 21 entries. The first 16 match styleableP2 position by position. From position 16 they
     * differ: 2130970040 here against 2130970039 in P2. An index of 16 to 20 therefore reads a
     * different value from each array.
     */
    public static int[] styleableN2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
            16843770, 16843840, 2130968959, 2130969169, 2130969523, 2130969525, 2130970002, 2130970004, 2130970040,
            2130970041, 2130970042, 2130970043, 2130970044};
    public static int[] styleableO2 = {2130968959, 2130969013, 2130969169, 2130969281, 2130969525, 2130969575,
            2130969578, 2130969579, 2130969580, 2130969581, 2130969745, 2130970002};
    /**
     * Ends with 2130970039 to 2130970043, while styleableN2 ends with 2130970040 to 2130970044.
     * The two share four of those five values, but at positions one apart.
     */
    public static int[] styleableP2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
            16843770, 16843840, 2130968959, 2130969169, 2130969523, 2130969525, 2130970002, 2130970004, 2130970039,
            2130970040, 2130970041, 2130970042, 2130970043};
    public static int[] styleableQ2 = {2130969169, 2130969525, 2130969526, 2130969527, 2130969546, 2130969548,
            2130969549, 2130970006, 2130970007, 2130970008, 2130970026, 2130970027, 2130970028};
    /**
     * Begins with 16842948 like styleableO1 but leaves out 16842960 and 16842972, so 16842996 is
     * at position 1 here and at position 3 in O1.
     */
    public static int[] styleableR2 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701,
            16843702, 2130968697, 2130968698, 2130968699, 2130968773, 2130968913, 2130968914, 2130969188, 2130969302,
            2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311,
            2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320,
            2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329,
            2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969337, 2130969338, 2130969339,
            2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969349,
            2130969350, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969363,
            2130969374, 2130969458, 2130969464, 2130969472, 2130969476};
    public static int[] styleableS2 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968999, 2130969007,
            2130969465, 2130969715};
    public static int[] styleableT2 = {16842931, 16842996, 16842997, 16843137};
    public static int[] styleableU2 = {2130969233, 2130969237};
    public static int[] styleableV2 = {16843436, 16843437};
    public static int[] styleableW2 = {2130968668, 2130968669, 2130968670, 2130968671, 2130968675};
    public static int[] styleableX2 = {2130969407, 2130969408, 2130969409, 2130969410, 2130969411, 2130969412};
    public static int[] styleableY2 = {16843296, 16843916, 2130969026, 2130969737, 2130969738, 2130969739, 2130969740};
    public static int[] styleableg3 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968675,
            2130968676, 2130968942, 2130969036, 2130969213, 2130969215, 2130969216, 2130969217, 2130969220, 2130969221,
            2130969654, 2130969695, 2130969703, 2130969789, 2130969790, 2130969973};
    public static int[] styleableB3 = {16842766, 2130968779, 2130969692, 2130969744};
    /**
     * Ends with 2130970058. Upper-band literals like this compile as int without an L suffix
     * because they stay below Integer.MAX_VALUE (2147483647), here with 16513589 to spare. Adding
     * more than that to such a value wraps around to a negative number.
     */
    public static int[] styleableG3 = {16843277, 2130968675, 2130968972, 2130968973, 2130968974, 2130968975, 2130969540,
            2130969632, 2130970056, 2130970057, 2130970058};
    public static int[] styleableQ3 = {16843191, 16843192, 16843193, 16843194, 2130969250, 2130969262, 2130969263,
            2130969270, 2130969271, 2130969276};
    public static int[] styleableb4 = {16843237, 2130968756, 2130968781, 2130968783, 2130968784, 2130968785, 2130968786,
            2130969654, 2130969695, 2130969703, 2130969780, 2130969789, 2130969790};
    public static int[] styleablec4 = {16843015, 2130968741, 2130968743, 2130968745, 2130968746, 2130968751, 2130968771,
            2130968788, 2130969058, 2130969065, 2130970017};
    public static int[] styleablen4 = {2130969781, 2130969782};
    public static int[] styleableo4 = {2130969000, 2130969005, 2130969006, 2130969008, 2130969290};
    public static int[] styleablep4 = {2130968751, 2130970017};
    public static int[] styleables4 = {2130969695, 2130969703};
    public static int[] styleablev4 = {2130969934, 2130969935, 2130969936, 2130969937, 2130969993, 2130969994,
            2130969995};
    /**
     * Differs from styleableA4 only at position 0 (16843958 here, 16842804 there). Positions 1 and
     * 2 hold the same 16844159 and 2130969379 in both.
     */
    public static int[] styleablew4 = {16843958, 16844159, 2130969379};
    public static int[] styleableA4 = {16842804, 16844159, 2130969379};
    public static int[] styleableE4 = {2130968675, 2130968824, 2130969282};
    public static int[] styleableF4 = {2130969400, 2130969402, 2130969533, 2130969798, 2130969958};
    /**
     * Six entries. 16843156 is at position 2 here but at position 4 in styleableM4. This array
     * holds 16843232, which M4 lacks, and M4 goes on to 16843233 and beyond.
     */
    public static int[] styleableL4 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static int[] styleableM4 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
            16843234, 16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968637,
            2130968917, 2130969220, 2130969221, 2130969544, 2130969710, 2130969981};
    public static int[] styleableN4 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969618,
            2130969791};
    public static int[] styleableO4 = {2130969477, 2130969478, 2130969479, 2130969480, 2130969481, 2130969482};
    public static int[] styleableP4 = {2130968640, 2130968643, 2130969013, 2130969522, 2130969524, 2130969575,
            2130969624, 2130969625, 2130969626, 2130970002};
    public static int[] styleableQ4 = {2130969547, 2130969550};
    public static int[] styleableR4 = {2130968647, 2130968956, 2130969293, 2130969483, 2130969523, 2130969717};
    public static int[] styleableS4 = {2130968976, 2130969294};
    public static int[] styleableT4 = {2130969862, 2130969863, 2130969864};
    public static int[] styleableU4 = {16843093, 16843097, 16843173, 2130969403, 2130969695};
    public static int[] styleableV4 = {2130968615, 2130968675, 2130969036, 2130969248, 2130969249, 2130969254,
            2130969255, 2130969259, 2130969260, 2130969261, 2130969273, 2130969274, 2130969275, 2130969276, 2130969287,
            2130969466};
    public static int[] styleableW4 = {2130969191, 2130969257, 2130969468, 2130969558, 2130969563, 2130969565,
            2130969695, 2130969703};
    public static int[] styleableX4 = {16842931, 16842964, 16842973, 16843039, 2130968718, 2130969005, 2130969006,
            2130969024, 2130969036, 2130969191, 2130969249, 2130969251, 2130969253, 2130969254, 2130969255, 2130969256,
            2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969272,
            2130969274, 2130969276, 2130969277, 2130969466, 2130969695, 2130969703, 2130969792, 2130969793, 2130969794,
            2130969795, 2130969982};
    public static int[] styleableY4 = {2130968820, 2130969860};
    /**
     * 19 entries, all from the upper band. 2130969760 to 2130969764 and 2130969984 to 2130969986
     * are consecutive runs, with jumps elsewhere.
     */
    public static int[] styleableZ4 = {2130968655, 2130969010, 2130969011, 2130969012, 2130969378, 2130969454,
            2130969463, 2130969528, 2130969538, 2130969552, 2130969655, 2130969760, 2130969761, 2130969762, 2130969763,
            2130969764, 2130969984, 2130969985, 2130969986};
    public static int[] styleablea5 = {16843126, 16843465, 2130969555};
    public static int[] styleableb5 = {2130969777};
    public static int[] styleablec5 = {16842972, 16843551, 2130969336, 2130969523, 2130970029};
    public static int[] styleabled5 = {2130969435};
    public static int[] styleablef5 = {2130969474, 2130970021};
    public static int[] styleableg5 = {2130969557, 2130969564};
    public static int[] styleableh5 = {16842948, 16842987, 16842993, 2130969100, 2130969101, 2130969102, 2130969103,
            2130969104, 2130969295, 2130969652, 2130969751, 2130969766};
    public static int[] styleablei5 = {2130969242};
    public static int[] styleablej5 = {2130968707};
    public static int[] styleablel5 = {16842804, 16843087, 16843088, 2130968675, 2130968977, 2130968980, 2130969036,
            2130969166, 2130969199, 2130969533, 2130969789, 2130969790, 2130969956};
    /**
     * 29 entries: seven lower-band values at positions 0 to 6, then 22 upper-band values from
     * 2130968641 at position 7 to 2130970030 at position 28.
     */
    public static int[] styleablem5 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968641,
            2130968642, 2130968657, 2130968665, 2130968675, 2130968826, 2130968907, 2130968979, 2130969175, 2130969191,
            2130969199, 2130969222, 2130969292, 2130969627, 2130969628, 2130969678, 2130969679, 2130969680, 2130969796,
            2130969807, 2130970016, 2130970030};
    /**
     * Ten entries. 2130968942 is not listed, so 2130968941 is at position 4 and 2130968943 at
     * position 5, one place earlier than a plain count from 2130968937 gives.
     */
    public static int[] styleablen5 = {2130968937, 2130968938, 2130968939, 2130968940, 2130968941, 2130968943,
            2130968944, 2130968945, 2130968946, 2130968947};
    public static int[] styleabley5 = {2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929,
            2130968930, 2130969695, 2130969703, 2130969789, 2130969790};
    public static int[] styleablez5 = {16843039, 16843040, 16843840, 2130968675, 2130968702, 2130968936, 2130969695,
            2130969703};
    public static int[] styleableF5 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969189, 2130969190,
            2130969285, 2130969286, 2130969475, 2130969932, 2130969933, 2130969938, 2130969939, 2130969940, 2130969944,
            2130969945, 2130969946, 2130969950, 2130969951, 2130969952, 2130969989, 2130969990, 2130969991, 2130969996};
    public static int[] styleableG5 = {2130969747, 2130969748, 2130969749};
    public static int[] styleableH5 = {16843039, 2130968613, 2130968644, 2130968672, 2130968675, 2130968676, 2130969036,
            2130969455, 2130969695, 2130969703};
    public static int[] styleableS5 = {16842930, 16843126, 16843131, 16843362, 2130969602};
    public static int[] styleableT5 = {16842960, 2130968915};
    /**
     * Same contents, in the same order, as styleableh, though a separate array object. Changing an
     * element of either does not show up in the other.
     */
    public static int[] styleableU5 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static int[] styleableV5 = {16843161};
    public static int[] styleableW5 = {2130968981};
    public static int[] styleableX5 = {16843044, 16843045, 16843074, 2130969719, 2130969759, 2130969823, 2130969824,
            2130969828, 2130969941, 2130969942, 2130969943, 2130969988, 2130969998, 2130969999};
    /**
     * Its only value, 2130970017, is also the last entry of styleablep4 and of styleablec4, at
     * positions 1 and 10 there.
     */
    public static int[] styleableY5 = {2130970017};
    public static int[] styleableZ5 = {16842754, 16842994, 16843087};
    /**
     * 27 rising upper-band entries. 2130969853 and 2130969856 are not listed, so 2130969852 is at
     * position 21, 2130969854 at 22, and 2130969857 at 24.
     */
    public static int[] styleablea6 = {2130969831, 2130969832, 2130969833, 2130969834, 2130969835, 2130969836,
            2130969837, 2130969838, 2130969839, 2130969840, 2130969841, 2130969842, 2130969843, 2130969844, 2130969845,
            2130969846, 2130969847, 2130969848, 2130969849, 2130969850, 2130969851, 2130969852, 2130969854, 2130969855,
            2130969857, 2130969858, 2130969859};
    /**
     * 16 entries. Twelve lower-band values fill positions 0 to 11, and the four upper-band values
     * it shares with styleableD fill positions 12 to 15.
     */
    public static int[] styleableC6 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
            16843107, 16843108, 16843692, 16844165, 2130969147, 2130969157, 2130969865, 2130969920};
    public static int[] styleableQ6 = {2130969915};
    /**
     * A long mixed array: seven lower-band values, then upper-band values grouped in short
     * consecutive runs, such as 2130968723 to 2130968733. The runs let a position be counted
     * within one run, but not across the jumps between runs.
     */
    public static int[] styleableS6 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968723,
            2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729, 2130968730, 2130968731, 2130968732,
            2130968733, 2130968948, 2130968949, 2130968950, 2130968951, 2130968952, 2130968953, 2130968957, 2130968958,
            2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969059,
            2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969066, 2130969067, 2130969071, 2130969193,
            2130969194, 2130969195, 2130969196, 2130969204, 2130969205, 2130969206, 2130969207, 2130969570, 2130969571,
            2130969572, 2130969573, 2130969574, 2130969586, 2130969587, 2130969588, 2130969615, 2130969616, 2130969617,
            2130969695, 2130969703, 2130969769, 2130969770, 2130969771, 2130969772, 2130969773, 2130969774, 2130969775,
            2130969804, 2130969805, 2130969806};
    public static int[] styleablen8 = {16842804, 2130969052, 2130969053};
    public static int[] styleabler8 = {16842927, 16843072, 2130968742, 2130968834, 2130968835, 2130968918, 2130968919,
            2130968920, 2130968921, 2130968922, 2130968923, 2130969399, 2130969401, 2130969456, 2130969466, 2130969531,
            2130969532, 2130969602, 2130969797, 2130969799, 2130969800, 2130969957, 2130969961, 2130969962, 2130969963,
            2130969964, 2130969965, 2130969966, 2130969969, 2130969970};
    /**
     * Eight entries that end with a single upper-band value, 2130968675, at position 7. Every
     * earlier position holds a lower-band value.
     */
    public static int[] styleables8 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087,
            2130968675};
    public static int[] styleablet8 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130970000};
    public static int[] styleableu8 = {16842960, 2130968663, 2130968911, 2130968912, 2130969030, 2130969294, 2130969520,
            2130969575, 2130969767, 2130970001, 2130970003};
    public static int[] styleablev8 = {2130968915, 2130969641, 2130969642, 2130969643, 2130969644};
    public static int[] styleablew8 = {16842752, 16842970, 2130969559, 2130969562, 2130969930};
    public static int[] styleablex8 = {16842964, 2130968675, 2130968676};
    /**
     * A one-entry array holding 16842948, the same value that opens styleableO1, styleableP1,
     * styleableR1 and styleableR2.
     */
    public static int[] styleabley8 = {16842948};
    /**
     * Three entries. 16842994 and 16842995 are consecutive and sit at positions 1 and 2. 16842994
     * is also at position 1 of styleableZ5 and position 0 of styleableg.
     */
    public static int[] styleablez8 = {16842960, 16842994, 16842995};
}
