/*
 * Describes a form-based login: the endpoint URL, the lifetime of the resulting session, the
 * password and the parameter name it is sent under, and a list of further key/value parameters.
 * The title and description constants feed the @Property annotations. PASSWORD_DESC is assembled
 * from PARAMS_TITLE and PASSWORD_PARAM_NAME_TITLE, so its wording follows those titles if they
 * change.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

import java.util.List;

public interface FormAuthConfig extends Model {

  String URL_TITLE = "URL";
  String URL_DESC = "The URL of the authentication endpoint";
  String PARAMS_TITLE = "Parameters";
  String PARAMS_DESC = "Parameters sent to the authentication endpoint";
  String PASSWORD_PARAM_NAME_TITLE = "Password Parameter";
  String PASSWORD_PARAM_NAME_DESC = "Name of the parameter containing the password";
  String PASSWORD_TITLE = "Password";
  String PASSWORD_DESC = "The password to use for the authentication request. This will be copied into the \"" +
      PARAMS_TITLE + "\" using the \"" + PASSWORD_PARAM_NAME_TITLE + "\" name as the key";
  String TTL_TITLE = "TTL (ms)";
  String TTL_DESC = "The \"time to live\" in milliseconds for the session that will be created after " +
      "authentication.";

  @Property(title = URL_TITLE, description = URL_DESC, order = 1)
  @StringSchema
  String action();

  /**
   * The 300000.0 ms default equals 300 seconds, that is five minutes.
   */
  @Property(title = TTL_TITLE, description = TTL_DESC, order = 2)
  @NumberSchema(defaultValue = 300000.0)
  Integer ttl();

  @Property(title = PASSWORD_PARAM_NAME_TITLE, description = PASSWORD_PARAM_NAME_DESC, order = 3)
  @StringSchema
  String passwordParamName();

  /**
   * Only this property carries the "secret" hint; per its description, the password is not entered
   * in paramsList but copied into it under passwordParamName.
   */
  @Property(title = PASSWORD_TITLE, description = PASSWORD_DESC, order = 4, hints = { "secret" })
  @StringSchema
  String password();

  @Property(title = PARAMS_TITLE, description = PARAMS_DESC, order = 5)
  @ArraySchema
  List<FormAuthConfig.Params> paramsList();

  /**
   * One key/value entry of paramsList; orders 11 and 12 place key before value within each entry.
   */
  interface Params extends Model {

    @Property(title = "Parameters Key", order = 11)
    @StringSchema
    String key();

    @Property(title = "Parameters value", order = 12)
    @StringSchema
    String value();
  }
}
