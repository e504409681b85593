package com.ixsadex.connector.plugins.web.fetcher;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.script.ArgsAndReturnType;
import com.ixsadex.connector.plugins.web.fetcher.script.DefaultScriptRunnerProvider;
import com.ixsadex.connector.plugins.web.fetcher.script.ScriptRunner;
import com.ixsadex.connector.plugins.web.fetcher.script.ScriptRunnerException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites each discovered link through the rewriteLink(link) function of the configured
 * rewriteLinkScript before it is emitted as a candidate. Without a script, links stay as they are.
 */
public class LinkRewriter {

  private static final Logger LOG = LoggerFactory.getLogger(LinkRewriter.class);

  public static final String REWRITE_LINK_FUNCTION = "rewriteLink";

  /** null when no script is configured. */
  private final ScriptRunner runner;

  @Inject
  public LinkRewriter(WebConfig config) {
    String script = config.properties().rewriteLinkScript();
    if (StringUtils.isBlank(script)) {
      this.runner = null;
      return;
    }
    try {
      this.runner = new DefaultScriptRunnerProvider().get();
      this.runner.init(script);
      if (!this.runner.hasFunction(REWRITE_LINK_FUNCTION, new RewriteLinkArgsAndReturnType("http://localhost/"))) {
        throw new WebConnectorException("Missing 'rewriteLink()' in the rewrite-link script or Javascript " +
            "execution is not allowed.");
      }
    } catch (ScriptRunnerException e) {
      throw new WebConnectorException("Failed to initialize the rewrite-link script-runner", e);
    }
  }

  /**
   * The link the script returns; the link itself when there is no script, the script returns
   * nothing, or it fails (one bad link must not stop the links of a whole page).
   */
  public String rewriteLink(String link) {
    if (runner == null) {
      return link;
    }
    try {
      String rewritten = runner.runFunction(REWRITE_LINK_FUNCTION, new RewriteLinkArgsAndReturnType(link));
      return StringUtils.isBlank(rewritten) ? link : rewritten;
    } catch (ScriptRunnerException | RuntimeException e) {
      LOG.warn("Could not rewrite link {}, keeping it as it is", link, e);
      return link;
    }
  }

  private static final class RewriteLinkArgsAndReturnType extends ArgsAndReturnType<String> {

    private final Object[] args;

    private RewriteLinkArgsAndReturnType(String link) {
      this.args = new Object[] {link};
    }

    @Override
    public Class<String> getReturnType() {
      return String.class;
    }

    @Override
    public Object[] getArgs() {
      return args;
    }

    @Override
    public void validateArgs() { }
  }
}
