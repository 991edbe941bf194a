/*
 * Renders a profile edit form that is driven entirely by the view model. The form reads the
 * loading flag, the banner and avatar URLs, the display name and the description from it, and
 * sends every tap and text edit back through its methods. While loading is true, a spinner
 * replaces the form and the save button is hidden, but cancel stays available. The two previews
 * build a view model from an empty SavedStateHandle and fill it through setPreviewData. Both text
 * fields are controlled, so typed text appears only once the view model's value changes.
 */
package com.fennoria.profile_edit_bsky

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.SavedStateHandle
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import com.fennoria.core_compose.TPComposeUtil
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import jp.quasatro.util.MyLog
import kotlinx.coroutines.delay

/**
 * Screen root: a scrolling column holding either the spinner or the edit area, followed by a
 * button row that is drawn in both states.
 */
@Composable
fun BsProfileEditScreen(viewModel: BsProfileEditActivityViewModel) {
    // Collecting redrawCount subscribes this screen to it, so each emitted value causes a
    // recomposition. It reads 0 until the first emission.
    val redrawCount by viewModel.redrawCount.collectAsState(0)
    println("BsProfileEditScreen: $redrawCount")
    LaunchedEffect(redrawCount) {
    }
    val theme = Theme.currentTheme
    println("BsProfileEditScreen: theme=${theme.id.name}")

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The loading flag is read on every composition. When true, the spinner box sits between
        // two spacers of equal weight instead of the form.
        if (viewModel.loading) {
            Spacer(modifier = Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .padding(32.dp)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            Spacer(modifier = Modifier.weight(1f))
        } else {
            ProfileEditArea(viewModel)
        }
        // Cancel sits at the left. The weighted spacer takes the remaining width, which pushes
        // save to the right edge, and the spacer keeps cancel on the left even when save is
        // hidden.
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Center
        ) {
            val ctx = LocalContext.current
            // Button colours depend on whether the current theme is light. RoundedCornerShape(50)
            // is 50 percent of the smaller side, which gives fully rounded ends.
            val colors = TPComposeUtil.buttonColors(ctx, theme.isLightTheme)
            val shape = RoundedCornerShape(50)
            Button(
                modifier = Modifier,
                onClick = {
                    MyLog.dd("onCancelButtonClicked")
                    viewModel.onCancelButtonClicked()
                },
                colors = colors,
                shape = shape
            ) {
                Text(text = stringResource(id = R.string.cancel_button))
            }
            Spacer(modifier = Modifier.weight(1f))
            // Save is left out entirely while loading, so it cannot be pressed before the profile
            // values are shown.
            if (!viewModel.loading) {
                Button(
                    modifier = Modifier,
                    onClick = {
                        MyLog.dd("onSaveButtonClicked")
                        viewModel.onSaveButtonClicked()
                    },
                    colors = colors,
                    shape = shape
                ) {
                    Text(text = stringResource(id = R.string.done_button))
                }
            }
        }
    }
}

/**
 * Preview of the loaded state. The description holds two newlines, which shows how the
 * fixed-height field displays three lines.
 */
@Composable
@Preview
fun BsProfileEditScreenPreview() {
    TPComposeUtil.prepareCommonPreviewConfig()
    val model = BsProfileEditActivityViewModel(SavedStateHandle())
    model.setPreviewData(
        isLoading = false,
        displayName = "test",
        description = "test description1\nline2\nline3"
    )
    BsProfileEditScreen(viewModel = model)
}

/**
 * Preview of the loading state: the spinner plus the cancel button only.
 */
@Composable
@Preview
fun BsProfileEditScreenPreview_Loading() {
    TPComposeUtil.prepareCommonPreviewConfig()
    val model = BsProfileEditActivityViewModel(SavedStateHandle())
    model.setPreviewData(
        isLoading = true,
        displayName = "test",
        description = "test description"
    )
    BsProfileEditScreen(viewModel = model)
}

/**
 * Declared on ColumnScope so that the icon can call align(Alignment.CenterHorizontally). It is
 * composed only when loading is false, so leaving and re-entering the loading state recreates it.
 */
