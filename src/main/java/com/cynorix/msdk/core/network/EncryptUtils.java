/*
 * Turns a string into a framed payload. It takes the platform-default byte encoding, applies zlib
 * compression and then XXTEA.encrypt, and prefixes the result with a one-byte marker and a 4-byte
 * length. The output is 5 bytes longer than the encrypted data.
 */
package com.cynorix.msdk.core.network;

import com.cynorix.msdk.core.util.XXTEA;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

public class EncryptUtils {
    private static final String TAG = "EncryptUtils";

    public static byte[] encryptWithXXTEA(byte[] data, String key) {
        return XXTEA.encrypt(data, key);
    }

    public static byte[] compressWithZLib(byte[] input) {
        // nowrap is false, so the output carries the zlib header and checksum. Even empty input
        // produces a short, non-empty stream.
        Deflater compressor = new Deflater(Deflater.DEFAULT_COMPRESSION, false);
        compressor.reset();
        compressor.setInput(input);
        compressor.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        try {
            byte[] buf = new byte[1024];
            while (!compressor.finished()) {
                int i = compressor.deflate(buf);
                bos.write(buf, 0, i);
            }
            // input is replaced only after the loop completes, so if compression throws, the
            // original uncompressed bytes are returned.
            input = bos.toByteArray();
        } catch (Exception e) {
            System.out.print("compress error");
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        compressor.end();
        return input;
    }

    public static byte[] encrypt(String data, String key) {
        byte[] input = data.getBytes();
        //compress
        input = compressWithZLib(input);
        //encrypt
        input = encryptWithXXTEA(input, key);

        // add len
        int len = input.length;
        // The length is big-endian. For example, 300 (0x12C) becomes the bytes 00 00 01 2C.
        byte lens[]=new byte[]{
                (byte) ((len >> 24) & 0xFF),
                (byte) ((len >> 16) & 0xFF),
                (byte) ((len >> 8) & 0xFF),
                (byte) (len & 0xFF)
        };
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            //compress type
            out.write(0x11);
            out.write(lens);
            out.write(input);
            input = out.toByteArray();
        } catch (Exception e){
            // On failure the caller gets an empty array, not a partial frame.
            input = new byte[0];
            e.printStackTrace();
        }
        return input;
    }
}
