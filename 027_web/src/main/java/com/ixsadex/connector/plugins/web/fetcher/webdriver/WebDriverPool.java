package com.ixsadex.connector.plugins.web.fetcher.webdriver;

public interface WebDriverPool {

  /**
   * Borrows a web driver from the pool.
   *
   * @return An instance of {@link PoolableWebDriver} that holds the borrowed web driver.
   */
  PoolableWebDriver borrowDriver();

  /**
   * Returns a web driver back to the pool.
   *
   * @param driver The web driver to be returned.
   */
  void returnDriver(PoolableWebDriver driver);

  /** Shutdown the pool (quit all web drivers). */
  void shutdown();

  /** Destroy a web driver instance, ensuring it is properly closed. */
  void destroyDriver(PoolableWebDriver driver);
}
