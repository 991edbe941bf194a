package com.fennoria.core_taittsuu;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import jc.l_2;
import jc.z_2;

public class TaiOkHttpClientBuilder {
	public TaiOkHttpClientBuilder() {
	}

	/**
	 * Builds the same spec list and timeouts as MstOkHttpClientBuilder, but returns the builder
	 * directly with no further step.
	 */
	public static z_2.a_2 getBuilder() {
		l_2 defaultSpec = l_2.i;
		l_2 derivedSpec = new l_2.a_2(defaultSpec).a().b();
		ArrayList specs = new ArrayList();
		specs.add(defaultSpec);
		specs.add(derivedSpec);
		specs.add(l_2.k);
		return new z_2.a_2().d(30L, TimeUnit.SECONDS).S(30L, TimeUnit.SECONDS).V(30L, TimeUnit.SECONDS).f(specs);
	}
}
