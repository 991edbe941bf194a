package com.fennoria.pf_bsky.timeline

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fennoria.core_bsky.BsNotificationReasonType
import com.fennoria.core_bsky.reasonType
import com.fennoria.core_bsky.toBsPost
import com.fennoria.core_bsky.toUserBasic
import com.fennoria.domain.Theme
import com.fennoria.domain_bsky.BsFeed
import com.fennoria.pf_bsky.timeline.compose.NotificationItem
import jp.quasatro.util.MyLog
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.notification.NotificationListNotificationsNotification

/**
 * Renders one notification row. index is used only in log messages.
 */
@Composable
private fun RenderNotificationItem(
    notification: NotificationListNotificationsNotification,
    theme: Theme,
    state: BsTimelineFragmentViewModel.UiState,
    model: BsTimelineFragmentViewModel,
    index: Int,
    longPress: w0.a_2,
) {
    // Replies and mentions are drawn as ordinary posts. Every other notification reason uses the
    // compact NotificationItem below.
    if (notification.reasonType == BsNotificationReasonType.Reply || notification.reasonType == BsNotificationReasonType.Mention) {
        // リプライ通知
        // 通常投稿と同じPostItemで表示する
        notification.record.asFeedPost?.let {
            // The post is built from the notification's uri, cid and author rather than the
            // record's. PostItem and every callback below receive this same wrapper object.
            val feedViewPost = FeedDefsFeedViewPost().also { post->
                post.post = it.toBsPost(notification.uri, notification.cid, notification.author.toUserBasic)
            }
            PostItem(
                status = feedViewPost,
                state = state,
                highlightStr = null,
                true,
                0,
                accountId = model.accountIdWIN.accountId,
                instanceName = model.accountIdWIN.instanceName,
                BsTimelineFragmentViewModel.CheckReadRepostResult.Show,
                listener = model.listener,
                onClickHashtag = { hashtag ->
                    MyLog.dd("onClickHashtag($hashtag)")
                    model.listener.onClickHashTag(hashtag)
                },
                onLongClickHashtag = { hashtag ->
                    longPress.a(w0.b_2.a.a())
                    MyLog.dd("onLongClickHashtag($hashtag)")
                    model.listener.onLongClickHashTag(hashtag, feedViewPost)
                },
                onClickScreenName = { did ->
                    MyLog.dd("onClickScreenName($did)")
                    model.listener.onClickScreenName(did)
                },
                onClickUserIcon = { author ->
                    MyLog.dd("onClickUserIcon(${author.handle})")
                    model.listener.onClickUserIcon(author)
                },
                onClickBody = { x ->
                    MyLog.dd("onClickBody($index, $x)")
                    model.listener.onClickStatus(feedViewPost, x)
                },
                onLongClickBody = { x ->
                    longPress.a(w0.b_2.a.a())
                    MyLog.dd("onLongClick($index)")
                    model.listener.onLongClickNotification(notification)
                },
                onClickReply = { status1 ->
                    MyLog.dd("onClickReply(${status1.post.cid})")
                    model.listener.onClickReplyButton(status1)
                },
                onLongClickReply = { status1 ->
                    longPress.a(w0.b_2.a.a())
                    MyLog.dd("onLongClickReply(${status1.post.cid})")
                    model.listener.onLongClickReplyButton(status1)
                },
                onClickReplyText = { status1 ->
                    MyLog.dd("onClickReplyText(${status1.post.cid})")
                    model.listener.onLongClickReplyButton(status1)
                },
                onClickRepost = { status1 ->
                    MyLog.dd("onClickRt(${status1.post.cid})")
                    model.listener.onClickRepostButton(status1)
                },
                onLongClickRepost = { status1 ->
                    longPress.a(w0.b_2.a.a())
                    MyLog.dd("onLongClickRt(${status1.post.cid})")
                    model.listener.onLongClickRepostButton(status1)
                },
                onLongClickRepostText = { status1 ->
                    MyLog.dd("onClickRtText(${status1.post.cid})")
                    model.listener.onLongClickRepostButton(status1)
                },
                onClickLike = { status1 ->
                    MyLog.dd("onClickLike(${status1.post.cid})")
                    model.listener.onClickLikeButton(status1)
                },
                onLongClickLike = { status1 ->
                    longPress.a(w0.b_2.a.a())
                    MyLog.dd("onLongClickLike(${status1.post.cid})")
                    model.listener.onLongClickLikeButton(status1)
                },
                onLongClickLikeText = { status1 ->
                    MyLog.dd("onClickLikeText(${status1.post.cid})")
                    model.listener.onLongClickLikeButton(status1)
                },
                onClickQuote = { feedPost ->
                    MyLog.dd("onClickQuote(${feedPost.cid}, ${feedPost.uri})")
                    model.listener.onClickQuote(feedPost)
                },
                onLongClickQuote = { feedPost ->
                    longPress.a(w0.b_2.a.a())
                    MyLog.dd("onLongClickQuote(${feedPost.cid}, ${feedPost.uri})")
                    model.listener.onLongClickQuote(feedPost)
                },
                onClickFeed = { feed ->
                    MyLog.dd("onClickFeed(${feed.feed.cid}, ${feed.feed.uri})")
                    model.listener.onClickFeed(feed)
                },
                onClickList = { list ->
                    MyLog.dd("onClickList(${list.cid}, ${list.uri})")
                    model.listener.onClickList(list)
                },
            )
        }
        // The return also applies when the record is not a feed post. Such a reply or mention
        // renders nothing instead of falling back to NotificationItem.
        return
    }
    NotificationItem(
        modifier = Modifier,
        notification = notification,
        theme = theme,
        instanceName = model.accountIdWIN.instanceName,
        onClickNotification = {
            MyLog.dd("onClick($index)")
            model.listener.onClickNotification(notification)
        },
        onLongClickNotification = {
            longPress.a(w0.b_2.a.a())
            MyLog.dd("onLongClick($index)")
            model.listener.onLongClickNotification(notification)
        },
        onClickUser = { author ->
            MyLog.dd("onClickUser($author)")
            model.listener.onClickScreenName(author.did)
        },
        onClickQuote = { feedPost ->
            MyLog.dd("onClickQuote($feedPost)")
            model.listener.onClickQuote(feedPost)
        },
        onLongClickQuote = { feedPost ->
            longPress.a(w0.b_2.a.a())
            MyLog.dd("onLongClickQuote($feedPost)")
            model.listener.onLongClickQuote(feedPost)
        },
        onClickHashTag = { cid ->
            MyLog.dd("onClickHashTag($cid)")
            model.listener.onClickHashTag(cid)
        },
    )

}

