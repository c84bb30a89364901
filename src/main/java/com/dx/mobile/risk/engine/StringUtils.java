/*
 * String helpers for the engine: a null-or-zero-length test, two join variants that put the
 * delimiter only between elements, and toHex. toHex feeds the bytes to a fresh BufferCodec,
 * formats each digest byte with a pooled format string, and returns a pooled default if the digest
 * is empty or any step throws.
 */
package com.dx.mobile.risk.engine;

import com.dx.mobile.risk.engine.shield.com.security.shell._sre_.StringDecoder;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class StringUtils {

    // 按下标解码的字符串池
    private static final String ENCRYPTED_STRINGS = "JTAyeA==~~";

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * With delimiter "," the values (a, b, c) give "a,b,c" and no values give "". A null array
     * throws inside the try and is printed, so the result is "".
     */
    public static String join(CharSequence delimiter, CharSequence... values) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < values.length; i++) {
                if (i == values.length - 1) {
                    sb.append(values[i]);
                } else {
                    sb.append(values[i]).append(delimiter);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return sb.toString();
    }

    public static String join(CharSequence delimiter, Iterable<? extends CharSequence> collection) {
        StringBuilder sb = new StringBuilder();
        // The iterator is obtained outside the try, so a null collection throws to the caller. An
        // error during iteration returns whatever text was built so far.
        Iterator<? extends CharSequence> it = collection.iterator();
        try {
            while (it.hasNext()) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append(delimiter);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * 将 src 经 BufferCodec 处理后的结果转为16进制字符串
     */
    public static String toHex(byte[] src) {
        String ret;
        try {

            BufferCodec bc = new BufferCodec();
            bc.update(ByteBuffer.wrap(src));
            byte[] bs = bc.digest();
            if ((bs == null) || (bs.length < 1)) {
                ret = StringDecoder.decode(ENCRYPTED_STRINGS,
                        "com/dx/mobile/risk/a/w".length() ^ 0x1f).toString();
            } else {

                StringBuilder sb = new StringBuilder();
                // b & 0xFF turns a signed byte such as -1 into 255 before it is formatted.
                for (byte b : bs) {
                    sb.append(String.format(StringDecoder.decode(ENCRYPTED_STRINGS,
                            "com/dx/mobile/risk/a/w".length() ^ 0x16).toString(), b & 0xFF));
                }
                ret = sb.toString();
            }
        } catch (Throwable t) {
            // Any failure, including a null src rejected by ByteBuffer.wrap, yields the same
            // pooled default as an empty digest.
            ret = StringDecoder.decode(ENCRYPTED_STRINGS,
                    "com/dx/mobile/risk/a/w".length() ^ 0x1f).toString();
        }
        return ret;
    }


}
