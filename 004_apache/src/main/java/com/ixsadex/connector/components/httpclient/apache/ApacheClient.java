/*
 * Adapts the connector's request model to Apache HttpClient: each send overload turns a
 * GetRequest, PostRequest or HeadRequest into the matching Apache method object and hands it to
 * the wrapped InnerApacheClient. That client executes the request and builds the Response. Each
 * request is built in the same sequence: the URI is rebuilt with the query parameters, the request
 * headers are merged with those from the additional-headers provider, and the merged set is copied
 * onto the Apache request. Closing delegates to the inner client, which closes the underlying
 * HttpClient.
 */
package com.ixsadex.connector.components.httpclient.apache;

import com.google.common.base.Strings;
import com.ixsadex.connector.components.httpclient.Client;
import com.ixsadex.connector.components.httpclient.common.HttpHeaders;
import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.request.GetRequest;
import com.ixsadex.connector.components.httpclient.request.HeadRequest;
import com.ixsadex.connector.components.httpclient.request.PostRequest;
import com.ixsadex.connector.components.httpclient.request.PostRequestBody;
import com.ixsadex.connector.components.httpclient.response.Response;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class ApacheClient implements Client {

    private final InnerApacheClient client;

    public ApacheClient(InnerApacheClient client) {
        this.client = client;
    }

    @Override
    public Response send(GetRequest request) throws ClientException {
        // The request's properties are used twice: once when headers are built and again in
        // executeAndReturn, where they are reported to the headers provider together with the
        // response status.
        HttpGet httpGet = buildRequest(request);
        return client.executeAndReturn(httpGet, request.properties());
    }

    @Override
    public Response send(PostRequest request) throws ClientException {
        HttpPost httpPost = buildRequest(request);
        return client.executeAndReturn(httpPost, request.properties());
    }

    @Override
    public Response send(HeadRequest request) throws ClientException {
        HttpHead httpHead = buildRequest(request);
        return client.executeAndReturn(httpHead, request.properties());
    }

    @Override
    public void close() {
        client.close();
    }

    private HttpGet buildRequest(GetRequest request) throws ClientException {
        // Parameters are appended as query pairs to the request URI, but headers are built from
        // the original request URI, not from the one that carries the parameters.
        URI uri = InnerApacheClient.buildURI(request.uri(), request.parameters());
        HttpGet httpGet = new HttpGet(uri);
        HttpHeaders finalHeaders = client.buildHeaders(request.uri(), request.headers(), request.properties());
        InnerApacheClient.addRequestHeaders(finalHeaders, httpGet);

        return httpGet;
    }

    private HttpPost buildRequest(PostRequest request) throws ClientException {
        // The body's data is later set as a UTF-8 string entity, so the body's text is sent in
        // that charset regardless of the media type.
        PostRequestBody postRequestBody = request.postRequestBody();

        URI uri = InnerApacheClient.buildURI(request.uri(), request.parameters());
        HttpPost httpPost = new HttpPost(uri);
        HttpHeaders finalHeaders = client.buildHeaders(request.uri(), request.headers(), request.properties());
        InnerApacheClient.addRequestHeaders(finalHeaders, httpPost);

        // The StringEntity carries the library's default text/plain content type, which is why
        // the declared media type is added separately below.
        httpPost.setEntity(new StringEntity(postRequestBody.data(), "UTF-8"));

        // When the media type is null or empty, no explicit Content-Type is added, and the request
        // is left with the entity's default text/plain type.
        if (!Strings.isNullOrEmpty(postRequestBody.mediaType())) {
            httpPost.addHeader("Content-Type", postRequestBody.mediaType());
        }
        return httpPost;
    }

    private HttpHead buildRequest(HeadRequest request) throws ClientException {
        URI uri = InnerApacheClient.buildURI(request.uri(), request.parameters());
        HttpHead httpHead = new HttpHead(uri);
        HttpHeaders finalHeaders = client.buildHeaders(request.uri(), request.headers(), request.properties());
        InnerApacheClient.addRequestHeaders(finalHeaders, httpHead);
        return httpHead;
    }
}
