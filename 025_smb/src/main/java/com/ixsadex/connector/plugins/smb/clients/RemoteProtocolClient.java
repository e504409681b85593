/*
 * Looks up a share's allow and deny ACLs for a server and share by asking the server's SRVSVC RPC
 * service for the share's level-502 info. The request runs over the SMB session taken from the
 * injected disk-share pool. The raw security descriptor bytes are parsed, split into allow and
 * deny lists, and cached per server and share. Callers use shareAcl. close clears the cache, so
 * the next lookup after it repeats the RPC.
 */
package com.ixsadex.connector.plugins.smb.clients;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.hierynomus.msdtyp.SecurityDescriptor;
import com.hierynomus.protocol.commons.buffer.Buffer;
import com.hierynomus.smb.SMBBuffer;
import com.hierynomus.smbj.session.Session;
import com.ixsadex.connector.plugins.smb.exception.SmbException;
import com.ixsadex.connector.plugins.smb.metadata.ShareAclsMetadata;
import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo502;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteProtocolClient implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(RemoteProtocolClient.class);

    private final DiskShareConnectionPool diskShareConnectionPool;
    /**
     * The builder sets no size limit or expiry, so each loaded entry stays until close calls
     * invalidateAll. Keys are the server-and-share URIs built in shareAcl.
     */
    private final LoadingCache<URIMetadata, ShareAclsMetadata> sharePermissions = CacheBuilder.newBuilder().build(
        new CacheLoader<URIMetadata, ShareAclsMetadata>() {
            @Override
            public ShareAclsMetadata load(URIMetadata metadata) throws Exception {
                logger.info("Getting share folder permissions of '{}'", metadata);
                // The loader reuses the pooled connection for this share only to borrow its
                // session. The SRVSVC named pipe is opened on that session rather than on a new
                // connection.
                final DiskShareConnectionPool.DiskShareWrapper shareWrapper = diskShareConnectionPool.getDiskShare(metadata);
                var serverService = createServerService(shareWrapper.session());
                // Level 502 share info is requested because it carries the share's security
                // descriptor as raw bytes.
                NetShareInfo502 shareInfo502 = serverService.getShare502(metadata.share());
                SecurityDescriptor securityDescriptor = createDescriptor(shareInfo502);
                // EntryMetadata is built here only to derive the allow and deny ACL lists from the
                // parsed descriptor.
                final EntryMetadata share = EntryMetadata.builder()
                    .withSecurityDescriptor(securityDescriptor)
                    .build();

                return ShareAclsMetadata.builder()
                    .allowShareAcl(share.getAllowAcls())
                    .denyShareAcl(share.getDenyAcls())
                    .build();
            }
        }
    );

    @Inject
    public RemoteProtocolClient(DiskShareConnectionPool diskShareConnectionPool) {
        this.diskShareConnectionPool = diskShareConnectionPool;
    }

    public ShareAclsMetadata shareAcl(URIMetadata input) throws SmbException {
        try {
            // Share permissions are cached per server and share, independent of the path
            final URIMetadata shareUri = URIMetadata.builder()
                .server(input.server())
                .share(input.share())
                .build();
            // On a miss the cache calls load. Checked failures from the loader, such as
            // SmbException, arrive wrapped in ExecutionException.
            return sharePermissions.get(shareUri);
        } catch (ExecutionException e) {
            // The message names the caller's full input, path included, even though the failing
            // lookup used only server and share.
            String error = String.format("Error getting the share permissions %s", input);
            throw new SmbException(error, e);
        }
    }

    /**
     * Converts the transport's IOException so that callers see only SmbException.
     */
    private static ServerService createServerService(Session session) throws SmbException {
        try {
            final RPCTransport transport = SMBTransportFactories.SRVSVC.getTransport(session);
            return new ServerService(transport);
        } catch (IOException e) {
            throw new SmbException(e.getMessage(), e);
        }
    }

    private static SecurityDescriptor createDescriptor(NetShareInfo502 shareInfo502) throws SmbException {
        try {
            final SMBBuffer smbBuffer = new SMBBuffer(shareInfo502.getSecurityDescriptor());
            // BufferException is thrown when the descriptor bytes are too short or malformed for
            // the descriptor layout.
            return SecurityDescriptor.read(smbBuffer);
        } catch (Buffer.BufferException e) {
            throw new SmbException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        sharePermissions.invalidateAll();
    }
}
