/*
 * Specializes the Twitter request wrapper for a fragment. The fragment's activity becomes the
 * context, and the fragment's tab account id selects the account. Errors are dropped once
 * TPRxUtil.checkAlive rejects the fragment.
 */
package com.fennoria.rx;

import com.fennoria.core.rx.TPRxUtil;
import com.fennoria.ui.fragments.MyFragmentImpl;

import io.b.l;
import io.b.m;

import java.lang.ref.WeakReference;

public class SingleWithTwitterInstanceFragment extends SingleWithTwitterInstance {

    private final WeakReference<MyFragmentImpl> mFragmentRef;

    public SingleWithTwitterInstanceFragment(MyFragmentImpl fragment) {
        super(fragment.getActivity());
        mFragmentRef = new WeakReference<>(fragment);
    }

    /**
     * The account id is read from the fragment when create is called, so a later change to
     * mTabAccountId does not affect this request.
     */
    public <T> l<T> create(final SingleHandlerWithTwitterInstance<T> handler) {
        return super.create(mFragmentRef.get().mTabAccountId, handler);
    }

    @Override
    protected <T> void handleError(m<T> emitter, Throwable e) {
        if (!TPRxUtil.checkAlive(mFragmentRef.get())) {
            return;
        }

        super.handleError(emitter, e);
    }
}
