/*
 * Shows a dialog that lists users as icon menu rows, one row per user. Each row shows the name,
 * the @screenName, the profile image chosen by the quality setting and the user's label color.
 * Tapping a row calls the caller's callback with that user, then dismisses the dialog. The shown
 * dialog is kept in mCurrentDialog so the tap handler can reach it.
 */
package com.fennoria.timeline_fragment;

import android.content.Context;

import com.fennoria.shared_core.TPConfig;
import com.fennoria.domain.LabelColor;
import com.fennoria.domain.ProfileImage;
import com.fennoria.icon_api.IconAlertDialog;
import com.fennoria.icon_api.IconAlertDialogBuilder;
import com.fennoria.icon_api.di.IconProvider;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import twitter4j.User;

public final class UserSelectDialog {
    /**
     * Set only after a dialog is shown; each later show replaces it, so a tap dismisses the latest
     * dialog from this instance.
     */
    public IconAlertDialog mCurrentDialog;

    private final void addUserMenuItem(User user, IconAlertDialogBuilder builder, Function1<? super User, Unit> onSelectedAction) {
        // For example, name "Alice" and screen name "alice" give the title "Alice @alice".
        String title = user.getName() + " @" + user.getScreenName();
        String quality = ProfileImage.getUrlByQualitySetting(user);
        // A user with no image URL gets no row, so the dialog can end up with fewer rows than
        // users, or none.
        if (quality == null) return;

        builder.addMenu(title, quality, TPConfig.useRoundedThumbnail,
                LabelColor.INSTANCE.getUserColor(user.getId()),
                new MenuItemAction(onSelectedAction, user));
    }

    /**
     * An inner class, so it reads mCurrentDialog when the row is tapped rather than when the row
     * is built.
     */
    private final class MenuItemAction extends Lambda implements Function0 {
        private final Function1 onSelectedAction;
        private final User user;

        public MenuItemAction(Function1 onSelectedAction, User user) {
            super(0);
            this.onSelectedAction = onSelectedAction;
            this.user = user;
        }

        @Override
        public Object invoke() {
            invokeSelected();
            return Unit.INSTANCE;
        }

        /**
         * The callback runs before the dismiss, so the dialog is still showing while the callback
         * runs.
         */
        public final void invokeSelected() {
            this.onSelectedAction.invoke(this.user);
            if (mCurrentDialog != null) {
                mCurrentDialog.dismiss();
            }
        }
    }

    public final void show(@Nullable Context context, @NotNull ArrayList<User> users,
                           @NotNull IconProvider iconProvider, @NotNull Function1<? super User, Unit> onSelectedAction) {

        Intrinsics.checkParameterIsNotNull(users, "users");
        Intrinsics.checkParameterIsNotNull(iconProvider, "iconProvider");
        Intrinsics.checkParameterIsNotNull(onSelectedAction, "onSelectedAction");

        // With no context nothing is built or shown, and mCurrentDialog keeps its previous value.
        if (context == null) return;

        IconAlertDialogBuilder builder = iconProvider.createIconAlertDialogBuilder(context);

        // Rows follow the order of the list.
        for (User user : users) {
            Intrinsics.checkExpressionValueIsNotNull(user, "user");
            addUserMenuItem(user, builder, onSelectedAction);
        }

        IconAlertDialog dialog = builder.create();
        dialog.show();
        // Stored only after show, so a row can dismiss this dialog once it is visible.
        mCurrentDialog = dialog;
    }
}
