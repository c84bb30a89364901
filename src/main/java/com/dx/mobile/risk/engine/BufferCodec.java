/*
 * Holds one MD5 MessageDigest: update feeds in the bytes between each buffer's position and limit,
 * and digest returns the 16-byte hash and resets the state for the next round.
 */
package com.dx.mobile.risk.engine;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of the buffers handed to update.
 */
public class BufferCodec {

    private final MessageDigest md;

    public BufferCodec() throws NoSuchAlgorithmException {
        md = MessageDigest.getInstance("MD5");
    }

    public void update(ByteBuffer buffer) {
        md.update(buffer);
    }

    public byte[] digest() {
        return md.digest();
    }
}
