/*
 * Runs one API request synchronously through the RequestQueue and returns its response; when the
 * response carries an error, that APIException is thrown. If execution fails with what
 * SafeRequestExecutor reports as a Gson reflection error, the request is rebuilt and run once
 * through a new SafeRequestExecutor under the same error check. Other runtime exceptions propagate
 * unchanged, and checked ones are wrapped in RuntimeException.
 */
package com.ixsadex.connector.plugins.kaltura.retrievers;

import com.google.inject.Inject;
import com.kaltura.client.RequestQueue;
import com.kaltura.client.types.APIException;
import com.kaltura.client.utils.request.BaseRequestBuilder;
import com.kaltura.client.utils.response.base.Response;
import com.ixsadex.connector.plugins.kaltura.ClientWrapper;
import com.ixsadex.connector.plugins.kaltura.utils.SafeRequestExecutor;

public class ItemRetriever {

    RequestQueue executor;
    ClientWrapper client;

    @Inject
    public ItemRetriever(
            RequestQueue executor,
            ClientWrapper client
    ) {
        this.executor = executor;
        this.client = client;
    }

    public <T, B> Response<T> get(BaseRequestBuilder<T, B> builder) throws APIException {
        try {
            Response<T> resp = executor.execute(builder.build(client.get()));
            
            if(resp != null && resp.error != null) {
                throw resp.error;
            }

            return resp;
        } catch (APIException e) {
            // Rethrown untouched, so API errors are never retried or wrapped by the handler below.
            throw e;
        } catch(Exception e) {
            if(SafeRequestExecutor.isGsonReflectionError(e)) {
                SafeRequestExecutor safeExecutor = new SafeRequestExecutor();
                Response<T> resp = (Response<T>) safeExecutor.execute(builder.build(client.get()));
                
                if(resp != null && resp.error != null) {
                    throw resp.error;
                }
                
                return resp;
            }
            
            if(e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            
            throw new RuntimeException("Failed to execute request", e);
        }
    }


}