/**
 * Adds the bubble row and, while auto-save runs, a progress row to the timeline list. It also
 * wires the scroll-to-new-items behaviour to the listener callbacks.
 */
fun LazyListScope.RenderBubbleContainer(
    accountIdWIN: AccountIdWIN,
    bubbleInfo: BubbleInfo?,
    autoSaveInfo: BsTimelineTabAutoSaveJobRepository.AutoSaveInfo?,
    statuses: MutableLiveData<MyPagingData<FeedDefsFeedViewPost, FennoRiaCursorResponse.Cursor>>,
    model: BsTimelineFragmentViewModel
) {
    // Nothing is added to the list unless there is a bubble or an auto-save in progress.
    if (bubbleInfo == null && autoSaveInfo == null) return

    // -1 means "no target". scrollToTargetIndex does nothing until func1 or a bubble click sets a
    // real index.
    val targetIndex = MutableLiveData(-1)
    var isScrolling = false

    fun scrollToTargetIndex() {
        MyLog.ddWIN("scrollToTargetIndex start")
        // isScrolling is cleared only just before a retry. After a scroll that lands on the
        // target, or when autoSaveInfo is null, it stays true and every later call returns here.
        if (isScrolling) {
            MyLog.ddWIN("scroll now, hold")
            return
        }
        targetIndex.value?.let { index ->
            MyLog.ddWIN("scrollToTargetIndex($index), $autoSaveInfo")
            if (index != -1) {
                isScrolling = true
                model.listener.scrollTo(index) {
                    if (autoSaveInfo != null) {
                        MyLog.dd("withoutRve not used, create robust scroll by model.itemCount")
                        // With auto-save running, the scroll is re-checked. If the first visible
                        // row is not the target, it waits 1000 ms and tries again. The retries
                        // continue until the positions match.
                        if (model.contentListState.firstVisibleItemIndex != index) {
                            MyLog.dd("[AUTO_SCROLL] bad scroll pos=${model.contentListState.firstVisibleItemIndex}, try again")
                            // MainScope runs on the main dispatcher, so the list state read and
                            // the next scroll after the delay happen on the UI thread.
                            MainScope().launch {
                                MyLog.dd("try waiting coroutine start")
                                delay(1000)
                                MyLog.dd("[AUTO_SCROLL] wakeup from Coroutine")
                                isScrolling = false
                                scrollToTargetIndex()
                            }
                        } else {
                            MyLog.dd("[AUTO_SCROLL] good scroll")
                        }
                    }
                }
            }
        }
    }

    // Bubble
    val bubbleContainerMock = BubbleContainer(idKey = "mock", bubbleBitmap = null, markReadBitmap = null)
    val bubbleContainer = MutableLiveData<BubbleContainer>()
    // The bubble is fetched asynchronously. Until it arrives the observed value is null and the
    // bubble item renders empty.
    model.viewModelScope.launch {
        bubbleContainer.value = model.createBubbleContainerOrNull(initialFetch = false)
    }
    var preloadItemsCount by remember { mutableStateOf<Int?>(null) }
    // func1 receives the received-item count after a fetch, and func2 is called with the current
    // index for preloading. Both close over targetIndex and the bubble state created above.
    model.listener.registerBubbleAutoSaveFunctions(
        func1 = { count ->
            if (count == null) {
                MyLog.dd("func1: reset recv process, do nothing")
                return@registerBubbleAutoSaveFunctions
            }
            MyLog.dd("func1 start count=${count} itemCountOnNotify=${model.itemCountOnNotify} preloadItemCount=$preloadItemsCount")

            if (count > 0 || (preloadItemsCount != null)) {
                // The bubble is rebuilt only for a zero count. A zero count gets here only after
                // func2 has set preloadItemsCount.
                if (count == 0) {
                    MyLog.dd("update bubble, $preloadItemsCount")
                    bubbleContainer.value = model.createBubbleContainerOrNull(initialFetch = false)
                }
                // update targetIndex
                MyLog.ddWIN("update targetIndex")
                targetIndex.value = model.itemCountOnNotify
            }
            if (count == 0) {
                MyLog.dd("count is zero ${model.contentListState.firstVisibleItemIndex} ${model.itemCountOnNotify}")
                // If the list is already at or past the target, nothing new arrived. A running
                // auto-save job is then removed instead of scrolling.
                if (model.contentListState.firstVisibleItemIndex < model.itemCountOnNotify) {
                    MyLog.dd("count is zero, scroll")
                    scrollToTargetIndex()
                } else {
                    MyLog.dd("count is zero, no scroll")
                    if (autoSaveInfo != null) {
                        // no records -> finish auto save
                        MyLog.dd("count is zero, no change, so finish auto save")
                        model.viewModelScope.launch {
                            bsTimelineTabAutoSaveJobRepository.removeJob(accountIdWIN, BsFeed.Timeline)
                        }
                    }
                }
            }
            MyLog.ddWIN("scrollToTargetIndex3 end")
        },
        func2 = { currentIndex ->
            MyLog.ddWIN("preloadIfNeed : currentIndex=$currentIndex , count=${model.itemCount}")
            if (autoSaveInfo != null) {
                // Remembers the item count at preload time. func1 treats a non-null value as
                // permission to retarget even when count is zero.
                preloadItemsCount = model.itemCount
                MyLog.dd("preloadItemCount=$preloadItemsCount, autoSaveInfo not null")
                MyLog.dd("callback: update bubble")
                bubbleContainer.value = model.createBubbleContainerOrNull(initialFetch = false)
            }
            model.preloadIfNeed(currentIndex, 3)
        }
    )
    item {
        val localBubbleContainer by bubbleContainer.observeAsState()
        MyLog.dd("homeTimelineDataSourceCreated targetIndex=$targetIndex")
        localBubbleContainer?.let { bubbleContainer1 ->
            RenderBubble(
                accountIdWIN = accountIdWIN,
                bubbleContainer = bubbleContainer1,
                isHomeTimeline = true,
                bubbleClicked = { bubbleClickType ->
                    if (bubbleContainer1 === bubbleContainerMock) {
                        MyLog.dd("mock bubble click ignored bubbleClickType=$bubbleClickType")
                        return@RenderBubble
                    }
                    MyLog.dd("bubble clicked! click $bubbleClickType")

                    MainScope().launch {
                        MyLog.dd("mainScope")
                        model.listener.showProgressBar(true)
                        if (bubbleClickType != HomeTimelineFragment.BubbleClickType.Dismiss) {
                            // スクロールさせるための情報を保持
                            MyLog.dd("scroll show target")
                            MyLog.dd("targetIndex=$targetIndex, itemCount=${model.itemCount}")
                            // Targets the index just past the current last row, taken before the
                            // fetch. With 80 rows, targetIndex becomes 80.
                            targetIndex.value = model.itemCount

                            // 自動保存中なら止める
                            if (autoSaveInfo != null) {
                                MyLog.dd("already autoSave running, cancel it")
                                bsTimelineTabAutoSaveJobRepository.removeJob(accountIdWIN, BsFeed.Timeline)
                            }

                            if (bubbleClickType == HomeTimelineFragment.BubbleClickType.Fetch) {
                                // IDs を求める
                                MyLog.dd("timelineSort by ASC")
                                // maxAutoSaveCount below is the number of ids returned here. An
                                // empty result launches no job and leaves recvItemCount as it was.
                                val sortedIds = model.getIdsForPosition(position = null, sort = PagingSort.ASC)
                                if (sortedIds.isEmpty()) {
                                    MyLog.dd("withoutRve ids is empty")
                                } else {
                                    MyLog.dd("withoutRve ids count=${sortedIds.size}")

                                    try {
                                        MyLog.dd("auto save: firstId=${sortedIds.first()} lastId=${sortedIds.last()} count=${sortedIds.size}")
                                        // IDsを指定して自動保存開始
                                        bsTimelineTabAutoSaveJobRepository.launchAutoSaveJobIfNeed(
                                            accountIdWIN = accountIdWIN,
                                            homeTimelineTabType = BsFeed.Timeline,
                                            idsSortedDESC = sortedIds,
                                            maxAutoSaveCount = sortedIds.size,
                                        )
                                    } finally {
                                        // reset auto save
                                        MyLog.dd("reset recvitem value")
                                        // recvItemCount is cleared in finally, so it resets even
                                        // if launching the auto-save job throws.
                                        model.recvItemCount = null
                                    }
                                }
                            } else {
                                MyLog.dd("Fetch取得ではない、自動取得スキップ")
                            }
                        }

                        MyLog.dd("call onClickBubble")
                        // save bubble info
                        val restoreFunc = model.listener.onClickBubble(bubbleClickType, accountIdWIN, model.pagedStatuses.value?.peek())
                        restoreFunc?.let {
                            MyLog.dd("bubble ok")
                        }
                        model.listener.showProgressBar(false)
                    }
                },
            )
        }
    }
    // * 自動保存
    if (autoSaveInfo != null) {
        // done and total come from the autoSaveInfo passed in. They change only when this
        // container is built again with a new value.
        MyLog.dd("自動保存の進捗表示")
        item {
            Row {
                CircularProgressIndicator()
                Text(text = "${autoSaveInfo?.done} / ${autoSaveInfo?.total}")
            }
        }
    }
}

