/*
 * Implements NetTransport on an OkHttpClient whose redirects are disabled and whose event listener
 * factory creates one MainEventListener per call. send turns a NetCommand into a gzip-capable POST
 * request and stores a NetTag as the request tag. It then starts the call asynchronously with that
 * listener as its callback. The listener reports everything that follows.
 */
package client.net2.okhttp;

import client.net2.DataConverter;
import client.net2.NetCommand;
import client.net2.NetTransport;
import client.net2.listener.NetListener;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.jetbrains.annotations.NotNull;

public class OkHttpNetTransport implements NetTransport {
    @NotNull
    private final OkHttpClient httpClient;

    public OkHttpNetTransport() {
        // A ping interval of 0 means OkHttp sends no HTTP/2 pings.
        this(0L, false);
    }

    public OkHttpNetTransport(final long h2PingInterval) {
        this(h2PingInterval, false);
    }

    /**
     * When the flag is set, TLS uses a socket factory built from the platform's default X509 trust
     * manager; a GeneralSecurityException is rethrown unchecked.
     */
    public OkHttpNetTransport(final long h2PingInterval, final boolean trustAll) {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .pingInterval(h2PingInterval, TimeUnit.MILLISECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .eventListenerFactory(new MainEventListener.Factory());

        if (trustAll) {
            try {
                final X509TrustManager trustManager = defaultTrustManager();
                builder.sslSocketFactory(createSSLSocketFactory(trustManager), trustManager);
            } catch (final GeneralSecurityException ex) {
                throw new RuntimeException(ex);
            }
        }

        this.httpClient = builder.build();
    }

    /**
     * Changes the caller's builder in place: redirects are switched off and its event listener
     * factory is replaced, because every call must reach MainEventListener.
     */
    public OkHttpNetTransport(@NotNull final OkHttpClient.Builder builder) {
        this.httpClient = builder.followRedirects(false)
                .followSslRedirects(false)
                .eventListenerFactory(new MainEventListener.Factory())
                .build();
    }

    @Override
    public <Req, Res> void send(@NotNull final NetCommand<Req, Res> command, @NotNull final DataConverter converter, @NotNull final NetListener<Req, Res> listener) {
        final NetTag<Req, Res> tag = new NetTag<>(command, converter, listener);

        final Request.Builder requestBuilder = new Request.Builder()
                .url(command.getUri().toString())
                .post(new NetRequestBody(tag))
                .header("Accept-Encoding", "gzip")
                .header("X-Command", command.getCommand())
                .tag(tag);

        if (command.getAuthorization() != null) {
            requestBuilder.header("Authorization", command.getAuthorization());
        }

        if (command.isZip()) {
            requestBuilder.header("Content-Encoding", "gzip");
        }

        // newCall already runs MainEventListener.Factory, which registers the callback in the tag,
        // so getCallback below returns it.
        final Call call = this.httpClient.newCall(requestBuilder.build());
        // Limits the whole call, from connecting to reading the body; under Okio's timeout rules a
        // value of 0 means no limit.
        call.timeout().timeout(command.getTimeout(), TimeUnit.MILLISECONDS);
        call.enqueue(tag.getCallback());
    }

    @NotNull
    private static SSLSocketFactory createSSLSocketFactory(@NotNull final X509TrustManager trustManager) throws NoSuchAlgorithmException, KeyManagementException {
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is offered; a null SecureRandom selects the
        // default source.
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        return sslContext.getSocketFactory();
    }

    @NotNull
    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        factory.init((KeyStore) null);
        for (final TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        // Reached only when none of the factory's trust managers is an X509TrustManager.
        throw new NoSuchAlgorithmException("No X509TrustManager available");
    }

}
