/*
 * Performs HTML form logins by posting each form credential's parameters, and renews each login
 * before its time to live runs out. The constructor keeps only form-type credentials, each paired
 * with the epoch millis of its last login, starting at zero. login is called with the crawl's
 * HttpClient and runs doFormLogin for every credential that is due. Each completed request also
 * stamps the shared WebCookieStore with the login time.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.login;

import com.ixsadex.connector.plugins.web.util.HttpClientUtil;
import com.ixsadex.connector.plugins.web.util.Utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormLogins {

  private static final Logger LOG = LoggerFactory.getLogger(FormLogins.class);

  private final boolean diagnosticMode;

  private volatile boolean firstFormLoginDone;

  /**
   * Filled once in the constructor; afterwards only the AtomicLong values change.
   */
  private ConcurrentMap<HttpCredential, AtomicLong> formLoginCredentials = new ConcurrentHashMap<>();

  private WebCookieStore cookieStore;

  public FormLogins(HttpCredential[] credentials, WebCookieStore cookieStore, boolean diagnosticMode) {

    for (HttpCredential credential : credentials) {
      if (credential.getType().equals(HttpCredential.FORM_TYPE)) {
        formLoginCredentials.put(credential, new AtomicLong(0L));
      }
    }

    this.diagnosticMode = diagnosticMode;
    this.cookieStore = cookieStore;
  }

  public void login(HttpClient client) throws URISyntaxException {
    for (Map.Entry<HttpCredential, AtomicLong> flcme : formLoginCredentials.entrySet()) {
      HttpCredential credential = flcme.getKey();
      double ttl = credential.getTTL();
      // A ttl of -1 means log in once: the credential is skipped after the first finished pass. On
      // that first pass the check below still fires, because -1 minus a positive elapsed time is
      // below -0.1.
      if ((ttl == -1.0D) && (firstFormLoginDone)) {
        continue;
      }

      AtomicLong timeOfLastLogin = flcme.getValue();
      long timeElapsed = System.currentTimeMillis() - timeOfLastLogin.get();

      // Renews once less than a tenth of the ttl remains. Example: ttl 300000 gives a margin of
      // 30000, so a login older than 270000 ms is redone. The starting time of zero makes elapsed
      // equal the current epoch millis, so the first call always logs in.
      if (ttl - timeElapsed < 0.1D * ttl) {
        synchronized (this) {
          // Rechecked under the lock so threads that waited behind a login see its new timestamp
          // and skip a second one.
          timeElapsed = System.currentTimeMillis() - timeOfLastLogin.get();
          if (ttl - timeElapsed < 0.1D * ttl) {
            doFormLogin(client, credential, timeOfLastLogin, 0);
          }

        }

      }

    }

    firstFormLoginDone = true;
  }

  private void doFormLogin(HttpClient client, HttpCredential credential, AtomicLong timeOfLogin, int nthRetry)
      throws URISyntaxException {
    Map<String, String> params = credential.getFormParams();

    HttpPost httpPost = new HttpPost(credential.getAction());
    List<NameValuePair> urlParams = new ArrayList<>();

    for (Map.Entry<String, String> param : params.entrySet()) {
      urlParams.add(new BasicNameValuePair(param.getKey(), param.getValue()));
    }

    try {
      httpPost.setEntity(new UrlEncodedFormEntity(urlParams));

      HttpContext context = new BasicHttpContext();
      HttpResponse resp = client.execute(httpPost, context);
      // The time is stamped as soon as any response arrives, whatever its status, so a rejected
      // login waits for the next renewal window.
      long latestLoginTTL = Instant.now().toEpochMilli();
      timeOfLogin.set(latestLoginTTL);
      cookieStore.setLatestLogin(latestLoginTTL);
      Map<String, Object> respMetadata = HttpClientUtil.parseResponseMetadata(httpPost, resp, context);
      String charSet = respMetadata.containsKey("charSet") ? ((String)respMetadata.get("charSet")) : "UTF-8";
      int status = resp.getStatusLine().getStatusCode();
      LOG.info("Executed form login: [ action={} status={} ]", credential.getAction(), status);
      if (status >= 400) {
        LOG.warn("Non-OK HTTP-status from form login: {}; raw form response: {}{}", status, Utils.NEWLINE,
            new String(EntityUtils.toByteArray(resp.getEntity()), charSet));
      }
      else if (this.diagnosticMode) {
        LOG.info("Raw form response: {}{}", Utils.NEWLINE, new String(EntityUtils.toByteArray(resp.getEntity()), charSet));
        Header[] cookies = resp.getHeaders("Set-Cookie");
        if (null != cookies) {
          for (Header cookie : cookies)
            LOG.info("Cookie: {}", cookie.getValue());
        }
      }
    }
    catch (IOException e) {
      // nthRetry runs 0, 1, 2, so there are three attempts in all. After the third failure the
      // time is still stamped, which holds off further tries until renewal is due again.
      if (nthRetry == 2) {
        LOG.warn("Attempted form login to {} 3 times and failed, giving up", credential.getAction(), e);
        timeOfLogin.set(System.currentTimeMillis());
        return;
      }

      LOG.warn("Failed to execute form login to {}, trying again...", credential.getAction(), e);
      // Frees the connection before the recursive retry; the finally block releases it again as
      // each level returns.
      httpPost.releaseConnection();
      nthRetry++;
      doFormLogin(client, credential, timeOfLogin, nthRetry);
    }
    finally {
      httpPost.releaseConnection();
    }
  }
}
