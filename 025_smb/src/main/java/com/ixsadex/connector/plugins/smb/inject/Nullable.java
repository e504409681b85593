/*
 * Marker annotation with no members, usable on any type use and kept at runtime for reflection.
 */
package com.ixsadex.connector.plugins.smb.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE_USE)
public @interface Nullable
{
}
