package app.util;

import app.session.UserSession;

import g1.a0;
import g1.b0_2;
import g1.r_2;
import g1.w_2;
import g1.x_2;
import g1.z_2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HttpClient {

  private static volatile x_2 client = null;

  public static HttpClient create() {
    return new HttpClient();
  }

  private z_2.a_2 requestBuilder;

  private Map<String, String> headers;

  private Map<String, String> formParams;

  private int connectTimeoutSeconds = 15;

  private int readTimeoutSeconds = 30;

  private String url;

  private HttpClient() {
    // Double-checked locking on the volatile field, so all instances share one client built once;
    // later instances' timeout fields do not reconfigure it.
    if (client == null) {
      synchronized (HttpClient.class) {
        if (client == null) {
          // certificate and hostname checks use the platform defaults
          client = new x_2.a_2()
              .b(connectTimeoutSeconds, TimeUnit.SECONDS)
              .T(readTimeoutSeconds, TimeUnit.SECONDS)
              .H(readTimeoutSeconds, TimeUnit.SECONDS)
              .I(true)
              .a();
          // This header goes into the headers map of the first instance only, the one that builds
          // the shared client; later instances send no User-Agent from here.
          addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6; YLP " + UserSession.getInstance().getAgentTag() + ";) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36");
        }
      }
    }

  }

  private void applyHeaders(z_2.a_2 requestBuilder) {
    if (headers != null) {
      try {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
          requestBuilder.a(entry.getKey(), entry.getValue());
        }
      } catch (Exception e) {
        AppLog.error(e.getMessage(), e);
      }
    }
  }

  public HttpClient addHeader(String key, String value) {
    if (headers == null) {
      headers = new LinkedHashMap<>(16);
    }
    headers.put(key, value);
    return this;
  }

  public HttpClient addFormParam(String key, String value) {
    if (formParams == null) {
      formParams = new LinkedHashMap<>(16);
    }
    formParams.put(key, value);
    return this;
  }

  public HttpClient buildRequest(boolean json) {

    a0 requestBody;

    if (json) {
      String bodyRaw = null;
      if (formParams != null) {
        JSONObject jsonRawBody = new JSONObject(formParams);
        bodyRaw = jsonRawBody.toString();
      } else {
        // With no params, the JSON body is an empty string, not "{}".
        bodyRaw = "";
      }
      requestBody = a0.c(bodyRaw, w_2.f("application/json; charset=utf-8"));

    } else {
      r_2.a_2 formBuilder = new r_2.a_2();
      if (formParams != null) {
        formParams.forEach((key, value) -> formBuilder.a(key, value));
      }
      requestBody = formBuilder.b();
    }

    // setUrl must be called before buildRequest, because the URL is read here.
    requestBuilder = new z_2.a_2()
        .g(requestBody)
        .n(url);
    return this;
  }

  public b0_2 execute2() {
    // Headers are applied only at execution, so addHeader calls made after buildRequest still take
    // effect.
    applyHeaders(requestBuilder);
    return client.t(requestBuilder.b()).execute();
  }

  public HttpClient setUrl(String url) {
    this.url = url;
    return this;
  }

}
