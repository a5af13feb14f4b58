/*
 * The constructor opens the connection and its output stream at once, so each add call streams its
 * part straight into the request body in call order. finish then writes the closing delimiter and
 * closes the stream; the response is read from the returned connection.
 */
package com.networkbench.agent.compile.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * A multipart/form-data POST: form fields and file parts are written as they are added, finish()
 * closes the body and gives the connection for its response.
 */
public class HttpMultiPart {
    private static final String LINE_FEED = "\r\n";
    /**
     * Built from the clock: if currentTimeMillis were 123, the boundary would be "===123===", and
     * each part would start with "--===123===".
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream out;

    public HttpMultiPart(String requestURL, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Opened only after the method and headers are set, because HttpURLConnection accepts no
        // request properties once it is connected.
        out = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED + LINE_FEED
                + value + LINE_FEED);
    }

    public void addFilePart(String fieldName, String fileName, File file) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: application/octet-stream" + LINE_FEED + LINE_FEED);
        // Reads the whole file into memory and writes its raw bytes, which are not re-encoded with
        // the charset.
        out.write(Files.readAllBytes(file.toPath()));
        write(LINE_FEED);
    }

    public HttpURLConnection finish() throws IOException {
        // The trailing "--" marks the last boundary, and so the end of the multipart body.
        write("--" + boundary + "--" + LINE_FEED);
        out.close();
        return connection;
    }

    private void write(String text) throws IOException {
        // Boundaries, headers and field values are all encoded with the given charset; an unknown
        // charset name throws UnsupportedEncodingException.
        out.write(text.getBytes(charset));
    }
}
