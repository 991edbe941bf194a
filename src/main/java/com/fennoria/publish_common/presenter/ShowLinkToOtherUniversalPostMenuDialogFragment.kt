/*
 * Shows a dialog fragment that lists posts in a Compose list inside an icon alert dialog and lets
 * the user pick one. The title, list and selection callback come in through the constructor, and
 * onCreateDialog builds the dialog, wraps the list in a state flow for UniversalPostListContent
 * and wires the taps. A body tap passes the post to the callback and closes the dialog, while a
 * picture tap opens that post's media in the image viewer; Cancel only closes.
 */
package com.fennoria.publish_common.presenter

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.fennoria.common.R as CommonResources
import com.fennoria.core_compose.UniversalPostListContent
import com.fennoria.core_compose.UniversalPostListContentUIState
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_api.MediaUrlPresenter
import com.fennoria.publish_common.R
import com.fennoria.shared_core.ui.ConstructorArgsDialogFragment
import com.fennoria.shared_core.universal_post.UniversalPost
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import java.util.LinkedList

class ShowLinkToOtherUniversalPostMenuDialogFragment(
    private val title: String,
    private val postList: LinkedList<UniversalPost>,
    private val onSelected: (post: UniversalPost) -> Unit
) : ConstructorArgsDialogFragment() {
    // For the system's re-creation only; ConstructorArgsDialogFragment closes such a copy.
    constructor() : this("", LinkedList(), {})

    /**
     * Used both for logging picture taps and as the injection parameter of the media presenter
     * below.
     */
    private val logger = MyLogger("")
    /**
     * Resolved lazily by Koin on first access, which in this class happens only when a picture is
     * tapped.
     */
    private val mediaUrlPresenter: MediaUrlPresenter by inject { parametersOf(logger) }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("InflateParams")
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_universal_post_select, null)

        val activity = requireActivity()
        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)

        // アラートダイアログにタイトルを設定
        alertDialogBuilder.setTitle(title)

        // The list is handed over once as the initial state; nothing here emits a new value, so
        // the dialog shows the posts exactly as passed in.
        val uiState = MutableStateFlow(
            UniversalPostListContentUIState(
                replyPosts = postList
            )
        )

        // Declared before the composition so the body-tap lambda can capture it. It is assigned
        // only after create(), and taps can only happen once the dialog is on screen, so the
        // dismiss call reaches the built dialog.
        var dialog: IconAlertDialog? = null
        // The !! makes a layout without this id fail here with an exception rather than later.
        val composeView = view.findViewById<ComposeView>(R.id.compose_view)!!
        composeView.run {
            visibility = View.VISIBLE
            // Ties disposal of the composition to the destruction of the lifecycle of the view
            // tree that hosts it.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                MaterialTheme(
                    Theme.currentTheme.myComposeTheme,
                ) {
                    // On a body tap the callback runs first and the dialog closes afterwards.
                    UniversalPostListContent(
                        state = uiState,
                        onClickBody = { post ->
                            onSelected(post)
                            dialog?.dismiss()
                        },
                        onClickPicture = { post, index ->
                            logger.ii("[${post.text}][${index}]")
                            val media = post.mediaEntities.getOrNull(index)
                            if (media != null) {
                                // getOrNull above turns an out-of-range index into null, so with
                                // two media an index of 2 opens nothing. Otherwise the tapped URL
                                // goes to the viewer together with the post's whole media list.
                                mediaUrlPresenter.openMediaForImageViewer(
                                    activity,
                                    media.url,
                                    post.mediaEntities,
                                    emptyList(),
                                    null,
                                )
                            }
                        }
                    )
                }
            }
        }
        alertDialogBuilder.setView(view)

        // アラートダイアログのNegativeボタンを設定
        alertDialogBuilder.setNegativeButton(CommonResources.string.common_cancel)

        // アラートダイアログを生成
        dialog = alertDialogBuilder.create()

        // Returns the framework dialog held inside the IconAlertDialog built above, which is what
        // onCreateDialog must hand back.
        return dialog.alertDialog.alertDialog
    }

    companion object {
        /**
         * Only forwards its arguments to the primary constructor; the callback lives in the
         * instance and not in fragment arguments, so a re-created fragment gets the no-argument
         * constructor's empty values instead.
         */
        fun newInstance(
            title: String,
            postList: LinkedList<UniversalPost>,
            onSelected: (post: UniversalPost) -> Unit
        ): ShowLinkToOtherUniversalPostMenuDialogFragment {
            return ShowLinkToOtherUniversalPostMenuDialogFragment(
                title = title,
                postList = postList,
                onSelected = onSelected
            )
        }
    }
}
