/*
 * Volley request that sends a JSON object, a JSON array or no body, and gives the listener the
 * reply parsed as a JSONArray; a reply that cannot be decoded or parsed goes to the error listener
 * as a ParseError.
 */
package com.ap4.mm.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that sends a JSON object (or array) body, none when null, and reads the answer as a JSON
 * array. Volley's JsonArrayRequest only takes an array body.
 */
public class JsonListRequest extends JsonRequest<JSONArray> {

    /**
     * Because there are two overloads, a caller passing a bare null must cast it to one of the two
     * JSON types; a null body sends nothing.
     */
    public JsonListRequest(int method, String url, JSONObject jsonRequest,
                           Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    public JsonListRequest(int method, String url, JSONArray jsonRequest,
                           Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with PROTOCOL_CHARSET used when none
            // is named.
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // Parsing the cache headers lets Volley's cache keep and reuse the answer.
            return Response.success(new JSONArray(body), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
