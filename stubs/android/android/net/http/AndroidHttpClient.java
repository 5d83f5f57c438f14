/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android 15 no longer ships: an HTTP client
 * with a pool of connections that hands all its work to Apache httpclient's DefaultHttpClient.
 */
package android.net.http;

import android.content.Context;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

    private static final int MAX_CONNECTIONS = 20;

    private AndroidHttpClient() {
    }

    /**
     * The context is ignored and no timeouts are set here; the platform's newInstance uses the
     * context to cache SSL sessions and sets 60-second connection and socket timeouts.
     */
    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        PoolingClientConnectionManager manager = new PoolingClientConnectionManager(SchemeRegistryFactory.createDefault());
        manager.setMaxTotal(MAX_CONNECTIONS);
        manager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
        return manager;
    }

    /** The body is read at once, so the connection goes back to the pool whatever the caller does. */
    @Override
    public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
        CloseableHttpResponse response = super.execute(request);
        if (response.getEntity() != null) {
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
        }
        return response;
    }

    public void close() {
        getConnectionManager().shutdown();
    }
}
