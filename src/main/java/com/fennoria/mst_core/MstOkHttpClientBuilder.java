/*
 * Builds an OkHttpClient.Builder with 30-second connect, read and write timeouts and an ordered
 * list of connection specs. Only on devices below API 22, it also swaps in an SSL socket factory
 * that enables TLS 1.1 and 1.2 on each socket created. getBuilder is the entry point; it calls the
 * private fix method, which wraps the platform's default SSLSocketFactory in
 * SSLSocketFactoryCompat together with the default X509TrustManager. Callers receive a builder and
 * can still add settings before calling build().
 */
package com.fennoria.mst_core;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import jp.quasatro.util.MyLog;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

public class MstOkHttpClientBuilder {
    @NonNull
    public static OkHttpClient.Builder getBuilder() {
        // Copies MODERN_TLS but enables every TLS version, so older protocol versions are allowed
        // under the same cipher rules.
        ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).allEnabledTlsVersions().build();
        // Order matters: OkHttp uses the first spec compatible with the socket and may fall back
        // to later TLS specs, so the stricter MODERN_TLS comes first. CLEARTEXT permits plain http
        // URLs.
        List<ConnectionSpec> list = new ArrayList<>();
        list.add(ConnectionSpec.MODERN_TLS);
        list.add(cs);
        list.add(ConnectionSpec.CLEARTEXT);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .connectionSpecs(list);
        return fixTls12OnAndroid41to50(builder);
    }

    // Forces OkHttp to enable TLS v1.1 and v1.2 on API levels below 22.
    // Returns the modified Builder object.
    @NonNull
    private static OkHttpClient.Builder fixTls12OnAndroid41to50(@NonNull OkHttpClient.Builder clientBuilder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return clientBuilder;
        }
        try {
            // Calling init with a null KeyStore loads the system's default trusted certificates.
            // The factory must yield exactly one X509TrustManager. The IllegalStateException
            // thrown otherwise is not caught below, so it reaches getBuilder's caller.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            //noinspection ConstantConditions
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing no key managers means no client certificate is offered, and a null
            // SecureRandom selects the default source.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // OkHttp receives the wrapping factory plus the same trust manager used to build the
            // context, so its certificate checks match those of the context.
            clientBuilder.sslSocketFactory(new SSLSocketFactoryCompat(sslSocketFactory), trustManager);
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // On these checked failures, the builder is returned without the wrapper, leaving the
            // platform's default protocols in effect.
            MyLog.e("Failed enabling TLS 1.1 & 1.2. " + e.getMessage());
        }
        return clientBuilder;
    }

    public static class SSLSocketFactoryCompat extends SSLSocketFactory {
        /**
         * Delegate that creates every socket. Each override forwards to it and passes the result
         * through fixSocket.
         */
        final SSLSocketFactory innerFactory;

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return fixSocket(innerFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return fixSocket(innerFactory.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return fixSocket(innerFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return fixSocket(innerFactory.createSocket(address, port, localAddress, localPort));
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return fixSocket(innerFactory.createSocket(socket, host, port, autoClose));
        }

        public SSLSocketFactoryCompat(SSLSocketFactory factory) {
            innerFactory = factory;
        }

        /**
         * Null and non-SSL sockets pass through unchanged. For an SSLSocket, only protocol names
         * containing TLS (case-insensitive) are kept, then TLSv1.1 and TLSv1.2 are appended if
         * absent. For example, enabled [SSLv3, TLSv1] becomes [TLSv1, TLSv1.1, TLSv1.2].
         */
        private Socket fixSocket(@Nullable Socket socket) {
            if (socket != null && socket instanceof SSLSocket) {
                ArrayList<String> list = new ArrayList<>();
                for (String p : ((SSLSocket) socket).getEnabledProtocols()) {
                    if (p.toUpperCase().contains("TLS")) {
                        list.add(p);
                    }
                }
                if (!list.contains("TLSv1.1")) {
                    list.add("TLSv1.1");
                }
                if (!list.contains("TLSv1.2")) {
                    list.add("TLSv1.2");
                }
                ((SSLSocket) socket).setEnabledProtocols(list.toArray(new String[0]));
                return socket;
            }
            return socket;
        }

        /**
         * Cipher suites are passed through unaltered; in this class only protocol versions change.
         */
        @Override
        public String[] getDefaultCipherSuites() {
            return innerFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return innerFactory.getSupportedCipherSuites();
        }
    }
}
