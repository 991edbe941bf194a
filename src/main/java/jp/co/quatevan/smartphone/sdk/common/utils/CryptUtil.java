/*
 * Provides static helpers that hash strings to lowercase hex, convert between bytes and hex text,
 * serialize objects to bytes and back, and encrypt or decrypt strings with password-based
 * PBEWithMD5AndDES. The hex helpers link the rest: md5, digest and encrypt all render their bytes
 * through byteToString, and decrypt reads its input back with stringToByte, so decrypt expects
 * exactly the text encrypt produced. Both cipher methods share PBE_PARAMS, the salt with a
 * 128-iteration count, so the same password on both sides derives the same key. The hash helpers
 * do not throw when the algorithm is missing: md5 returns an empty string and digest returns null.
 */
package jp.co.quatevan.smartphone.sdk.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import jp.co.quatevan.smartphone.sdk.common.log.MLog;

/**
 * 暗号化と復号化を行います。
 */
public class CryptUtil {
    /** ソルト (8バイト) */
    public static final byte[] SALT = {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };

    /** パラメータ */
    public static final PBEParameterSpec PBE_PARAMS
            = new PBEParameterSpec(SALT, 128);

    /**
     *(MD5) 文字列をMD5エンコードする
     *
     * @param str 変換する文字列
     * @return ハッシュ値
     */
    public static String md5(String str) {
        // Null, empty, and strings made only of ASCII or full-width spaces all count as empty
        // here, and they hash to the empty string rather than to the digest of their bytes.
        if (StringUtil.isEmpty(str)) {
            return "";
        }

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the digest of non-ASCII text
            // depends on that charset; digest, encrypt and decrypt convert the same way.
            messageDigest.update(str.getBytes());
            // The 16-byte MD5 result becomes a 32-character lowercase hex string through
            // byteToString.
            return byteToString(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Callers cannot tell this failure from blank input, since both return the empty
            // string.
            MLog.e("暗号化に失敗しました", e);
            return "";
        }
    }

    /**
     * (SHA-n)
     *
     * @param s {@link String}
     * @param digestType ('SHA-1'、'SHA-256/384/512')
     * @return ハッシュ値 NoSuchAlogorismExceptionの場合はNull
     */
    public static String digest(String s, String digestType) {
        // Stays null and is returned as null when digestType names no available algorithm; the
        // exception is only printed, and a null s throws NullPointerException instead.
        String digest = null;
        try {
            // ハッシュ値作成
            byte[] bytes = MessageDigest.getInstance(digestType).digest(s.getBytes());
            // byte[]型から16進数文字列へ変換
            digest = byteToString(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // ハッシュ値を返す
        return digest;
    }

    /**
     * バイトデータを16進数の文字列に変換
     *
     * @param bytes 変換するデータ
     * @return 16進数文字列
     */
    public static String byteToString(byte[] bytes) {
        // Each byte adds exactly two characters, so the result is twice bytes.length long, and an
        // empty array gives an empty string.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            buffer.append(byteToHex(bytes[i]));
        }

        return buffer.toString();
    }

    /**
     * バイトデータを16進数に変換
     *
     * @param b 変換するデータ
     * @return 16進数文字
     */
    public static String byteToHex(byte b) {
        char[] hex = new char[2];
        // b >> 4 sign-extends a negative byte, so the 0x0f mask is what keeps only the high
        // nibble: for (byte) 0xA3, which is -93, -93 >> 4 is -6, and -6 & 0x0f is 10, giving 'a'.
        hex[0] = "0123456789abcdef".charAt(b >> 4 & 0x0f);
        // The low nibble needs only the mask; for 0xA3 it is 3, so the pair is "a3".
        hex[1] = "0123456789abcdef".charAt(b & 0x0f);

        return new String(hex);
    }

    /**
     * 16進数文字列をバイトデータに
     *
     * @param s 文字列
     * @return バイトデータ
     */
    public static byte[] stringToByte(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // The index moves two characters per pass, one hex pair per byte: "a3ff" gives 163 and
            // 255, and write keeps the low eight bits, so the bytes are (byte) 0xA3 and (byte)
            // 0xFF. An odd-length string makes the last substring run past the end and throw
            // StringIndexOutOfBoundsException, and a non-hex pair throws NumberFormatException.
            for (int i = 0, l = s.length(); i < l; i++, i++) {
                String tmp = s.substring(i, i + 2);
                bos.write(Integer.parseInt(tmp, 16));
            }
        } finally {
            try {
                // Closing a ByteArrayOutputStream leaves its buffer intact, so toByteArray below
                // still returns the written bytes.
                bos.close();
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }

        return bos.toByteArray();
    }

    /**
     * Objectをバイトデータに
     *
     * @param o Object
     * @return バイトデータ
     */
    public static byte[] objectToByte(Object o) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            // o and everything it references must be Serializable; otherwise writeObject throws an
            // IOException subclass and the method returns null.
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            try {
                oos.writeObject(o);
                oos.flush();
                baos.flush();
            } finally {
                oos.close();
            }
        } catch (IOException e) {
            // null here means serialization failed; a null o still serializes to a non-null array.
            return null;
        }
        return baos.toByteArray();
    }

    /**
     * バイトデータをObjectに
     *
     * @param b バイトデータ
     * @return Object
     */
    public static Object byteToObject(byte[] b) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                baos.write(b);
            } finally {
                baos.close();
            }

            // The constructor reads the stream header at once, so empty or non-serialized bytes
            // throw here and reach the RuntimeException below rather than returning null.
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(baos.toByteArray()));

            try {
                // Failures while reading the object body, or a class this class loader cannot
                // find, return null instead.
                return ois.readObject();
            } catch (IOException e) {
                return null;
            } catch (ClassNotFoundException e) {
                return null;
            } finally {
                ois.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * 暗号化 (PBEWithMD5AndDES)
     *
     * @param str 暗号化する文字列
     * @param password パスワード
     * @return 暗号化した文字列
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static String encrypt(String str, String password)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] input = str.getBytes();
        // The password becomes the PBE key, and the salt and iteration count come from PBE_PARAMS,
        // so decrypt needs the same password to recover the text.
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey sk = secretKeyFactory.generateSecret(pbeKeySpec);
        Cipher cip = Cipher.getInstance("PBEWithMD5AndDES");
        cip.init(Cipher.ENCRYPT_MODE, sk, PBE_PARAMS);

        // doFinal pads to the 8-byte DES block, so a 5-byte input gives 8 bytes and an 8-byte
        // input gives 16, and the hex result is twice that length.
        byte[] buf = cip.doFinal(input);

        // Hex encoding keeps the ciphertext printable; decrypt reverses it with stringToByte.
        return CryptUtil.byteToString(buf);
    }

    /**
     * 復号化 (PBEWithMD5AndDES)
     *
     * @see #stringToByte(String)
     *
     * @param str 復号化する文字列
     * @param password パスワード
     * @return 復号化した文字列
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static String decrypt(String str,String password)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // str must be the hex text made by encrypt; a wrong password or altered text can make
        // doFinal throw BadPaddingException.
        byte[] input = stringToByte(str);
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey sk = secretKeyFactory.generateSecret(pbeKeySpec);
        Cipher cip = Cipher.getInstance("PBEWithMD5AndDES");
        cip.init(Cipher.DECRYPT_MODE, sk, PBE_PARAMS);
        byte[] buf = cip.doFinal(input);

        // Decodes with the platform default charset, so the text matches the original only when
        // encrypt ran under the same default.
        return new String(buf);
    }
}
