/*
 * Wraps one remote browser session for the pool, recording whether it has been quit and holding a
 * login timestamp that starts at -1.
 */
package com.ixsadex.connector.plugins.web.fetcher.webdriver;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.openqa.selenium.remote.RemoteWebDriver;

@Slf4j
public class PoolableWebDriver {
  private RemoteWebDriver webDriver;
  private long latestLogin = -1;

  @Getter private boolean isRemoved;

  public RemoteWebDriver getWebDriver() {
    return webDriver;
  }

  public long getLatestLogin() {
    return latestLogin;
  }

  public PoolableWebDriver(RemoteWebDriver webDriver) {
    this.webDriver = webDriver;
  }

  public void setLatestLogin(long latestLogin) {
    this.latestLogin = latestLogin;
  }

  public void quit() {
    webDriver.quit();
    // The flag is set only after webDriver.quit() returns, so a quit that throws leaves isRemoved
    // false.
    this.isRemoved = true;
  }
}
