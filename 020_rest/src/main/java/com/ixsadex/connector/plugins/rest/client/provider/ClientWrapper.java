/*
 * Sends GET and POST requests for the REST plugin through the injected client. When OAuth
 * properties are configured, a 401 reply is resent once. The final status then goes to
 * HttpStatusEvaluator, which throws ClientException for anything outside 2xx. A
 * ClientRuntimeException raised while sending is logged and passed to ExceptionsHandler, which
 * always throws. RestClient calls both methods after it builds the request info from
 * RequestValues.
 */
package com.ixsadex.connector.plugins.rest.client.provider;

import com.ixsadex.connector.components.httpclient.Client;
import com.ixsadex.connector.components.httpclient.apache.request.GetRequestWithValidation;
import com.ixsadex.connector.components.httpclient.apache.request.PostRequestWithValidation;
import com.ixsadex.connector.components.httpclient.apache.status.DefaultHttpStatusGroup;
import com.ixsadex.connector.components.httpclient.apache.status.HttpStatusGroup;
import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.exceptions.ClientRuntimeException;
import com.ixsadex.connector.components.httpclient.request.GetRequest;
import com.ixsadex.connector.components.httpclient.request.PostRequest;
import com.ixsadex.connector.components.httpclient.request.RequestProperties;
import com.ixsadex.connector.components.httpclient.response.Response;
import com.ixsadex.connector.plugins.rest.client.request.GetRequestInfo;
import com.ixsadex.connector.plugins.rest.client.request.PostRequestInfo;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.AuthConfigWrapper;
import com.ixsadex.connector.plugins.rest.inject.annotations.ReAuthenticatorClient;

import java.net.URI;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;

@Slf4j
public class ClientWrapper {
    public static final HttpStatusGroup SUCCESS_GROUP = DefaultHttpStatusGroup.SUCCESS_2XX;

    private final Client client;
    /**
     * Set once from the auth config and true only when OAuth properties are present; it is the
     * only switch for the single resend on 401.
     */
    private final boolean isOAuthPresent;

    @Inject
    public ClientWrapper(@ReAuthenticatorClient Client client, final AuthConfigWrapper authWrapper) {
        this.client = client;
        this.isOAuthPresent = authWrapper.oAuthProperties().isPresent();
    }

    public Response sendGetRequest(GetRequestInfo getInfo) throws ClientException {
        // uri() can throw ClientException for a malformed service URL; that happens before the try
        // block, so no request is sent and the error log below is skipped.
        URI uri = getInfo.uri();
        // Only the inner request is sent below; the 2xx check is applied afterwards by
        // HttpStatusEvaluator on the final response.
        GetRequestWithValidation request = GetRequestWithValidation.builder()
                .request(
                        GetRequest.builder(uri)
                                .headers(getInfo.httpHeaders())
                                .properties(RequestProperties.builder().build()).build()
                )
                .validStatusResponse(SUCCESS_GROUP)
                .build();
        try {
            log.info("Get Request to URL {} and endpoint {}", getInfo.serviceUrl(), getInfo.endpoint());
            Response response = client.send(request.request());
            // Retry the Get request if the status code is 401 for Oauth2 enabled connectors.
            if (response.getStatus() == HttpStatus.SC_UNAUTHORIZED && isOAuthPresent) {
                // The same request object is sent a second time; a second 401 is not resent but
                // goes on to the evaluator, which throws ClientException with status 401.
                response = client.send(request.request());
            }
            HttpStatusEvaluator.evaluate(uri, response);
            return response;
        } catch (ClientRuntimeException e) {
            log.error("Error while processing GET Request to URL {} and endpoint {}", getInfo.serviceUrl(), getInfo.endpoint(), e);
            // handleRuntimeException throws in every branch, so this throw never receives a return
            // value; it rethrows the root cause or wraps e in RestRuntimeException.
            throw ExceptionsHandler.handleRuntimeException(e);
        }
    }

    public Response sendPostRequest(PostRequestInfo info) throws ClientException {
        URI uri = info.uri();
        // The body is the entity built by PostRequestInfo, whose media type RestClient sets to
        // application/json; the retry and status handling below match sendGetRequest.
        PostRequestWithValidation request = PostRequestWithValidation.builder()
                .request(
                        PostRequest.builder(uri)
                                .postRequestBody(info.entity())
                                .properties(RequestProperties.builder().build())
                                .headers(info.httpHeaders()).build())
                .validStatusResponse(SUCCESS_GROUP)
                .build();
        try {
            log.info("POST Request to URL {} and endpoint {}", info.serviceUrl(), info.endpoint());
            Response response = client.send(request.request());
            // Retry the Post request if the status code is 401 for Oauth2 enabled connectors.
            if (response.getStatus() == HttpStatus.SC_UNAUTHORIZED && isOAuthPresent) {
                response = client.send(request.request());
            }
            HttpStatusEvaluator.evaluate(uri, response);
            return response;
        } catch (ClientRuntimeException e) {
            log.error("Error while processing POST Request to URL {} and endpoint {}", info.serviceUrl(), info.endpoint(), e);
            throw ExceptionsHandler.handleRuntimeException(e);
        }
    }
}