@Composable
fun LazyItemScope.RenderBubble(
    accountIdWIN: AccountIdWIN,
    bubbleContainer: BubbleContainer,
    isHomeTimeline: Boolean,
    bubbleClicked: (HomeTimelineFragment.BubbleClickType) -> Unit
) {
    //************************************************** buble action menu
    var expandedMenu by remember { mutableStateOf(false) }
    if (expandedMenu) {
        val minWidthDp = with(LocalDensity.current) { 100.dp }
        val offset = with(LocalDensity.current) { DpOffset(x = 270.dp, y = 70.dp) }
        DropdownMenu(
            expanded = expandedMenu,
            onDismissRequest = { expandedMenu = false },
            modifier = Modifier.defaultMinSize(minWidth = minWidthDp),
            offset = offset
        ) {
            // The mark-read entry appears only for the home timeline. RenderBubbleContainer always
            // passes true.
            if (isHomeTimeline) {
                DropdownMenuItem(onClick = {
                    MyLog.dd("menu mark read clicked")
                    expandedMenu = false
                    bubbleClicked(HomeTimelineFragment.BubbleClickType.MarkRead)
                }) {
                    Text(text = stringResource(id = R.string.mark_multiple_previous_records_as_read))
                }
            } else {
                // TODO: support Twilog bubble
            }
            DropdownMenuItem(onClick = {
                MyLog.dd("menu getall clicked")
                expandedMenu = false
                bubbleClicked(HomeTimelineFragment.BubbleClickType.Fetch)
            }) {
                Text(text = stringResource(id = R.string.get_and_insert_previous_entries_failed_by_network_error))
            }
            DropdownMenuItem(onClick = {
                MyLog.dd("menu dismiss clicked")
                expandedMenu = false
                bubbleClicked(HomeTimelineFragment.BubbleClickType.Dismiss)
            }) {
                Text(text = stringResource(id = R.string.remove_bubble_as_is))
            }
        }
    }

    //**************************************************

    val bubbleHeight = 50

    // markRead Bitmap
    val mark = bubbleContainer.markReadBitmap?.soHttpBitmap()?.asImageBitmap()
    // Uses the container's bitmap when present, otherwise the bundled mark-read drawable. A tap
    // marks read directly, without the menu.
    Image(
        modifier = Modifier
            .clickable {
                MyLog.dd("mark read clicked")
                bubbleClicked(HomeTimelineFragment.BubbleClickType.MarkRead)
            }
            .height(bubbleHeight.dp)
            .align(Alignment.CenterEnd),
        bitmap = mark ?: getBitmapOfDrawable(
            accountIdWIN.instanceName,
            R.drawable.drawer_mark_read_24
        ),
        contentDescription = "markRead"
    )

    // bubble Bitmap
    val pullDown = bubbleContainer.bubbleBitmap?.soHttpBitmap()?.asImageBitmap()
    // Tapping the bubble opens the action menu rather than fetching. Fetch, mark-read and dismiss
    // are chosen from the menu.
    Image(
        modifier = Modifier
            .clickable {
                MyLog.dd("image tapped, expandedMenu to [$expandedMenu]")
                expandedMenu = true
            }
            .height(bubbleHeight.dp)
            .align(Alignment.Center),
        bitmap = pullDown ?: getBitmapOfDrawable(
            accountIdWIN.instanceName,
            R.drawable.fetch_paging_token_bubble
        ),
        contentDescription = "bubble"
    )

    // bubble menu
    Image(
        modifier = Modifier
            .clickable {
                MyLog.dd("action menu clicked")
                expandedMenu = true
            }
            .height(bubbleHeight.dp),
        imageVector = Icons.Default.ArrowDropDown,
        contentDescription = "action menu"
    )
}

