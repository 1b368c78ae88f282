/*
 * Builds and sends POST requests through one OkHttp client that every instance shares and that is
 * created on the first construction. Each instance collects headers and form parameters in
 * insertion order. The caller then sets the URL and calls buildRequest, which encodes the
 * parameters as a JSON object or as a form body. Finally execute attaches the headers and runs the
 * call synchronously.
 */
package app.util;

import session.UserSession;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HttpClient {

  /**
   * Being volatile, together with the double check in the constructor, lets only one thread build
   * the shared client.
   */
  private static volatile OkHttpClient client = null;

  public static HttpClient create() {
    return new HttpClient();
  }

  private Request.Builder requestBuilder;

  private Map<String, String> headers;

  private Map<String, String> formParams;

  private int connectTimeoutSeconds = 15;

  private int readTimeoutSeconds = 30;

  private String url;

  /**
   * The timeout fields take effect only when the shared client is first built; later instances
   * reuse that client unchanged.
   */
  private HttpClient() {
    if (client == null) {
      synchronized (HttpClient.class) {
        if (client == null) {
          // certificate and hostname checks use the platform defaults
          client = new OkHttpClient.Builder()
              .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
              .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
              .writeTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
              .retryOnConnectionFailure(true)
              .build();
        }
      }
    }
    // Headers are kept per instance, so each instance adds the agent header itself.
    addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6; YLP " + UserSession.getInstance().getVersion() + ";) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36");

  }

  /**
   * Headers are copied at execute time, so headers added after buildRequest are still sent; an
   * exception is logged and ends the loop, skipping any remaining headers.
   */
  private void applyHeaders(Request.Builder requestBuilder) {
    if (headers != null) {
      try {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
          requestBuilder.addHeader(entry.getKey(), entry.getValue());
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

  /**
   * The URL must be set beforehand; with json true the parameters become one JSON object, and with
   * no parameters the body is an empty string.
   */
  public HttpClient buildRequest(boolean json) {

    RequestBody requestBody;

    if (json) {
      String bodyRaw = null;
      if (formParams != null) {
        JSONObject jsonRawBody = new JSONObject(formParams);
        bodyRaw = jsonRawBody.toString();
      } else {
        bodyRaw = "";
      }
      requestBody = RequestBody.create(bodyRaw, MediaType.get("application/json; charset=utf-8"));

    } else {
      FormBody.Builder formBuilder = new FormBody.Builder();
      if (formParams != null) {
        formParams.forEach((key, value) -> formBuilder.add(key, value));
      }
      requestBody = formBuilder.build();
    }

    requestBuilder = new Request.Builder()
        .post(requestBody)
        .url(url);
    return this;
  }

  /**
   * buildRequest must run first, since it creates the builder used here; the caller receives the
   * open Response and must close it.
   */
  public Response execute() throws IOException {
    applyHeaders(requestBuilder);
    return client.newCall(requestBuilder.build()).execute();
  }

  public HttpClient setUrl(String url) {
    this.url = url;
    return this;
  }

}
