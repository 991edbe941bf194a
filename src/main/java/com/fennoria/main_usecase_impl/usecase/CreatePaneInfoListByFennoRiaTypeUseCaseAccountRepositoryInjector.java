/*
 * Supplies the AccountRepository for the use case's delegate: invoke picks a source object from
 * the stored component, then calls its f with AccountRepository's class reference, the qualifier
 * and the parameters.
 */
package com.fennoria.main_usecase_impl.usecase;

import com.fennoria.auth_api.AccountRepository;

import nb.l_2;
import nb.u_2;

public final class CreatePaneInfoListByFennoRiaTypeUseCaseAccountRepositoryInjector extends l_2 implements mb.a_2 {
    public final mb.a_2 $parameters;
    public final hd.a_2 $qualifier;
    public final zc.a_2 $this_inject;

    public CreatePaneInfoListByFennoRiaTypeUseCaseAccountRepositoryInjector(zc.a_2 thisInject, hd.a_2 qualifier, mb.a_2 parameters) {
        super(0);
        this.$this_inject = thisInject;
        this.$qualifier = qualifier;
        this.$parameters = parameters;
    }

    @Override
    public final Object invoke() {
        zc.a_2 component = this.$this_inject;
        // A zc.b_2 component supplies its own a(); any other component goes through
        // getKoin().d().c().
        return (component instanceof zc.b_2 ? ((zc.b_2) component).a() : component.getKoin().d().c()).f(u_2.b(AccountRepository.class), this.$qualifier, this.$parameters);
    }
}
