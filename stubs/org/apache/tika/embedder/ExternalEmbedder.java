package org.apache.tika.embedder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for Apache Tika's external embedder: the body of its stream copying thread. */
public class ExternalEmbedder {
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
        out.flush();
    }
}
