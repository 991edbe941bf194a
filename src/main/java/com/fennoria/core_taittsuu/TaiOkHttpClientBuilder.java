/*
 * Returns a fresh OkHttpClient.Builder with 30-second connect, read and write timeouts and three
 * connection specs tried in order: MODERN_TLS, a copy allowing all enabled TLS versions, and
 * CLEARTEXT.
 */
package com.fennoria.core_taittsuu;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

public class TaiOkHttpClientBuilder {
	public TaiOkHttpClientBuilder() {
	}

	public static OkHttpClient.Builder getBuilder() {
		ConnectionSpec defaultSpec = ConnectionSpec.MODERN_TLS;
		ConnectionSpec derivedSpec = new ConnectionSpec.Builder(defaultSpec).allEnabledTlsVersions().build();
		ArrayList<ConnectionSpec> specs = new ArrayList<>();
		specs.add(defaultSpec);
		specs.add(derivedSpec);
		// CLEARTEXT lets the client reach plain http URLs.
		specs.add(ConnectionSpec.CLEARTEXT);
		return new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).connectionSpecs(specs);
	}
}
