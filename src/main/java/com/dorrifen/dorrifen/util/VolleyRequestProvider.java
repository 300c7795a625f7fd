/*
 * Builds Volley string requests through one static method that hands the HTTP method, URL and both
 * listeners straight to the StringRequest constructor.
 */
package com.dorrifen.dorrifen.util;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class VolleyRequestProvider {

    public static StringRequest produceStringRequest (int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        return new StringRequest(method, url, listener, errorListener);
    }

}
