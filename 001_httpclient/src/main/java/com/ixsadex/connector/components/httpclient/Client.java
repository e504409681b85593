package com.ixsadex.connector.components.httpclient;

import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.request.GetRequest;
import com.ixsadex.connector.components.httpclient.request.HeadRequest;
import com.ixsadex.connector.components.httpclient.request.PostRequest;
import com.ixsadex.connector.components.httpclient.response.Response;

/**
 * Sends GET, POST and HEAD requests. The caller owns the returned response and closes it.
 */
public interface Client extends AutoCloseable {

  Response send(GetRequest request) throws ClientException;

  Response send(PostRequest request) throws ClientException;

  Response send(HeadRequest request) throws ClientException;

  @Override
  void close();
}
