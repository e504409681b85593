package com.ixsadex.connector.plugins.web.fetcher.http.login;

import com.ixsadex.connector.plugins.web.util.HttpClientUtil;
import com.ixsadex.connector.plugins.web.util.Utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SAML / smart form login without a browser: for each smart-form credential, opens its login page,
 * then for each of its parameter maps in turn finds the form on the current page that has all of
 * those inputs, fills them in (keeping the form's other inputs, such as hidden tokens) and submits
 * it; the answer is the next page. Cookies land in the client's cookie store. Logs in again as a
 * credential nears the end of its TTL, as FormLogins does.
 */
public class SmartFormLogins {

  private static final Logger LOG = LoggerFactory.getLogger(SmartFormLogins.class);

  /** Param keys starting with this are instructions for the browser login, not form inputs. */
  private static final String INSTRUCTION_PREFIX = "::";

  private final boolean diagnosticMode;

  private final boolean clearCookiesOnLogin;

  private volatile boolean firstLoginDone;

  /** Each smart-form credential to the epoch millis of its last login (0: never). */
  private final ConcurrentMap<HttpCredential, AtomicLong> credentials = new ConcurrentHashMap<>();

  /**
   * @param clearCookiesOnLogin when true, the cookie store is emptied before each fresh login, so an
   *                            expired session's cookies don't reach the login pages (it is shared
   *                            with the other logins, so they lose theirs too)
   */
  public SmartFormLogins(HttpCredential[] credentials, boolean diagnosticMode, boolean clearCookiesOnLogin) {
    for (HttpCredential credential : credentials) {
      if (credential.getType().equals(HttpCredential.SAML_TYPE)) {
        this.credentials.put(credential, new AtomicLong(0L));
      }
    }
    this.diagnosticMode = diagnosticMode;
    this.clearCookiesOnLogin = clearCookiesOnLogin;
  }

  public void login(HttpClient client, WebCookieStore cookieStore) throws IOException, URISyntaxException {
    for (Map.Entry<HttpCredential, AtomicLong> entry : credentials.entrySet()) {
      HttpCredential credential = entry.getKey();
      // A TTL of -1 means log in once.
      double ttl = credential.getTTL();
      if (ttl == -1.0D && firstLoginDone) {
        continue;
      }
      AtomicLong timeOfLastLogin = entry.getValue();
      if (ttl - (System.currentTimeMillis() - timeOfLastLogin.get()) < 0.1D * ttl) {
        synchronized (this) {
          if (ttl - (System.currentTimeMillis() - timeOfLastLogin.get()) < 0.1D * ttl) {
            if (clearCookiesOnLogin) {
              cookieStore.clear();
            }
            doLogin(client, credential, cookieStore, timeOfLastLogin);
          }
        }
      }
    }
    firstLoginDone = true;
  }

  private void doLogin(HttpClient client, HttpCredential credential, WebCookieStore cookieStore, AtomicLong timeOfLogin)
      throws IOException, URISyntaxException {
    Page page = request(client, new HttpGet(credential.getLoginLink()));
    long loginTime = Instant.now().toEpochMilli();
    timeOfLogin.set(loginTime);
    cookieStore.setLatestLogin(loginTime);
    for (Map<String, String> params : credential.getMultiFormParams()) {
      String[] inputs = params.keySet().stream().filter(k -> !k.startsWith(INSTRUCTION_PREFIX)).toArray(String[]::new);
      List<Form> forms = Form.parse(page.html);
      Optional<Form> match = forms.stream().filter(f -> f.hasInputs(inputs)).findFirst();
      if (match.isEmpty()) {
        LOG.warn("No form with the inputs {} on {}; smart form login to {} stops there", List.of(inputs), page.uri,
            credential.getLoginLink());
        return;
      }
      Form form = match.get();
      for (String input : inputs) {
        form.setField(input, params.get(input));
      }
      URI action = form.getAction().isBlank() ? page.uri : page.uri.resolve(form.getActionURI());
      form.setActionURI(action);
      HttpRequestBase submit;
      if (form.getMethod().equals(Form.HttpMethod.GET.name())) {
        URIBuilder uri = new URIBuilder(action);
        form.forEach(f -> uri.addParameter(f.getKey(), f.getValue()));
        submit = new HttpGet(uri.build());
      } else {
        HttpPost post = new HttpPost(action);
        post.setEntity(form.toFormEntity());
        submit = post;
      }
      page = request(client, submit);
      LOG.info("Executed smart form login step: [ action={} status={} ]", action, page.status);
      if (page.status >= 400) {
        LOG.warn("Non-OK HTTP-status from smart form login: {}; raw form response: {}{}", page.status, Utils.NEWLINE,
            page.html);
        return;
      } else if (diagnosticMode) {
        LOG.info("Raw form response: {}{}", Utils.NEWLINE, page.html);
      }
    }
  }

  /** Runs the request and reads the page it ends on (after redirects). */
  private static Page request(HttpClient client, HttpRequestBase req) throws IOException, URISyntaxException {
    try {
      HttpContext context = new BasicHttpContext();
      HttpResponse resp = client.execute(req, context);
      Map<String, Object> metadata = HttpClientUtil.parseResponseMetadata(req, resp, context);
      String charSet = (String) metadata.getOrDefault(HttpClientUtil.CHAR_SET, StandardCharsets.UTF_8.name());
      String html = resp.getEntity() == null ? "" : new String(EntityUtils.toByteArray(resp.getEntity()), charSet);
      String uri = (String) metadata.getOrDefault(HttpClientUtil.FETCHED_ID, req.getURI().toString());
      return new Page(new URI(uri), resp.getStatusLine().getStatusCode(), html);
    } finally {
      req.releaseConnection();
    }
  }

  private static final class Page {
    private final URI uri;
    private final int status;
    private final String html;

    private Page(URI uri, int status, String html) {
      this.uri = uri;
      this.status = status;
      this.html = html;
    }
  }
}
