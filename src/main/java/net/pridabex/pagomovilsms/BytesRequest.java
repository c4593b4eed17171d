package net.pridabex.pagomovilsms;

import java.util.HashMap;
import java.util.Map;

/**
 * Request that delivers the raw response body as bytes to the listener and sends the
 * caller-supplied headers.
 */
class BytesRequest extends z0.m_2 {

  private final z0.o_2.b_2 listener;
  private final Map headers;

  BytesRequest(String url, z0.o_2.b_2 listener, z0.o_2.a_2 error, HashMap customHeaders) {

    super(1, url, error);

    U(false);

    this.listener = listener;
    headers = customHeaders;
  }

  @Override
  protected z0.o_2 N(z0.k_2 networkResponse) {

    return z0.o_2.c(networkResponse.b, A0.e_2.e(networkResponse));
  }

  protected void deliverBytes(byte[] response) {

    listener.a(response);
  }

  @Override
  protected void n(Object response) {

    deliverBytes((byte[]) response);
  }

  @Override
  protected Map x() {

    return headers;
  }
}
