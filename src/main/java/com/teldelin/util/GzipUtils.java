/*
 * Turns a Base64 string carrying gzip-compressed data back into UTF-8 text.
 */
package com.teldelin.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipUtils {


    public static String decompress(String zipText) throws IOException {
        byte[] compressed = Base64.decode(zipText, Base64.DEFAULT);
        GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(compressed));
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int read = 0;
        // Copies one byte per read call until read returns -1 at end of stream; a bad gzip header
        // raises IOException, and malformed Base64 makes Base64.decode throw
        // IllegalArgumentException.
        while (read != -1) {
            read = gzipInputStream.read();
            if (read != -1)
                byteArrayOutputStream.write(read);
        }
        gzipInputStream.close();
        byteArrayOutputStream.close();
        String target = new String(byteArrayOutputStream.toByteArray(),"UTF-8");
        return target;
    }
}
