/*
 * Returns a new z_2.a_2 with three 30-second durations set through d, S and V, and a spec list of
 * l_2.i, a copy of l_2.i changed by a() then b(), and l_2.k, in that order.
 */
package com.fennoria.core_fediverse;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import jc.l_2;
import jc.z_2;

public class MstOkHttpClientBuilder {
	public MstOkHttpClientBuilder() {
	}

	private static z_2.a_2 fixTls12OnAndroid41to50(z_2.a_2 builder) {
		return builder;
	}

	public static z_2.a_2 getBuilder() {
		l_2 defaultSpec = l_2.i;
		l_2 derivedSpec = new l_2.a_2(defaultSpec).a().b();
		ArrayList specs = new ArrayList();
		specs.add(defaultSpec);
		specs.add(derivedSpec);
		specs.add(l_2.k);
		return fixTls12OnAndroid41to50(new z_2.a_2().d(30L, TimeUnit.SECONDS).S(30L, TimeUnit.SECONDS).V(30L, TimeUnit.SECONDS).f(specs));
	}
}
