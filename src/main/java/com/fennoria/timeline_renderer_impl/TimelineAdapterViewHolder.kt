package com.fennoria.timeline_renderer_impl

import android.view.View
import android.widget.ImageView
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.timeline_renderer_api.BackgroundHolder
import com.fennoria.timeline_renderer_api.ui.RoundAltImageView
import com.fennoria.timeline_renderer_impl.databinding.ListRowFennoria1TimelineBinding
import kotlinx.coroutines.Job
import com.fennoria.timeline_renderer_api.TimelineAdapterViewHolder as ApiTimelineAdapterViewHolder

/**
 * One timeline row (list_row_fennoria1_timeline). The renderers reach the views through binding;
 * the mode functions below set the visibility of every area, so a recycled holder shows nothing
 * of the row it drew before.
 */
class TimelineAdapterViewHolder(val binding: ListRowFennoria1TimelineBinding) : ApiTimelineAdapterViewHolder(binding.root) {

    /**
     * One photo slot: the image and the mark drawn over it for videos and GIFs.
     */
    class ViewHolderOfImageView(val photoImage: RoundAltImageView, val videoMark: ImageView)

    val backgroundHolder = BackgroundHolder()

    /**
     * Coroutines started for this row run in this job; the adapter cancels it and makes a new one
     * when the holder is bound to another row.
     */
    var job: Job = Job()

    /**
     * True while the row is drawn again only to add complementary data: photos already shown are
     * then left as they are.
     */
    var skipPhotoRendering = false

    /**
     * Error messages of the media loads, by the id of the post that holds the media.
     */
    val errorMessageByStatusIdCache = HashMap<String, String>()

    val photoImages: List<ViewHolderOfImageView> = listOf(
        ViewHolderOfImageView(binding.photoImage1, binding.photoImage1VideoMark),
        ViewHolderOfImageView(binding.photoImage2, binding.photoImage2VideoMark),
        ViewHolderOfImageView(binding.photoImage3, binding.photoImage3VideoMark),
        ViewHolderOfImageView(binding.photoImage4, binding.photoImage4VideoMark),
        ViewHolderOfImageView(binding.photoImage5, binding.photoImage5VideoMark),
    )

    init {
        selectableItemBackgroundId = SharedResourceUtil.getSelectableItemBackgroundResourceId(binding.root.context)
    }

    private fun showStatusArea(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        binding.let {
            it.statusAreaLeftTopSpace.visibility = visibility
            it.thumbImage.visibility = visibility
            it.replyUserThumbIcon.visibility = visibility
            it.pinnedTweetLineText.visibility = visibility
            it.nameLineText.visibility = visibility
            it.dateText.visibility = visibility
            it.bodyText.visibility = visibility
            it.favoriteSourceLineText.visibility = visibility
            it.statusAreaLeftBottomSpace.visibility = visibility
            it.leftColorLabelIndicator.visibility = visibility
        }
        // Areas that only some rows use start hidden; each renderer shows the ones it fills.
        binding.let {
            it.leftColorLabelIndicator2.visibility = View.GONE
            it.followersBar.visibility = View.GONE
            it.remoteInstanceBarText.visibility = View.GONE
            it.showMoreBodyButton.visibility = View.GONE
            it.voteAreaBorder.visibility = View.GONE
            it.voteText.visibility = View.GONE
            it.spoilerFlexbox.visibility = View.GONE
            it.spoilerText.visibility = View.GONE
            it.spoilerButton.visibility = View.GONE
            it.topRTAreaComposeView.visibility = View.GONE
            it.bottomRTAreaComposeView.visibility = View.GONE
        }
        hidePhotoArea()
        showLinkImageTextArea(false)
        showQuoteArea(false)
        showErrorMessageArea(false)
    }

    fun showAsStatusMode() {
        binding.pagerMoreIcon.visibility = View.GONE
        binding.pagerRefreshProgress.visibility = View.GONE
        showStatusArea(true)
        binding.dummySpacer.visibility = View.GONE
    }

    fun showAsPagerMode() {
        binding.pagerMoreIcon.visibility = View.VISIBLE
        binding.pagerRefreshProgress.visibility = View.VISIBLE
        showStatusArea(false)
        binding.dummySpacer.visibility = View.GONE
    }

    fun showAsDummySpacerMode() {
        binding.pagerMoreIcon.visibility = View.GONE
        binding.pagerRefreshProgress.visibility = View.GONE
        showStatusArea(false)
        binding.dummySpacer.visibility = View.VISIBLE
    }

    /**
     * Hides the whole row; the selection mark and the divider too.
     */
    fun mute() {
        binding.pagerMoreIcon.visibility = View.GONE
        binding.pagerRefreshProgress.visibility = View.GONE
        binding.tweetSelectMark.visibility = View.GONE
        showStatusArea(false)
        binding.dummySpacer.visibility = View.GONE
        binding.myListDivider.visibility = View.GONE
    }

    fun showQuoteArea(visible: Boolean) {
        binding.quoteAreaComposeView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun hidePhotoArea() {
        photoImages.forEach {
            it.photoImage.visibility = View.GONE
            it.videoMark.visibility = View.GONE
        }
    }

    /**
     * The link card: its border, thumbnail and title text.
     */
    fun showLinkImageTextArea(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        binding.linkUrlBorder.visibility = visibility
        binding.linkUrlImage.visibility = visibility
        binding.linkUrlText.visibility = visibility
    }

    fun showErrorMessageArea(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        binding.errorMessageAreaBorder.visibility = visibility
        binding.errorMessageText.visibility = visibility
    }

    /**
     * A view that has never shown an image gets a tag of its own, so the image loads, which
     * compare the tag with their URL, never take it for a finished or pending load.
     */
    fun setDummyUrlTagIfNull(view: View, pictureIndex: Int) {
        if (view.tag == null) {
            view.tag = "dummy image url$pictureIndex"
        }
    }

    fun setDummyUrlTagsToPhotoImagesIfNull() {
        photoImages.forEachIndexed { index, it ->
            setDummyUrlTagIfNull(it.photoImage, index + 1)
            setDummyUrlTagIfNull(it.videoMark, index + 11)
        }
    }
}
