package com.ap4.mm.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request whose answer carries nothing the app needs. It sends the JSON object body (none when
 * null) and succeeds on any 2xx, even with an empty body; the listener then gets the parsed object,
 * or an empty one when the body is empty or not a JSON object.
 */
public class VoidRequest extends JsonRequest<JSONObject> {

    public VoidRequest(int method, String url, JSONObject jsonRequest,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        JSONObject result = new JSONObject();
        try {
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            result = new JSONObject(body);
        } catch (UnsupportedEncodingException e) {
        } catch (JSONException e) {
        }
        return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
    }
}
