/*
 * Holds two lambdas, each built by passing a constant number, false and a body to c_2.c, then cast
 * to (l0_2, l_2, Int) -> Unit. Each body either calls composer.C() or reads the common_yes or
 * common_cancel string through e_2.a with the composer and passes it to g2_2.b with otherwise
 * fixed arguments. When n_2.O() is true, that work sits between n_2.Z and n_2.Y.
 */
package com.fennoria.pf_mky_channels_fragment

import g0.g2_2
import j0.l_2
import j0.n_2
import q0.c_2
import r1.e_2
import y.l0_2

/**
 * Both lambdas are vals of the nested object, so each is built once, when that object is first
 * accessed, and the same instance is returned on every read.
 */
internal object ComposableSingletons {

    /** MkY チャンネル一覧画面のボタン内ラベル用 Composable */
    internal object MkyChannelsFragmentComposablesKt {

        /** 「はい」ボタンのラベル */
        internal val yesButtonContent: (l0_2, l_2, Int) -> Unit =
            c_2.c(
                -1983443828,
                false,
            ) { _: l0_2, composer: l_2, changed: Int ->
                if ((changed and 0x51) != 0x10 || !composer.u()) {
                    if (n_2.O()) {
                        // The first argument repeats the number given to c_2.c, and changed is
                        // passed through as received.
                        n_2.Z(-1983443828, changed, -1,
                            "com.fennoria.pf_mky_channels_fragment.ComposableSingletons\$MkyChannelsFragmentComposablesKt.lambda-1.<anonymous> (MkyChannelsFragmentComposables.kt:366)")
                    }
                    g2_2.b(
                        e_2.a(R.string.common_yes, composer, 0),
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        0,
                        0,
                        0x1fffe,
                    )
                    // Y is reached under the same test as Z above, so the two calls pair up
                    // whenever O() gives the same answer both times.
                    if (n_2.O()) {
                        n_2.Y()
                    }
                } else {
                    // Reached only when changed masked with 0x51 is exactly 0x10 and composer.u()
                    // is true; for example changed = 0x10 leaves the choice to u(), while 0x11
                    // masks to 0x11 and always runs the label body.
                    composer.C()
                }
            } as (l0_2, l_2, Int) -> Unit

        /** 「キャンセル」ボタンのラベル */
        internal val cancelButtonContent: (l0_2, l_2, Int) -> Unit =
            c_2.c(
                -384294770,
                false,
            ) { _: l0_2, composer: l_2, changed: Int ->
                if ((changed and 0x51) != 0x10 || !composer.u()) {
                    if (n_2.O()) {
                        // Must stay equal to the number passed to c_2.c above, as in yesButtonContent.
                        n_2.Z(-384294770, changed, -1,
                            "com.fennoria.pf_mky_channels_fragment.ComposableSingletons\$MkyChannelsFragmentComposablesKt.lambda-2.<anonymous> (MkyChannelsFragmentComposables.kt:375)")
                    }
                    // This call matches the yes label call except for the string resource that is
                    // read.
                    g2_2.b(
                        e_2.a(R.string.common_cancel, composer, 0),
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        0,
                        0,
                        0x1fffe,
                    )
                    if (n_2.O()) {
                        n_2.Y()
                    }
                } else {
                    // Same rule as the yes label: this path makes no g2_2.b call.
                    composer.C()
                }
            } as (l0_2, l_2, Int) -> Unit
    }
}
