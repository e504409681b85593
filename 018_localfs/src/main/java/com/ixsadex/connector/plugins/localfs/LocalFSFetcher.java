/*
 * Binds the generic file-system fetcher to the local file system: injection supplies the local
 * configuration, the LocalFS handle and the FSFile validator, and FileSystemFetcher supplies all
 * of the fetching behaviour.
 */
package com.ixsadex.connector.plugins.localfs;

import com.ixsadex.connector.plugins.localfs.fs.FSFile;
import com.ixsadex.connector.plugins.localfs.fs.FileSystemFetcher;
import com.ixsadex.connector.plugins.localfs.fs.LocalFS;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;

import javax.inject.Inject;

/**
 * Fetcher for Local File System.
 */
public class LocalFSFetcher extends FileSystemFetcher {

  @Inject
  public LocalFSFetcher(LocalFSConfig config, LocalFS fs, Validator<FSFile, FetchInputValidationResult> validator) {
    super(config, fs, validator);
  }

}
