package com.ap4.mm.utils;

import com.ap4.mm.AP4Mobile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 *
 * Class which makes HTTP Requests to server using HttpClient and HttpURLConnection
 *
 */
public class HttpRequests {

    // HttpClient singleton
    private static HttpClient httpClient;


    /**
     * Creates and defines parameters for the httpclient
     * @return  the HttpClient built
     */
    public static synchronized HttpClient getNewHttpClient() {
        // Lazy singleton, synchronised so it is built only once. post, put and delete all share this client and
        // its thread-safe connection manager.
        if (httpClient == null) {
            try {
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "UTF-8");

                // Connect and read timeouts are 90000 ms each, which is 90 s.
                HttpConnectionParams.setConnectionTimeout(params, 90000);
                HttpConnectionParams.setSoTimeout(params, 90000);
                HttpConnectionParams.setTcpNoDelay(params, true);

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));

                ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

                httpClient = new DefaultHttpClient(ccm, params);
            } catch (Exception e) {

                // If building the tuned client throws, a plain default client is used, without the
                // parameters set above.
                httpClient = new DefaultHttpClient();
            }
        }
        return httpClient;
    }


    /**
     * Método para fazer GETs através de HTTP utilizando o método makeHttpConnection explicito na classe AP4Mobile
     * @param uriLeft   Path do URL
     * @param callback  Função de callback (sucesso ou erro)
     */
    public static void get(String uriLeft, HTTPCallbackInterface callback ){

        // The response stays null when there is no input stream, and null is still passed to
        // successCallback on 200 or 201.
        String response = null;

        HttpURLConnection conn = AP4Mobile.getInstance().makeHttpConnection(uriLeft, null);

        try {
            conn.connect();

            int code = conn.getResponseCode();

            if (code < HttpURLConnection.HTTP_BAD_REQUEST && conn.getInputStream() != null){

                InputStreamReader isr   = new InputStreamReader(conn.getInputStream());
                BufferedReader    res   = new BufferedReader(isr, 8192);
                // The whole body is read, line by line.
                response                = res.readLine();
                String line;
                while (response != null && (line = res.readLine()) != null) {
                    response = response + "\n" + line;
                }
                res.close();

            }

            // Only 200 and 201 count as success. 600 is not an HTTP status; it is this class's
            // code for any unmapped status or exception.
            switch (code) {

                case HttpURLConnection.HTTP_OK:    // 200
                case HttpURLConnection.HTTP_CREATED:    // 201

                    callback.successCallback(response);
                    break;

                case HttpURLConnection.HTTP_FORBIDDEN:  // Status 403 FORBIDDEN

                    callback.errorCallback(403);
                    break;

                case HttpURLConnection.HTTP_NOT_FOUND:  // Status 404 CONTENT NOT FOUND

                    callback.errorCallback(404);
                    break;

                case HttpURLConnection.HTTP_INTERNAL_ERROR: // Status 500 INTERNAL ERROR

                    callback.errorCallback(500);
                    break;

                case HttpURLConnection.HTTP_GONE:       // Status 410 GONE
                // 410 and 510 share one branch, so callers see 510 for both.
                case 510:                               // Status 510 NOT EXTENDED

                    callback.errorCallback(510);
                    break;

                case HttpURLConnection.HTTP_NOT_IMPLEMENTED:   // Status 501 NOT IMPLEMENTED

                    callback.errorCallback(501);
                    break;

                default:

                    callback.errorCallback(600);
                    break;
            }

        } catch (ConnectTimeoutException te){

            callback.errorCallback(504);

        } catch (SocketTimeoutException ste){

            callback.errorCallback(504);

        }catch (SocketException se){

            callback.errorCallback(600);

        } catch (Exception e) {

            callback.errorCallback(600);

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /**
     * Método para fazer POSTs através de HTTP
     * @param uriLeft   Path do URL
     * @param callback  Função de callback (sucesso ou erro)
     * @param params    Parametros a enviar juntamente com o pedido POST
     */
    public static void post(String uriLeft, HTTPCallbackInterface callback, JSONObject params){

        String response;

        try {

            // params is used inside the try, so a null params ends in NullPointerException, which
            // is reported as errorCallback(600).
            HttpClient httpclient   = getNewHttpClient();

            HttpPost httppost       = new HttpPost(uriLeft);

            String request = params.toString();

            StringEntity se = new StringEntity(request, "UTF-8");

            se.setContentType("application/json");

            httppost.setEntity(se);

            // uriLeft is used as the full request URI, so it must carry the scheme and host for
            // execute to find a target. This call blocks, and on the Android main thread it
            // throws, which is reported as 600.
            HttpResponse responseHttp = httpclient.execute(httppost);

            // The body is read fully before the status is checked. Consuming the entity also lets
            // the shared connection manager reuse the connection.
            response = EntityUtils.toString(responseHttp.getEntity());

            int code = responseHttp.getStatusLine().getStatusCode();

            switch (code){

                case HttpURLConnection.HTTP_OK:    // 200
                case HttpURLConnection.HTTP_CREATED:    // 201

                    callback.successCallback(response);
                    break;

                case HttpURLConnection.HTTP_FORBIDDEN:  // Status 403 FORBIDDEN

                    callback.errorCallback(403);
                    break;

                case HttpURLConnection.HTTP_NOT_FOUND:  // Status 404 CONTENT NOT FOUND

                    callback.errorCallback(404);
                    break;

                case HttpURLConnection.HTTP_INTERNAL_ERROR: // Status 500 INTERNAL ERROR

                    callback.errorCallback(500);
                    break;

                case HttpURLConnection.HTTP_GONE:       // Status 410 GONE
                case 510:                               // Status 510 NOT EXTENDED

                    callback.errorCallback(510);
                    break;

                case HttpURLConnection.HTTP_NOT_IMPLEMENTED:   // Status 501 NOT IMPLEMENTED

                    callback.errorCallback(501);
                    break;

                default:
                    callback.errorCallback(600);
                    break;
            }

        } catch (ConnectTimeoutException te){
            // Only the 90 s connect timeout maps to 504. A read timeout is a
            // SocketTimeoutException, which is not a SocketException, so it falls to the last
            // catch as 600.
            callback.errorCallback(504);

        } catch(SocketException se){
            callback.errorCallback(600);

        } catch(Exception e){
            callback.errorCallback(600);

        }

    }


    /**
     * Método para fazer PUTs através de HTTP
     * @param uriLeft   Path do URL
     * @param callback  Função de callback (sucesso ou erro)
     * @param params    Parametros a enviar juntamente com o pedido PUT
     */
    public static void put(String uriLeft, HTTPCallbackInterface callback, JSONObject params){

        String response;

        try {

            // Same flow and status mapping as post, but using PUT.
            HttpClient httpclient   = getNewHttpClient();

            HttpPut httpput         = new HttpPut(uriLeft);

            String request = params.toString();

            StringEntity se = new StringEntity(request, "UTF-8");

            se.setContentType("application/json");

            httpput.setEntity(se);

            HttpResponse responseHttp = httpclient.execute(httpput);

            response = EntityUtils.toString(responseHttp.getEntity());

            int code = responseHttp.getStatusLine().getStatusCode();

            switch (code){

                case HttpURLConnection.HTTP_OK:    // 200
                case HttpURLConnection.HTTP_CREATED:    // 201

                    callback.successCallback(response);
                    break;

                case HttpURLConnection.HTTP_FORBIDDEN:  // Status 403 FORBIDDEN

                    callback.errorCallback(403);
                    break;

                case HttpURLConnection.HTTP_NOT_FOUND:  // Status 404 CONTENT NOT FOUND

                    callback.errorCallback(404);
                    break;

                case HttpURLConnection.HTTP_INTERNAL_ERROR: // Status 500 INTERNAL ERROR

                    callback.errorCallback(500);
                    break;

                case HttpURLConnection.HTTP_GONE:       // Status 410 GONE
                case 510:                               // Status 510 NOT EXTENDED

                    callback.errorCallback(510);
                    break;

                case HttpURLConnection.HTTP_NOT_IMPLEMENTED:   // Status 501 NOT IMPLEMENTED

                    callback.errorCallback(501);
                    break;

                default:
                    callback.errorCallback(600);
                    break;
            }

        } catch (ConnectTimeoutException te){
            callback.errorCallback(504);

        } catch(SocketException se){
            callback.errorCallback(600);

        } catch(Exception e){
            callback.errorCallback(600);
        }

    }


    /**
     * Método para fazer DELETEs através de HTTP
     * @param uriLeft   Path do URL
     * @param callback  Função de callback (sucesso ou erro)
     */
    public static void delete(String uriLeft, HTTPCallbackInterface callback){

        String response;

        // The client and request are built outside the try, so anything thrown here, such as an
        // invalid URI, reaches the caller instead of errorCallback.
        HttpClient httpclient   = getNewHttpClient();

        HttpDelete httpdelete   = new HttpDelete(uriLeft);

        try {

            HttpResponse responseHttp = httpclient.execute(httpdelete);

            // A 204 reply has no body.
            response = responseHttp.getEntity() != null ? EntityUtils.toString(responseHttp.getEntity()) : "";

            int code = responseHttp.getStatusLine().getStatusCode();

            switch (code) {

                case HttpURLConnection.HTTP_OK:    // 200
                case HttpURLConnection.HTTP_CREATED:    // 201
                case HttpURLConnection.HTTP_NO_CONTENT:    // 204

                    callback.successCallback(response);
                    break;

                case HttpURLConnection.HTTP_FORBIDDEN:  // Status 403 FORBIDDEN

                    callback.errorCallback(403);
                    break;

                case HttpURLConnection.HTTP_NOT_FOUND:  // Status 404 CONTENT NOT FOUND

                    callback.errorCallback(404);
                    break;

                case HttpURLConnection.HTTP_INTERNAL_ERROR: // Status 500 INTERNAL ERROR

                    callback.errorCallback(500);
                    break;

                case HttpURLConnection.HTTP_GONE:       // Status 410 GONE
                case 510:                               // Status 510 NOT EXTENDED

                    callback.errorCallback(510);
                    break;

                case HttpURLConnection.HTTP_NOT_IMPLEMENTED:   // Status 501 NOT IMPLEMENTED

                    callback.errorCallback(501);
                    break;

                default:
                    callback.errorCallback(600);
                    break;
            }

        } catch (ConnectTimeoutException te){
            callback.errorCallback(504);

        } catch(SocketException se){
            callback.errorCallback(600);

        } catch(Exception e){
            callback.errorCallback(600);
        }

    }

}
