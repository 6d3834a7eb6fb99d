package com.midalia.blquan.http.multipart;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields and files of one multipart post. Every file is sent under the one form field named
 * in the constructor ("images", "byte"...), each with its own file name.
 */
public class MultipartRequestParams {

    private final String fileField;
    private final Map<String, String> stringParams = new LinkedHashMap<String, String>();
    private final Map<String, FileWrapper> fileParams = new LinkedHashMap<String, FileWrapper>();

    public MultipartRequestParams(String fileField) {
        this.fileField = fileField;
    }

    /**
     * A null value is ignored; a key put again replaces the earlier value.
     */
    public void put(String key, String value) {
        if (key != null && value != null) {
            stringParams.put(key, value);
        }
    }

    public void put(String key, InputStream inputStream, String fileName) {
        if (key != null && inputStream != null) {
            fileParams.put(key, new FileWrapper(inputStream, fileName));
        }
    }

    public String getFileField() {
        return fileField;
    }

    public Map<String, String> getStringParams() {
        return stringParams;
    }

    public Map<String, FileWrapper> getFileParams() {
        return fileParams;
    }

    public boolean hasFiles() {
        return !fileParams.isEmpty();
    }

    public static class FileWrapper {
        public final InputStream inputStream;
        public final String fileName;

        public FileWrapper(InputStream inputStream, String fileName) {
            this.inputStream = inputStream;
            this.fileName = fileName;
        }
    }
}
