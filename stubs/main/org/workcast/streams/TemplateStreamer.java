/*
 * Stand-in for the outside template library (org.workcast.streams), which no registry serves.
 * It holds only what LoginHandler calls.
 */
package org.workcast.streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class TemplateStreamer {

    /**
     * Copies the bytes of the file to the stream, unchanged.
     */
    public static void streamRawFile(OutputStream out, File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        out.flush();
    }

    /**
     * Copies the template text to the writer. Each {{token}} is replaced by whatever the
     * retriever writes for the text between the braces. A "{{" without a closing "}}" is
     * copied as it is.
     */
    public static void streamTemplate(Writer out, Reader template, TemplateTokenRetriever ttr)
        throws Exception {
        StringBuilder text = new StringBuilder();
        char[] buf = new char[4096];
        int len;
        while ((len = template.read(buf)) > 0) {
            text.append(buf, 0, len);
        }
        int pos = 0;
        while (true) {
            int start = text.indexOf("{{", pos);
            int end = (start < 0) ? -1 : text.indexOf("}}", start + 2);
            if (end < 0) {
                out.write(text.substring(pos));
                break;
            }
            out.write(text.substring(pos, start));
            ttr.writeTokenValue(out, text.substring(start + 2, end));
            pos = end + 2;
        }
        out.flush();
    }
}
