/*
 * Volley request that POSTs to a URL with a caller-supplied header map and hands the raw response
 * body, unparsed, to the caller's listener as a byte array; response caching is switched off.
 */
package net.pridabex.pagomovilsms;

import java.util.HashMap;
import java.util.Map;

class BytesRequest extends com.android.volley.Request {

  private final com.android.volley.Response.Listener listener;
  private final Map headers;

  BytesRequest(String url, com.android.volley.Response.Listener listener, com.android.volley.Response.ErrorListener error, HashMap customHeaders) {

    // Method 1 is Volley's POST.
    super(1, url, error);

    setShouldCache(false);

    this.listener = listener;
    headers = customHeaders;
  }

  @Override
  protected com.android.volley.Response parseNetworkResponse(com.android.volley.NetworkResponse networkResponse) {

    // The body bytes become the result as they are; deliverResponse casts them back to byte[] for
    // the listener.
    return com.android.volley.Response.success(networkResponse.data, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(networkResponse));
  }

  protected void deliverBytes(byte[] response) {

    listener.onResponse(response);
  }

  @Override
  protected void deliverResponse(Object response) {

    deliverBytes((byte[]) response);
  }

  @Override
  public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {

    return headers;
  }
}
