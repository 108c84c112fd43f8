package com.ap4.mm.model;

/**
 * One comment on a file or a photo, as read by Gson from the JSON keys "userId", "userName",
 * "comment" and "date".
 */
public class Comment {

    private String userId;
    private String userName;
    private String comment;
    private String date;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getComment() {
        return comment;
    }

    public String getDate() {
        return date;
    }
}