@Composable
fun ColumnScope.ProfileEditArea(
    viewModel: BsProfileEditActivityViewModel
) {
    val theme = Theme.currentTheme

    // バナー画像
    val bannerHeight = 120.dp
    val bannerImageUrl = viewModel.bannerUrl
    // The real banner loads only when the URL is non-empty and outside inspection mode, so
    // previews always get the blue box. Both branches have the same 120 dp height and the same
    // click handler, so tapping either one asks the view model to pick a banner.
    val needToShowBannerImage = bannerImageUrl.isNotEmpty() && !LocalInspectionMode.current
    if (needToShowBannerImage) {
        AsyncImage(
            model = bannerImageUrl,
            contentDescription = "banner of ${viewModel.displayName}",
            modifier = Modifier
                .fillMaxWidth()
                .height(bannerHeight)
                .clickable(
                    onClick = {
                        MyLog.dd("onClickBanner")
                        viewModel.selectBannerButtonClicked()
                    }
                ),
            contentScale = ContentScale.Crop,
        )
    } else {
        // 画像に見たてた青
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(bannerHeight)
                .background(Color(0xff1d86ff.toInt()))
                .clickable(
                    onClick = {
                        MyLog.dd("onClickBanner")
                        viewModel.selectBannerButtonClicked()
                    }
                )
        )
    }

    // ヘッダ画像選択ボタン
    val ctx = LocalContext.current
    val colors = TPComposeUtil.buttonColors(ctx, theme.isLightTheme)
    val shape = RoundedCornerShape(50)
    // A full-width button offers the same banner selection as tapping the banner itself.
    Button(
        modifier = Modifier.fillMaxWidth(),
        onClick = {
            MyLog.dd("selectBannerButtonClicked")
            viewModel.selectBannerButtonClicked()
        },
        colors = colors,
        shape = shape
    ) {
        Text(text = stringResource(id = R.string.select_header_image_button))
    }

    // アイコン
    val iconSize = 72.dp
    val iconUrl = viewModel.avatarUrl
    MyLog.dd("avatar: $iconUrl")
    // Painter choice works like this. An empty URL gives the launcher icon in previews and the
    // app's user icon at runtime. A non-empty URL is loaded asynchronously, with the launcher icon
    // as placeholder only in previews; at runtime the placeholder is null, so nothing is drawn
    // until the image arrives.
    val iconPainter = if (iconUrl.isEmpty()) {
        if (LocalInspectionMode.current) {
            // プレビュー表示
            painterResource(id = com.fennoria.shared_core.R.drawable.ic_launcher)
        } else {
            // The icon drawable is turned into a bitmap, using its intrinsic size by default, and
            // wrapped in a BitmapPainter so it can be used as a Compose painter.
            val drawable = TPIcons.blueskyUser.toDrawable(LocalContext.current)
            val bitmap = drawable.toBitmap()
            BitmapPainter(bitmap.asImageBitmap())
        }
    } else {
        rememberAsyncImagePainter(
            model = iconUrl,
            placeholder = if (LocalInspectionMode.current) {
                // プレビュー表示
                painterResource(id = com.fennoria.shared_core.R.drawable.ic_launcher)
            } else {
                null
            },
        )
    }

    // アイコン画像
    Image(
        painter = iconPainter,
        contentDescription = "icon of ${viewModel.displayName}",
        modifier = with(TPComposeUtil) {
            // Modifier order matters here. Padding comes before size, so the icon is 72 dp inside
            // a 4 dp margin and the click area covers only the 72 dp. The with(TPComposeUtil)
            // scope is what makes clipIfUseRoundedThumbnail callable as a modifier.
            Modifier
                .padding(4.dp)
                .size(iconSize)
                .clickable(
                    onClick = {
                        MyLog.dd("onClickUserIcon")
                        viewModel.onClickUserIcon()
                    },
                )
                .align(Alignment.CenterHorizontally)
                .clipIfUseRoundedThumbnail()
        },
    )

    // 「表示名」ラベル
    Text(
        text = stringResource(id = com.fennoria.public_resource.R.string.display_name),
        style = TextStyle(
            color = Color(theme.bodyTextColor.value),
            fontSize = 16.sp,
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp),
        textAlign = TextAlign.Center,
    )

    // 表示名フィールド
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so it runs once each time this area enters composition. It waits 300 ms and
    // then puts the cursor in the display name field.
    LaunchedEffect(Unit) {
        delay(300)
        focusRequester.requestFocus()
    }
    // Single-line field. Each keystroke goes to changeDisplayName, and the field shows only what
    // displayName holds afterwards.
    TextField(
        value = viewModel.displayName,
        textStyle = TextStyle(
            color = Color(theme.bodyTextColor.value),
            fontSize = 16.sp,
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .focusRequester(focusRequester),
        onValueChange = { viewModel.changeDisplayName(it) },
        singleLine = true,
    )

    // 「自己紹介」ラベル
    Text(
        text = stringResource(id = com.fennoria.public_resource.R.string.list_description_text),
        style = TextStyle(
            color = Color(theme.bodyTextColor.value),
            fontSize = 16.sp,
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp),
        textAlign = TextAlign.Center,
    )

    // 自己紹介フィールド
    TextField(
        value = viewModel.description,
        textStyle = TextStyle(
            color = Color(theme.bodyTextColor.value),
            fontSize = 16.sp,
        ),
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .padding(4.dp),
        onValueChange = { viewModel.changeDescription(it) }
    )
}
