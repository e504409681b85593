package com.ixsadex.connector.plugins.web.fetcher.webdriver;

import com.ixsadex.connector.plugins.web.config.WebConfig;

/**
 * Manages and stores {@link PoolableWebDriver} instances per datasource.
 */
public interface WebDriverPool {

    /**
     * Retrieves a WebDriver instance from the pool. Borrowers must return or destroy the driver.
     *
     * @param dataSourceId which datasource pool to borrow from
     * @param webConfig config
     */
    PoolableWebDriver borrowDriver(final String dataSourceId, final WebConfig webConfig);

    /**
     * Returns a {@link PoolableWebDriver} to the pool.
     *
     * @param dataSourceId which datasource pool the poolableWebDriver is part of
     * @param poolableWebDriver the driver being returned
     */
    void returnDriver(final String dataSourceId, final PoolableWebDriver poolableWebDriver);

    /**
     * Destroys and removes a {@link PoolableWebDriver} from the pool.
     *
     * @param dataSourceId which datasource pool the poolableWebDriver is part of
     * @param poolableWebDriver the driver being destroyed
     */
    void destroyDriver(String dataSourceId, PoolableWebDriver poolableWebDriver);

    /**
     * Removes the pool of the given datasource.
     *
     * @param dataSourceId webdriver pool ID
     */
    void deregisterDatasource(String dataSourceId);
}
