/*
 * Models the progress feed: ProgressLinks holds one link inside a progress line's text as five
 * strings, and ProgressLine holds the text, type, time, author and that list of links. getProgress
 * builds a JSON body with paging values, filters, the culture string and the last date and id,
 * then posts it to the progress endpoint, whose URL ends with the user's token. Results and
 * failures both reach the caller through HTTPCallbackInterface.
 */
package com.ap4.mm;

import android.content.Context;

import com.ap4.mm.utils.HTTPCallbackInterface;
import com.ap4.mm.utils.HttpRequests;

import java.util.List;

import org.json.JSONObject;

public class ProgressLinks {

    public String type;
    public String key;
    public String value;
    public String objectId;
    public String aux;


    public ProgressLinks(String type, String key, String value, String objectId, String aux) {
        this.type = type;
        this.key = key;
        this.value = value;
        this.objectId = objectId;
        this.aux = aux;
    }

    /**
     * Form to save a progress Line
     */
    public static class ProgressLine
    {
        private String text;
        private String type;
        private List<ProgressLinks> textLinks;
        private String time;
        private String userId;


        /**
         * Constructor of progress Line
         * @param text the text show in the UI
         * @param type type of progress Line
         * @param textLinks Links of the text
         * @param time Time of the progress Line
         * @param userId id of user who create the progress Line
         */
        public ProgressLine(String text, String type, List textLinks, String time, String userId)
        {
            // Values go through the setters; the raw List is stored without a check, so its
            // elements are only cast to ProgressLinks when they are read.
            this.setText(text);
            this.setType(type);
            this.setTextLinks(textLinks);
            this.setTime(time);
            this.setUserId(userId);
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<ProgressLinks> getTextLinks() {
            return textLinks;
        }

        public void setTextLinks(List<ProgressLinks> textLinks) {
            this.textLinks = textLinks;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }

    /**
     * previous carries currentNumProgress and numProgressLines the page size, for example 20 and
     * 10 for the third page of ten. The three filters, lastDate and lastConstId go in as given;
     * org.json drops a key whose value is null, so a null userIdFilter leaves "userIdFilter" out
     * of the body.
     */
    public static void getProgress(Context context, int currentNumProgress,
                                   int numProgressForPage,
                                   String moduleIdFilter,
                                   String userIdFilter,
                                   String constIdFilter,
                                   String lastDate,
                                   String lastConstId,
                                   HTTPCallbackInterface callback ){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("previous", currentNumProgress);
            jsonObject.put("numProgressLines", numProgressForPage);
            jsonObject.put("moduleId", moduleIdFilter);
            jsonObject.put("userIdFilter", userIdFilter);
            jsonObject.put("constIdFilter", constIdFilter);
            // The culture value comes from string resources, so it follows the device's resource
            // locale.
            jsonObject.put("culture", context.getString(R.string.culture));
            jsonObject.put("lastDate", lastDate);
            jsonObject.put("lastConstId", lastConstId);

            // The URL is urixml, then "progress/", then the token of the signed-in user as the
            // last path segment; the response is handed to callback.
            HttpRequests.post(context.getString(R.string.urixml) + "progress/" + AP4Mobile.getInstance().getUserInfo().getToken(), callback, jsonObject);
        } catch (Exception e){
            // Any exception thrown while building the body or reading the token or URL is reported
            // as errorCallback(600) rather than thrown to the caller.
            callback.errorCallback(600);
        }
    }
}
