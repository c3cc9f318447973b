package org.apache.tika.parser.external;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for Apache Tika's external parser: the body of its thread that feeds a process. */
public class ExternalParser {
    public static void writeToProcess(Process process, InputStream stream) throws IOException {
        try (OutputStream stdin = process.getOutputStream()) {
            stream.transferTo(stdin);
        }
    }
}
