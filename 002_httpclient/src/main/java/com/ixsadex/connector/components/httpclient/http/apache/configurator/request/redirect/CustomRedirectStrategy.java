/*
 * Follows redirects the way LaxRedirectStrategy does, but repairs Location values that
 * java.net.URI cannot parse before handing them on.
 */
package com.ixsadex.connector.components.httpclient.http.apache.configurator.request.redirect;

import com.ixsadex.connector.components.httpclient.URIEncoder;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.ProtocolException;
import org.apache.http.impl.client.LaxRedirectStrategy;

public class CustomRedirectStrategy extends LaxRedirectStrategy {

    @Override
    protected URI createLocationURI(final String location) throws ProtocolException {
        String newLocation = location;

        try {
            // The parse only tests validity. A valid location is passed on untouched, so correct
            // URLs never go through the encoder.
            new URI(newLocation);
        } catch (final URISyntaxException ex) {
            // Decoding first means the encode step works on plain characters rather than on a mix
            // of escaped and raw ones.
            newLocation = URIEncoder.percentDecodeURL(newLocation);
            newLocation = URIEncoder.percentEncodeURL(newLocation);
        }

        return super.createLocationURI(newLocation);
    }
}
