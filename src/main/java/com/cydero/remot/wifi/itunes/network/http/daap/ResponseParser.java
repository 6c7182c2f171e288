package com.cydero.remot.wifi.itunes.network.http.daap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads DAAP/DACP answers: a sequence of fields, each a four-letter tag, a 32-bit length and that
 * many bytes, containers holding further fields.
 */
public class ResponseParser {

    /** Told about each listing entry ("mlit") as it is read, then that the listing ended. */
    public interface TagListener {
        void foundTag(String tag, Response resp);

        void searchDone();
    }

    private static final Set<String> CONTAINERS = new HashSet<String>(Arrays.asList(
            "mlog", "avdb", "mlcl", "mlit", "aply", "apso", "cmst", "cmgt", "casp", "msrv", "mdcl",
            "mccr", "cmpa", "abro", "abar", "agal", "adbs", "cacr", "mupd", "cmcp", "mudl"));
    private static final Set<String> STRINGS = new HashSet<String>(Arrays.asList(
            "minm", "cann", "cana", "canl", "cang", "asar", "asal", "asgn", "asaa", "mcnm", "mcna",
            "cmnm", "cmty", "msts", "ceWM", "ascm", "ascp", "asfm"));

    /** Reads the whole answer; the top container is the single entry of the result. */
    public static Response parse(InputStream in) throws IOException {
        return parse(in, null);
    }

    /** Reads the answer, telling the listener of each "mlit" entry, then that it is done. */
    public static Response parse(InputStream in, TagListener listener) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        byte[] data = out.toByteArray();
        Response response = parse(data, 0, data.length, listener, false);
        if (listener != null) {
            listener.searchDone();
        }
        return response;
    }

    /** With names set, each field is a plain text name, as in a browse list ("abar"). */
    private static Response parse(byte[] data, int start, int end, TagListener listener, boolean names) throws IOException {
        Response response = new Response();
        int pos = start;
        while (pos + 8 <= end) {
            String tag = new String(data, pos, 4, StandardCharsets.US_ASCII);
            int length = ((data[pos + 4] & 0xff) << 24) | ((data[pos + 5] & 0xff) << 16)
                    | ((data[pos + 6] & 0xff) << 8) | (data[pos + 7] & 0xff);
            pos += 8;
            if (length < 0 || pos + length > end) {
                throw new IOException("Truncated DAAP field " + tag);
            }
            if (!names && CONTAINERS.contains(tag)) {
                Response child = parse(data, pos, pos + length, listener, "abar".equals(tag));
                response.add(tag, child);
                if (listener != null && "mlit".equals(tag)) {
                    listener.foundTag(tag, child);
                }
            } else if (names || STRINGS.contains(tag)) {
                response.add(tag, new String(data, pos, length, StandardCharsets.UTF_8));
            } else if (length == 1 || length == 2 || length == 4 || length == 8) {
                long value = 0;
                for (int i = 0; i < length; i++) {
                    value = (value << 8) | (data[pos + i] & 0xff);
                }
                response.add(tag, value);
            } else {
                response.add(tag, Arrays.copyOfRange(data, pos, pos + length));
            }
            pos += length;
        }
        return response;
    }
}
