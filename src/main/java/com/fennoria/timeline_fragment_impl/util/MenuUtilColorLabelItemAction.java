/*
 * Holds a FennoRiaInterface and a user, and when invoked asks the main use-case provider to show
 * the colour-label setting dialog for that user.
 */
package com.fennoria.timeline_fragment_impl.util;

import com.fennoria.core.FennoRiaInterface;

import k.o_2;
import k.v.c.a;
import k.v.d.k_2;

import twitter4j.User;

/**
 * Menu action that keeps the FennoRiaInterface and user given when the menu was built.
 */
public final class MenuUtilColorLabelItemAction extends k_2 implements a {
    public final FennoRiaInterface $tp;
    public final User $user;

    public MenuUtilColorLabelItemAction(FennoRiaInterface fennoRiaInterface, User user) {
        super(0);
        this.$tp = fennoRiaInterface;
        this.$user = user;
    }

    @Override // k.v.c.a
    public Object invoke() {
        invoke_2();
        // The work happens in invoke_2; invoke itself only returns o_2.a.
        return o_2.a;
    }

    public final void invoke_2() {
        FennoRiaInterface fennoRiaInterface = this.$tp;
        // With a null interface, invoking the action does nothing.
        if (fennoRiaInterface != null) {
            fennoRiaInterface.getMainUseCaseProvider().showColorLabelSettingDialog(this.$tp, this.$user);
        }
    }
}
