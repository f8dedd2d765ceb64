/*
 * Encrypts text with SEED in CBC mode with PKCS#7 padding, under the fixed KEY and IV, and returns
 * uppercase hex. Each call builds a fresh cipher, so calls share no state. Because the IV is
 * fixed, equal input always gives equal output. That is what lets RollbookTest work out a beacon
 * UUID ahead of time and decrypt posts with the same constants.
 */
package com.syderel.cjs_abookn;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * SEED, KISA's block cipher, in CBC mode with PKCS#7 padding. Encrypts the step results and beacon
 * codes the app sends to the school's server, and the text a classroom beacon's UUID is made of.
 */
public class kisa {
    /**
     * Package-private so RollbookTest's decrypt can use the same key; 16 bytes, SEED's 128-bit key
     * size.
     */
    static final byte[] KEY = {
            (byte) 0x45, (byte) 0x7F, (byte) 0x2C, (byte) 0x72, (byte) 0x13, (byte) 0x62, (byte) 0x4F, (byte) 0x2F,
            (byte) 0x7A, (byte) 0x70, (byte) 0x25, (byte) 0x0B, (byte) 0x58, (byte) 0x0C, (byte) 0x36, (byte) 0x57};
    /**
     * 16 bytes, one SEED block, the IV size CBC mode needs.
     */
    static final byte[] IV = {
            (byte) 0x1F, (byte) 0x3A, (byte) 0x5C, (byte) 0x77, (byte) 0x90, (byte) 0xA2, (byte) 0xB4, (byte) 0xC6,
            (byte) 0xD8, (byte) 0xEA, (byte) 0x0C, (byte) 0x2E, (byte) 0x40, (byte) 0x62, (byte) 0x84, (byte) 0x96};

    /**
     * Encrypts the UTF-8 bytes of str and returns the cipher text as uppercase hex.
     */
    public String sencrypt(String str) throws UnsupportedEncodingException {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
        cipher.init(true, new ParametersWithIV(new KeyParameter(KEY), IV));
        byte[] plain = str.getBytes("UTF-8");
        // getOutputSize counts the padding, so out is large enough for what processBytes and
        // doFinal write together.
        byte[] out = new byte[cipher.getOutputSize(plain.length)];
        int len = cipher.processBytes(plain, 0, plain.length, out, 0);
        try {
            len += cipher.doFinal(out, len);
        } catch (InvalidCipherTextException e) {
            // Padding is added, never checked, when encrypting.
            throw new IllegalStateException(e);
        }
        // Only the len bytes written are turned into hex, two characters per byte. PKCS#7 always
        // adds at least one byte, so 7 bytes of input give 16 bytes and 32 characters. A full 16
        // bytes of input gives 32 bytes and 64 characters.
        return Hex.toHexString(out, 0, len).toUpperCase(Locale.ROOT);
    }
}
