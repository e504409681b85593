/*
 * Declares a separate validator type for FSFile depth checks, so injection can bind a depth-limit
 * implementation apart from other FSFile validators.
 */
package com.ixsadex.connector.plugins.localfs.validation;

import com.ixsadex.connector.plugins.localfs.fs.FSFile;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;

public interface FSDepthLimitValidator extends Validator<FSFile, FetchInputValidationResult> {
  @Override
  FetchInputValidationResult validate(FSFile input);
}
