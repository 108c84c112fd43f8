package com.ap4.mm.model;

import java.io.Serializable;

/**
 * A file attached to a discussion comment, read by Gson from the JSON keys "fileId", "fileName"
 * and "shortenURL". Serializable because the file list is passed in an intent extra.
 */
public class CommentFile implements Serializable {

    private String fileId;
    private String fileName;
    private String shortenURL;

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getShortenURL() {
        return shortenURL;
    }
}
