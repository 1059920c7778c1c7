package com.lanviza.library.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of one request: text fields and file parts (a File or a stream). Without file
 * parts they are sent as an urlencoded form, with any file part as multipart/form-data.
 * A null key or value is skipped.
 */
public class HttpParams {

    /** One file part: a File or a stream, with the file name and content type it goes with. */
    public static final class FilePart {
        public final String key;
        public final String fileName;
        public final String contentType;
        private final File file;
        private final InputStream stream;

        FilePart(String key, File file, InputStream stream, String fileName, String contentType) {
            this.key = key;
            this.file = file;
            this.stream = stream;
            // A missing file name falls back to the key. A missing content type falls back to
            // application/octet-stream.
            this.fileName = fileName != null ? fileName : key;
            this.contentType = contentType != null ? contentType : "application/octet-stream";
        }

        public InputStream open() throws IOException {
            // A File is opened anew on each call, so the part can be sent again. A stream part
            // returns the same stream every time, and ApiClient closes it after copying.
            return file != null ? new FileInputStream(file) : stream;
        }
    }

    /**
     * LinkedHashMap sends fields in the order they were put. A repeated key replaces the value but
     * keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    /**
     * A list rather than a map, so the same key put twice gives two file parts.
     */
    private final List<FilePart> files = new ArrayList<FilePart>();

    public HttpParams() {
    }

    /** A copy of the given map. */
    public HttpParams(Map<String, String> source) {
        if (source != null) {
            for (Map.Entry<String, String> entry : source.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void put(String key, String value) {
        if (key != null && value != null) params.put(key, value);
    }

    public void put(String key, File file) {
        // The part takes the file's own name and the default content type.
        if (key != null && file != null) files.add(new FilePart(key, file, null, file.getName(), null));
    }

    public void put(String key, InputStream stream) {
        putStream(key, stream, null, null);
    }

    public void putStream(String key, InputStream stream, String fileName, String contentType) {
        if (key != null && stream != null) files.add(new FilePart(key, null, stream, fileName, contentType));
    }

    public Map<String, String> getParams() {
        // Both getters return read-only views of the live collections, so later puts show through
        // them.
        return Collections.unmodifiableMap(params);
    }

    public List<FilePart> getFiles() {
        return Collections.unmodifiableList(files);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(params.toString());
        // File parts show only key and name. Nothing is opened or read.
        for (FilePart part : files) sb.append(" ").append(part.key).append("=<file ").append(part.fileName).append(">");
        return sb.toString();
    }
}