@Composable
fun RenderDummyTimeline() {
    MyLog.dd("RenderDummyTimeline")
    // Placeholder shown while the timeline has nothing to display yet: a single spinner row.
    LazyColumn {
        item {
            CircularProgressIndicator()
        }
    }
}

@Composable
fun RenderEmptyTimeline(
    refreshLauncher: ActivityResultLauncher<Intent>,
    loginTypeNeedToLogin: MutableLiveData<LoginType?>,
    reloadTimelineAfterLogin: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    ComposeUtil.LocalContext.current.let { context ->
        val retryNeeded = loginTypeNeedToLogin.value != null
        val message = if (retryNeeded) {
            context.getString(R.string.timeline_empty_reason_need_to_retry)
        } else {
            context.getString(R.string.timeline_empty_reason_unknown)
        }
        LazyColumn {
            item {
                EmptyUiCompose.Render(
                    drawableIdAsIs = R.drawable.ic_emoji_reaction,
                    mainText = message,
                    buttonTextId = R.string.do_retry,
                    onClickButton = {
                        if (retryNeeded) {
                            // The remembered scope is cancelled when this item leaves composition.
                            scope.launch {
                                // use ActivityResultLauncher
                                goToLoginActivityForResult(refreshLauncher, loginTypeNeedToLogin.value)
                            }
                        } else {
                            MyLog.dd("empty reason is unknown(empty timeline)")
                            // これ以上に何かできることはない？
                        }
                    }
                )
            }
        }
    }

}
