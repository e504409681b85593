/*
 * Runtime-retained qualifier that selects the Client bound to ApacheNoRetryClientProvider at a
 * field, parameter or method.
 */
package com.ixsadex.connector.plugins.rest.inject.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Qualifier
public @interface NoRetryClient {
}
