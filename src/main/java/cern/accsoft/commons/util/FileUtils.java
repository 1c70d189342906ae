package cern.accsoft.commons.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reads whole files and streams as text in the platform charset.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Reads the stream to its end, then closes it.
     */
    public static String readAllText(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            return new String(in.readAllBytes(), Charset.defaultCharset());
        }
    }

    /**
     * Reads the file until its end rather than up to its reported size, so files such as /proc/self/cmdline, which
     * report a size of 0, are read whole.
     */
    public static String readAllText(String path) throws IOException {
        return readAllText(new FileInputStream(path));
    }

    /**
     * Reads the stream to its end, closes it and returns its lines without line terminators.
     */
    public static List<String> readAllLines(InputStream inputStream) throws IOException {
        return readAllText(inputStream).lines().collect(Collectors.toList());
    }
}
