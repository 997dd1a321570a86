package com.elverel.sos;

import com.tableau.core.config.PropertiesAppConfig;

import java.net.URI;
import java.util.Properties;

import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * The S3 server for the S3 provider tests: s3proxy over the jclouds transient (in-memory) store,
 * on 127.0.0.1 with a free port, with one bucket and the SDK pointed at it.
 */
final class S3TestServer implements AutoCloseable {
    static final String BUCKET = "sos-test";
    private static final String IDENTITY = "sos-test-identity";
    private static final String CREDENTIAL = "sos-test-credential";

    private final BlobStoreContext m_context;
    private final S3Proxy m_proxy;

    S3TestServer() throws Exception {
        // The SDK reads its credentials from these system properties, and must not ask the
        // instance-metadata service for them.
        System.setProperty("aws.accessKeyId", IDENTITY);
        System.setProperty("aws.secretKey", CREDENTIAL);
        System.setProperty("com.amazonaws.sdk.disableEc2Metadata", "true");
        m_context = ContextBuilder.newBuilder("transient")
                .credentials(IDENTITY, CREDENTIAL)
                .build(BlobStoreContext.class);
        m_context.getBlobStore().createContainerInLocation(null, BUCKET);
        m_proxy = S3Proxy.builder()
                .blobStore(m_context.getBlobStore())
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, IDENTITY, CREDENTIAL)
                .endpoint(URI.create("http://127.0.0.1:0"))
                .build();
        m_proxy.start();
        while (!AbstractLifeCycle.STARTED.equals(m_proxy.getState())) {
            Thread.sleep(10);
        }
    }

    /** Settings for an S3 provider on this server; folder is the root within the bucket. */
    PropertiesAppConfig config(String folder, int pageSize) {
        final Properties properties = new Properties();
        properties.setProperty("sos.provider.s3.endpoint", "http://127.0.0.1:" + m_proxy.getPort());
        properties.setProperty("sos.provider.s3.bucket", BUCKET);
        properties.setProperty("sos.provider.s3.folder", folder);
        properties.setProperty("sos.provider.s3.maxConnections", "4");
        properties.setProperty("sos.provider.s3.maxThreads", "2");
        properties.setProperty("sos.provider.s3.pageSize", Integer.toString(pageSize));
        properties.setProperty("sos.provider.s3.minimumPartSize", Long.toString(PART_SIZE));
        properties.setProperty("sos.provider.s3.partThreshold", Long.toString(PART_SIZE));
        return new PropertiesAppConfig(properties);
    }

    /** The smallest part S3 takes; files above it go up in parts. */
    static final long PART_SIZE = 5L * 1024 * 1024;

    @Override
    public void close() throws Exception {
        m_proxy.stop();
        m_context.close();
    }
}
