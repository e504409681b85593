/*
 * Turns a DataToEmit into a graph access control record keyed by its id, merging its fields and
 * adding its inbound and outbound links, then emits it.
 */
package com.ixsadex.connector.plugins.ldapacls.fetcher;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;

public class LdapAclEmitter {

    public void emitAcl(DataToEmit data, ContentFetcher.FetchContext context) {
        context.newGraphAccessControl(data.getId())
                .fields(m -> m.merge(data.getFields()))
                .addAllInbound(data.getInbound())
                .addAllOutbound(data.getOutbound())
                .emit();
    }

}
