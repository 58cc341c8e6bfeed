package net.elbenia.sermonnet.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whole streams into strings.
 */
public class InputStreamUtils {

    /**
     * Reads the stream to its end as UTF-8 text and closes it. A null stream, which
     * HttpURLConnection.getErrorStream() gives when there is no body, reads as "".
     */
    public static String toString(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            stream.close();
        }
    }
}
