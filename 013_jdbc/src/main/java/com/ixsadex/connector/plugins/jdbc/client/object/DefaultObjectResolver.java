package com.ixsadex.connector.plugins.jdbc.client.object;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converts {@link BigDecimal} values to a Long or a Double and
 * {@link BigInteger} values to a Long; any other value is returned unchanged.
 */
public class DefaultObjectResolver implements ObjectResolver {

  @Override
  public Object resolve(final Object response) {
    if (response instanceof BigDecimal) {
      final BigDecimal bigDecimal = (BigDecimal) response;

      final boolean isZero = bigDecimal.signum() == 0;
      final boolean hasDecimals = bigDecimal.scale() > 0;
      final boolean hasDecimalsWithNonZeros = bigDecimal.stripTrailingZeros().scale() > 0;

      if (isZero || !hasDecimals || !hasDecimalsWithNonZeros) {
        return bigDecimal.longValue();
      } else {
        return bigDecimal.doubleValue();
      }

    } else if (response instanceof BigInteger) {

      return ((BigInteger) response).longValue();

    } else {

      return response;
    }
  }
}
