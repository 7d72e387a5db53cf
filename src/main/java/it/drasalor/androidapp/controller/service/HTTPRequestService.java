/*
 * Sends HTTP requests to the backend and returns the response body as a string, or null on
 * failure. requestUrl adds a security token to the URL through SecurityUtil, sends the stored
 * session cookie, writes an optional form-encoded or JSON body, reads the reply with
 * getResultFromUrlConnection and disconnects in a finally block. createQueryStringForParameters
 * builds a form-encoded string that can be passed as the parameters argument.
 */
package it.drasalor.androidapp.controller.service;

import android.content.Context;
import android.util.Log;

import it.drasalor.androidapp.apprtc.util.SecurityUtil;
import it.drasalor.androidapp.model.UserSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HTTPRequestService {

    private static final char PARAMETER_EQUALS_CHAR = '=';
    private static final char PARAMETER_DELIMITER = '&';
    private static final String LOGGER_TAG = "http_request_service";
    /**
     * In milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int CONNECTION_TIMEOUT = 30000;

    /**
     * Sends any body as form-encoded rather than JSON.
     */
    public static String requestUrl(Context context, String URLString, String requestMethod,
                                     String parameters) {
        return requestUrl(context, URLString, requestMethod, parameters, false);
    }

    /**
     * Returns null when the URL is malformed, the connection times out, another I/O error occurs,
     * or the response code is 400 or more. The exception is printed, not rethrown. A null
     * parameters string sends no body.
     */
    public static String requestUrl(Context context, String URLString, String requestMethod,
                                     String parameters, boolean isJSON) {
        URL url;
        String urlString;
        HttpURLConnection urlConnection = null;
        String result;
        try {
            urlString = SecurityUtil.getURLwithSecurityToken(URLString);
            url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(requestMethod);
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(CONNECTION_TIMEOUT);

            // The session cookie from UserSettings is sent as the Cookie header on each request.
            String cookie = UserSettings.getSessionCookie(context);
            urlConnection.setRequestProperty("Cookie", cookie);

            if (parameters != null) {
                if (Log.isLoggable(LOGGER_TAG, Log.INFO)) {
                    Log.i(LOGGER_TAG, "parameters: " + parameters);
                }
                urlConnection.setDoOutput(true);
                // Fixed-length mode needs the exact byte count before anything is written. The
                // count comes from getBytes(), which uses the same default encoding as the
                // PrintWriter below.
                urlConnection.setFixedLengthStreamingMode(parameters.getBytes().length);
                if(isJSON) {
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                }
                else {
                    urlConnection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                }
                // Closing the writer flushes the body, and the response is read only after that.
                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(parameters);
                out.close();
            }

            result = getResultFromUrlConnection(context, urlConnection);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after success and after each caught failure, so the connection is released
            // either way.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }


    /**
     * Joins name=value pairs with '&' in the map's key order. Only values are URL-encoded; names
     * are appended as given. For example, {a: "x y"} gives a=x+y, and a null or empty map gives
     * "".
     */
    public static String createQueryStringForParameters(Map<String, String> parameters) {
        StringBuilder parametersAsQueryString = new StringBuilder();
        if (parameters != null) {
            boolean firstParameter = true;

            for (String parameterName : parameters.keySet()) {
                if (!firstParameter) {
                    parametersAsQueryString.append(PARAMETER_DELIMITER);
                }

                parametersAsQueryString.append(parameterName)
                        .append(PARAMETER_EQUALS_CHAR)
                        .append(URLEncoder.encode(parameters.get(parameterName)));

                firstParameter = false;
            }
        }
        return parametersAsQueryString.toString();
    }


    /**
     * Reads the response from a HttpUrlConnection.
     *
     * @param conn
     * @return the response data, or null if the response code signals an error
     * @throws IOException
     */
    private static String getResultFromUrlConnection(Context context, HttpURLConnection conn)
            throws IOException {
        int responseCode = conn.getResponseCode();
        // Any code of 400 or more counts as an error.
        boolean hasError = responseCode >= 400;
        String responseString = "";
        InputStream is = conn.getInputStream();
        if (is == null) {
            is = conn.getErrorStream();
        }
        if (is != null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String inputLine;
            StringBuffer response = new StringBuffer();
            // readLine drops line breaks, so a multi-line body is joined into one line.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            responseString = response.toString();
        }

        Log.d("backendService", "url:" + conn.getURL().toString());
        Log.d("backendService", "Response string" + responseString);
        Log.d("backendService", "Response code" + responseCode);

        // An error body is still read and logged, but the caller gets null.
        if(hasError) {
            responseString = null;
        }

        return responseString;
    }

}
