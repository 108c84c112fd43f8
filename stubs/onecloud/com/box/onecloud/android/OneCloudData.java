// Stand-in for Box OneCloud's OneCloudData, for building and running without it.
// It names one local file handed over by the sender and reads it.
package com.box.onecloud.android;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class OneCloudData implements Serializable {

    private final String fileName;
    private final String path;

    public OneCloudData(String fileName, String path) {
        this.fileName = fileName;
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(path);
    }
}
