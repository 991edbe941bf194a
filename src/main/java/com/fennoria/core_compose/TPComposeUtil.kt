/*
 * Provides shared Jetpack Compose pieces for list rows and dialogs: colour label bars, themed
 * backgrounds, buttons, borderless text fields, action icons with counts, name and date rows, and
 * builders for inline icons in annotated text. Most pieces take a Theme and a scale factor and
 * multiply their dp and sp sizes by that scale, so one call site can enlarge a whole row. Some
 * pieces read global settings instead, namely Theme.currentTheme and TPConfig values, so
 * prepareCommonPreviewConfig has to run before previews that use them. The AnnotatedString.Builder
 * helpers append a placeholder to the text and register a composable under the same id in a map
 * the caller owns; that map must then go to Text's inlineContent together with the built string.
 * The image helpers that build bitmaps at runtime skip that work in inspection mode, drawing
 * nothing or a launcher icon.
 */
package com.fennoria.core_compose

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import coil.compose.rememberAsyncImagePainter
import com.fennoria.core.ui.adapter.BackgroundDrawableHelper
import com.fennoria.domain.FontSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain.ThemeId
import com.fennoria.icon_api.toDrawable
import com.fennoria.shared_core.BottomToolbarConfig
import com.fennoria.shared_core.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import java.util.Date

/**
 * A stateless holder with no fields of its own; every member only builds UI or modifiers from its
 * arguments and the global Theme and TPConfig values.
 */
object TPComposeUtil {

    @Composable
    fun DividerAndSpacer(isLast: Boolean, theme: Theme, spacerHeightRate: Double) {
        // Exactly one branch runs, so non-last rows end with a divider and only the last row ends
        // with the bottom spacer.
        if (!isLast) {
            Divider(color = theme.listDividerColor.toColor)
        }
        if (isLast) {
            // The spacer's height follows the bottom toolbar height, scaled by spacerHeightRate,
            // so the last row can still scroll out from under the toolbar.
            MyDummySpacer(spacerHeightRate)
        }
    }

    @Deprecated("use ColorLabelArea")
    @Composable
    fun LegacyColorLabelArea(
        userColor: TPColor,
        theme: Theme,
        depth: Int
    ) {
        // The bar fills the parent's height, so it only has a useful height when the parent is
        // given one.
        val modifier = Modifier.fillMaxHeight()
        // The indent is 8 dp per depth level, capped at three levels, and comes before the 6 dp
        // bar. For example, depth 2 gives 16 dp and depth 5 gives 24 dp; depth 0 or a negative
        // depth gives none.
        Box(
            modifier = (if (depth > 0) modifier.padding(start = (depth.coerceAtMost(3) * 8).dp) else modifier)
                .width(6.dp)
                .background(Color(BackgroundDrawableHelper.resolveLeftColorLabelColor(userColor, theme)))
        )
    }

    @Composable
    private fun ColorLabelArea(
        userColor: TPColor,
        theme: Theme,
        depth: Int,
        height: Dp
    ) {
        // Unlike the fill-height form, the bar takes an explicit height, which ColorLabelColumn
        // feeds from the measured height of its column.
        val modifier = Modifier.height(height)
        Box(
            modifier = (if (depth > 0) modifier.padding(start = (depth.coerceAtMost(3) * 8).dp) else modifier)
                .width(6.dp)
                .background(Color(BackgroundDrawableHelper.resolveLeftColorLabelColor(userColor, theme)))
        )
    }

    @Composable
    fun ColorLabelColumn(
        userColor: TPColor,
        theme: Theme,
        backgroundColor: TPColor,
        depth: Int,
        modifier: Modifier = Modifier,
        columnModifier: Modifier,
        content: @Composable ColumnScope.() -> Unit
    ) {
        // The row paints the background, so the label and the content column share one background
        // whichever way backgroundByColorAndGradient paints it.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .backgroundByColorAndGradient(backgroundColor, theme.bgGradDiffLevel, theme.customBg)
        ) {
            // The label follows the measured height of the content column
            var columnHeight by remember { mutableStateOf(0.dp) }
            // On the first frame columnHeight is still 0.dp, so the bar is invisible until the
            // column has been measured and the state change recomposes the row.
            ColorLabelArea(userColor, theme, depth, columnHeight)

            val density = LocalDensity.current
            // onSizeChanged reports pixels, which are turned into dp with the current density. For
            // example, 300 px at density 2.0 gives 150.dp; only a change of size writes the state
            // again.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { size ->
                        columnHeight = with(density) { size.height.toDp() }
                    }
                    .then(columnModifier)
            ) {
                // The content runs in ColumnScope, after columnModifier has been chained behind
                // the width and size tracking.
                content()
            }
        }
    }

    @Composable
    fun BoxScope.VideoMarkArea(isGif: Boolean, size: Dp = 48.dp) {
        // Both icons are turned into drawables and then bitmaps on every recomposition, because
        // nothing here is remembered.
        val drawable = if (isGif) {
            TPIcons.videoMarkGif.toDrawable(LocalContext.current)
        } else {
            TPIcons.videoMarkNormal.toDrawable(LocalContext.current)
        }
        // Aligned to the centre of the enclosing Box; the 4 dp padding sits inside the given size,
        // so the mark itself is size minus 8 dp across.
        Image(
            bitmap = drawable.toBitmap().asImageBitmap(),
            contentDescription = "video mark",
            modifier = Modifier
                .align(Alignment.Center)
                .size(size)
                .padding(4.dp)
        )
    }

    /**
     * Paints nothing unless the theme uses a custom background; otherwise it paints a solid fill
     * or a top-to-bottom gradient.
     */
    fun Modifier.backgroundByColorAndGradient(
        backgroundColor: TPColor,
        bgGradDiffLevel: Int,
        customBg: Boolean
    ): Modifier {
        // Without a custom background the modifier is returned as it came, so the row shows
        // whatever lies behind it.
        if (!customBg) {
            return this
        }
        // Any level other than 0 or 256 gives a vertical gradient from the background colour down
        // to the colour that BackgroundDrawableHelper.makeBottomGradColor derives for that level.
        // For example, level 30 gives a gradient, while 0 or 256 fall to the solid branch.
        return if (bgGradDiffLevel != 256 && bgGradDiffLevel != 0) {
            this.then(
                Modifier.background(
                    Brush.verticalGradient(
                        listOf(
                            Color(backgroundColor.value),
                            Color(BackgroundDrawableHelper.makeBottomGradColor(backgroundColor, bgGradDiffLevel))
                        )
                    )
                )
            )
        } else {
            // The solid branch uses the background colour unchanged.
            this.then(Modifier.background(Color(backgroundColor.value)))
        }
    }

    /**
     * Replaces the global Theme.currentTheme with a fresh instance, so it must run before any
     * composable that reads Theme.currentTheme in a preview.
     */
    fun prepareCommonPreviewConfig(theme: ThemeId = ThemeId.Light) {
        Theme.currentTheme = Theme()
        // The theme id is set first, and the four colour writes below come after it, so those
        // values are the ones left in place.
        Theme.currentTheme.setIdByThemeName(theme.themeName)
        Theme.currentTheme.bodyTextColor.value = android.graphics.Color.DKGRAY
        Theme.currentTheme.dateTextColor.value = android.graphics.Color.GRAY
        Theme.currentTheme.bgRtColor.value = 0xffaaaaaa.toInt()
        Theme.currentTheme.bgColor.value = 0xffeeeeee.toInt()
        // Font sizes are loaded here as well, because the preview runs without the usual app
        // start-up.
        FontSize.load(100)
    }

    @Composable
    fun BorderedText(
        text: String,
        scale: Float,
        onClick: (() -> Unit)? = null
    ) {
        // Text and font size grow with scale. For example, scale 1.5 gives 18 sp text in a 42 dp
        // tall pill.
        val textStyle = TextStyle(
            color = Color(TPColor.COLOR_WHITE_FF.value),
            fontSize = 12.sp * scale,
            fontFamily = TPComposeFontProvider.myFontFamily
        )
        val textAlign = TextAlign.Start

        // The fixed height and the outer padding come before clickable and border in the chain, so
        // the touch area and the drawn pill both sit inside that outer padding.
        var modifier = Modifier
            .height(28.dp * scale)
            .padding(0.dp, 4.dp, 4.dp, 4.dp)
        // A click handler is only attached when onClick is given, so a plain label gets no ripple
        // or click semantics.
        if (onClick != null) {
            modifier = modifier.clickable { onClick() }
        }

        // The border and the fill use the same grey and the same 8 dp corner shape, so the border
        // only shows at its half-dp edge. wrapContentHeight centres the text in the fixed height.
        Text(
            text,
            modifier = modifier
                .border(0.5.dp, Color(TPColor.COLOR_GRAY2.value), RoundedCornerShape(8.dp))
                .background(Color(TPColor.COLOR_GRAY2.value), RoundedCornerShape(8.dp))
                .padding(6.dp, 2.dp)
                .wrapContentHeight(Alignment.CenterVertically),
            textAlign = textAlign,
            style = textStyle
        )
    }

    @Composable
    fun MyDummySpacer(heightRate: Double) {
        // The height is the bottom toolbar height plus 24, times heightRate, used directly as dp.
        // For example, a toolbar height of 56 with a rate of 0.5 gives 40 dp.
        val spacerHeight = (BottomToolbarConfig.getHeight() + 24).toFloat() * heightRate
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(spacerHeight.toFloat().dp)
        )
    }

    @Composable
    fun buttonColors(context: Context, isLightTheme: Boolean): ButtonColors {
        // Only the background and content colours are set; disabled colours keep the
        // ButtonDefaults values.
        return ButtonDefaults.buttonColors(
            backgroundColor = Color(
                if (isLightTheme) context.getColor(R.color.myButtonColorLight)
                else context.getColor(R.color.myButtonColorDark)
            ),
            contentColor = Color(
                if (isLightTheme) context.getColor(R.color.myOnButtonColorLight)
                else context.getColor(R.color.myOnButtonColorDark)
            )
        )
    }

    /**
     * A flat text button for dialog button rows, in the dialog button colour of the current
     * theme's lightness.
     */
    @Composable
    fun DialogFlatButton(
        text: String,
        modifier: Modifier = Modifier,
        onClick: () -> Unit,
    ) {
        // The colour comes from the global current theme rather than from a parameter, so it
        // follows whichever theme was last assigned to Theme.currentTheme.
        val contentColor = if (Theme.currentTheme.isLightTheme) {
            TPColor.DIALOG_FLAT_BUTTON_LIGHT
        } else {
            TPColor.DIALOG_FLAT_BUTTON_DARK
        }
        TextButton(
            onClick = onClick,
            modifier = modifier,
            colors = ButtonDefaults.textButtonColors(contentColor = contentColor.toColor),
        ) {
            Text(text)
        }
    }

    /**
     * A filled button in the login button colour with white text.
     */
    @Composable
    fun NormalButton(
        text: String,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        onClick: () -> Unit,
    ) {
        // Only the enabled colours are given, so a disabled button uses the ButtonDefaults
        // disabled colours.
        Button(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                backgroundColor = TPColor.COLOR_LOGIN_BUTTON.toColor,
                contentColor = Color.White,
            ),
        ) {
            Text(text)
        }
    }

    /**
     * The account colour as a left-to-right gradient behind the row, ending in the colour
     * SharedResourceUtil gives for the right side. Without an account colour the modifier is
     * returned unchanged, so the row keeps the surrounding background.
     */
    fun backgroundGradientForAccount(modifier: Modifier, accountColor: Int?): Modifier {
        // No account colour means no gradient.
        if (accountColor == null) {
            return modifier
        }
        // The gradient runs from the account colour on the left to the colour SharedResourceUtil
        // derives from it for the right.
        return modifier.background(
            Brush.horizontalGradient(
                listOf(
                    Color(accountColor),
                    Color(SharedResourceUtil.getRightSideGradientColor(accountColor))
                )
            )
        )
    }

    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    fun CustomTextField(
        value: String,
        hint: String = "",
        enabled: Boolean = true,
        singleLine: Boolean = true,
        visualTransformation: VisualTransformation = VisualTransformation.None,
        interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
        isError: Boolean = false,
        keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
        keyboardActions: KeyboardActions = KeyboardActions.Default,
        leadingIcon: (@Composable () -> Unit)? = null,
        trailingIcon: (@Composable () -> Unit)? = null,
        onValueChange: (String) -> Unit,
        modifier: Modifier,
        textStyle: TextStyle
    ) {
        // indicatorLine is given fully transparent colours, so the field draws no visible
        // underline in any state; only the modifier passed in shapes it.
        val textFieldModifier = with(TextFieldDefaults) {
            modifier.indicatorLine(
                enabled = enabled,
                isError = isError,
                interactionSource = interactionSource,
                colors = TextFieldDefaults.textFieldColors(
                    backgroundColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent
                )
            )
        }
        // The value is a plain String owned by the caller. Typing only shows up if the caller
        // stores the new string and passes it back as value on the next recomposition.
        BasicTextField(
            value = value,
            onValueChange = { newValue ->
                onValueChange(newValue)
            },
            modifier = textFieldModifier,
            enabled = enabled,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
            decorationBox = { innerTextField ->
                TextFieldDefaults.TextFieldDecorationBox(
                    value = value,
                    innerTextField = innerTextField,
                    enabled = enabled,
                    singleLine = singleLine,
                    visualTransformation = visualTransformation,
                    interactionSource = interactionSource,
                    placeholder = { Text(hint) },
                    leadingIcon = leadingIcon,
                    trailingIcon = trailingIcon
                )
            }
        )
    }

    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    fun ChatTextField(
        lightTheme: Boolean,
        value: String,
        placeholder: @Composable () -> Unit,
        enabled: Boolean = true,
        singleLine: Boolean = true,
        visualTransformation: VisualTransformation = VisualTransformation.None,
        interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
        isError: Boolean = false,
        keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
        keyboardActions: KeyboardActions = KeyboardActions.Default,
        leadingIcon: (@Composable () -> Unit)? = null,
        trailingIcon: (@Composable () -> Unit)? = null,
        onValueChange: (String) -> Unit,
        modifier: Modifier,
        textStyle: TextStyle
    ) {
        // Same transparent indicator setup as CustomTextField, so the chat field also draws no
        // underline.
        val textFieldModifier = with(TextFieldDefaults) {
            modifier.indicatorLine(
                enabled = enabled,
                isError = isError,
                interactionSource = interactionSource,
                colors = TextFieldDefaults.textFieldColors(
                    backgroundColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent
                )
            )
        }
        // The cursor is black in a light theme and white in a dark one, so it contrasts with the
        // background.
        val cursorBrush = SolidColor(if (lightTheme) Color.Black else Color.White)
        BasicTextField(
            value = value,
            onValueChange = { newValue ->
                onValueChange(newValue)
            },
            modifier = textFieldModifier,
            enabled = enabled,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
            cursorBrush = cursorBrush,
            decorationBox = { innerTextField ->
                TextFieldDefaults.TextFieldDecorationBox(
                    value = value,
                    innerTextField = innerTextField,
                    enabled = enabled,
                    singleLine = singleLine,
                    visualTransformation = visualTransformation,
                    interactionSource = interactionSource,
                    placeholder = placeholder,
                    leadingIcon = leadingIcon,
                    trailingIcon = trailingIcon
                )
            }
        )
    }

    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    fun CustomTextFieldForSearch(
        textFieldValue: MutableState<TextFieldValue>,
        keyboardDone: Boolean = false,
        enabled: Boolean = true,
        singleLine: Boolean = true,
        visualTransformation: VisualTransformation = VisualTransformation.None,
        interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
        isError: Boolean = false,
        keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
        keyboardActions: KeyboardActions = KeyboardActions.Default,
        leadingIcon: (@Composable () -> Unit)? = null,
        trailingIcon: (@Composable () -> Unit)? = null,
        placeholder: (@Composable () -> Unit)? = null,
        onValueChange: (String) -> Unit,
        modifier: Modifier,
        style: TextStyle
    ) {
        // Default textFieldColors are used here, so, unlike the other two fields, this one draws
        // the Material underline, which changes with focus and error.
        val textFieldModifier = with(TextFieldDefaults) {
            modifier.indicatorLine(
                enabled = enabled,
                isError = isError,
                interactionSource = interactionSource,
                colors = TextFieldDefaults.textFieldColors()
            )
        }
        // With keyboardDone, the keyboard's action key runs onDone whatever imeAction it shows
        // (a Search key would otherwise look for onSearch).
        val actions = if (keyboardDone) {
            // onAny sends every IME action to onDone, with this being the keyboard action scope.
            // Other handlers in keyboardActions are not used, and a missing onDone means the key
            // does nothing.
            KeyboardActions(onAny = { keyboardActions.onDone?.invoke(this) })
        } else {
            // Without keyboardDone, each IME action goes to its matching handler in
            // keyboardActions.
            keyboardActions
        }
        // Holding a TextFieldValue keeps cursor position and selection across recompositions,
        // which a plain String field cannot do.
        BasicTextField(
            value = textFieldValue.value,
            onValueChange = { newValue ->
                textFieldValue.value = newValue
                onValueChange(newValue.text)
            },
            modifier = textFieldModifier,
            enabled = enabled,
            textStyle = style,
            keyboardOptions = keyboardOptions,
            keyboardActions = actions,
            singleLine = singleLine,
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
            decorationBox = { innerTextField ->
                TextFieldDefaults.TextFieldDecorationBox(
                    value = textFieldValue.value.text,
                    innerTextField = innerTextField,
                    enabled = enabled,
                    singleLine = singleLine,
                    visualTransformation = visualTransformation,
                    interactionSource = interactionSource,
                    placeholder = placeholder,
                    leadingIcon = leadingIcon,
                    trailingIcon = trailingIcon
                )
            }
        )
    }

    @Composable
    fun ImageByIconWithColor(
        iconWithColor: IconWithColor,
        contentDescription: String,
        modifier: Modifier
    ) {
        // Previews draw nothing here, because turning the icon into a drawable needs a runtime
        // context.
        if (LocalInspectionMode.current) {
            return
        }

        val context = LocalContext.current
        // The bitmap is built once per IconWithColor and reused until a different icon comes in.
        val imageBitmap = remember(iconWithColor) {
            iconWithColor.toDrawable(context).toBitmap().asImageBitmap()
        }
        Image(
            BitmapPainter(imageBitmap),
            contentDescription = contentDescription,
            modifier = modifier
        )
    }

    @Composable
    fun ImageByIconRes(
        resId: Int,
        contentDescription: String,
        modifier: Modifier,
        colorFilter: ColorFilter? = null
    ) {
        // painterResource loads the resource itself, so this one also draws in previews.
        Image(
            painterResource(resId),
            contentDescription = contentDescription,
            modifier = modifier,
            colorFilter = colorFilter
        )
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun ActionIconByIconRes(
        scale: Float,
        theme: Theme,
        count: String,
        caption: String,
        iconResId: Int,
        onClick: () -> Unit,
        onLongClick: () -> Unit,
        onClickText: () -> Unit = {},
        onLongClickText: () -> Unit = {}
    ) {
        // The touch target is a 25 dp box around a 20 dp centred icon, scaled by scale, so taps
        // near the icon's edge still hit.
        Box(
            modifier = Modifier
                .size(25.dp * scale)
                .combinedClickable(onLongClick = onLongClick, onClick = onClick)
        ) {
            ImageByIconRes(
                iconResId,
                caption,
                Modifier
                    .size(20.dp * scale)
                    .align(Alignment.Center)
            )
        }

        // The count is emitted as a sibling of the icon box, not inside it, so the caller's layout
        // (usually a Row) decides where it sits.
        ActionIconTextArea(count, scale, theme, onClickText, onLongClickText)
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun ActionIcon(
        scale: Float,
        showCaptionAsText: Boolean,
        theme: Theme,
        count: String,
        caption: String,
        iconWithColor: IconWithColor,
        onClick: () -> Unit,
        onLongClick: () -> Unit,
        onClickText: () -> Unit,
        onLongClickText: () -> Unit = {}
    ) {
        // In the caption form the caption text is emitted with no click handlers; onClick and
        // onLongClick are only attached to the icon image in the other branch.
        if (showCaptionAsText) {
            Text(
                caption,
                style = TextStyle(
                    color = theme.dateTextColor.toColor,
                    fontSize = 12.sp * scale,
                    fontFamily = TPComposeFontProvider.myFontFamily
                )
            )
        } else {
            // The icon is 25 dp times scale and is itself the click target.
            ImageByIconWithColor(
                iconWithColor,
                caption,
                Modifier
                    .size(25.dp * scale)
                    .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            )
        }

        ActionIconTextArea(count, scale, theme, onClickText, onLongClickText)
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun ActionIconTextArea(
        count: String,
        scale: Float,
        theme: Theme,
        onClickText: () -> Unit,
        onLongClickText: () -> Unit
    ) {
        // The check is an exact string match, so only "0" hides the count. For example, "12" shows
        // "12 ", while "" or "00" still show as text.
        if (count != "0") {
            // The trailing space separates the count from the next icon, and the count text has
            // its own click and long-click handlers.
            Text(
                "$count ",
                modifier = Modifier.combinedClickable(onLongClick = onLongClickText, onClick = onClickText),
                style = TextStyle(
                    color = theme.dateTextColor.toColor,
                    fontSize = 12.sp * scale,
                    fontFamily = TPComposeFontProvider.myFontFamily
                )
            )
        } else {
            // A zero count leaves a 6 dp gap times scale, so icons without counts still sit apart.
            Spacer(
                modifier = Modifier.width(6.dp * scale)
            )
        }
    }

    @Composable
    fun DotActionIcon(
        theme: Theme,
        scale: Float,
        onClick: () -> Unit,
        onLongClick: () -> Unit
    ) {
        // The overflow icon changes with the theme's lightness so it stays visible on the
        // background.
        val menuImageResId = if (theme.isLightTheme) {
            com.fennoria.common.R.drawable.ic_menu_moreoverflow_normal_holo_light
        } else {
            com.fennoria.common.R.drawable.ic_menu_moreoverflow_normal_holo_dark
        }
        DrawableIcon(
            menuImageResId,
            "menu",
            scale,
            onClick = { onClick() },
            onLongClick = {
                println("Menu Long Clicked")
                onLongClick()
            }
        )
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun DrawableIcon(
        resId: Int,
        contentDescription: String,
        scale: Float,
        onClick: () -> Unit,
        onLongClick: () -> Unit
    ) {
        // Previews draw nothing here, because the bitmap is decoded from resources at runtime.
        if (LocalInspectionMode.current) {
            return
        }

        val context = LocalContext.current
        // The bitmap is decoded once per resource id and kept across recompositions.
        val imageBitmap = remember(resId) {
            ImageBitmap.imageResource(context.resources, resId)
        }
        // The 2 dp padding comes before size, so the drawn and clickable area is 26 dp times scale
        // inside a 30 dp footprint at scale 1.
        Image(
            BitmapPainter(imageBitmap),
            contentDescription = contentDescription,
            modifier = Modifier
                .padding(2.dp)
                .size(26.dp * scale)
                .combinedClickable(onLongClick = onLongClick, onClick = onClick)
        )
    }

    @Composable
    fun resolveUserIconPainter(url: String?, defaultIcon: IconWithColor = TPIcons.blueskyUser): Painter {
        // Previews get the launcher icon, so layouts still show an image where the user icon would
        // be.
        if (LocalInspectionMode.current) {
            return painterResource(R.drawable.ic_launcher)
        }

        // No URL means the default icon, built as a bitmap once per icon. Otherwise Coil loads the
        // URL asynchronously and the painter updates when the image arrives.
        return if (url == null) {
            val context = LocalContext.current
            val imageBitmap = remember(defaultIcon) {
                defaultIcon.toDrawable(context).toBitmap().asImageBitmap()
            }
            BitmapPainter(imageBitmap)
        } else {
            rememberAsyncImagePainter(url)
        }
    }

    @Composable
    fun CountItem(count: String, text: String, onClick: () -> Unit, scale: Float, theme: Theme) {
        // The same interaction source goes to both the indication and MyClickableText, so the
        // ripple reflects whatever interactions are emitted on it.
        val interactionSource = remember { MutableInteractionSource() }
        // The map stays empty because this text has no inline icons; it is passed only because
        // MyClickableText takes one.
        val inlineContentMap = LinkedHashMap<String, InlineTextContent>()

        // The count is bold in the title colour and the label in the date colour. For example,
        // count "5" and text "likes" give "5 likes".
        val annotatedString = buildAnnotatedString {
            withStyle(
                SpanStyle(
                    color = theme.titleTextColor.toColor,
                    fontSize = 12.sp * scale,
                    fontWeight = FontWeight.Bold,
                    fontFamily = TPComposeFontProvider.myFontFamily
                )
            ) {
                append(count)
            }
            withStyle(
                SpanStyle(
                    color = theme.dateTextColor.toColor,
                    fontSize = 12.sp * scale,
                    fontFamily = TPComposeFontProvider.myFontFamily
                )
            ) {
                append(" $text")
            }
        }

        // The base style, 11 sp in the body colour, only applies where no span overrides it, and
        // both appended parts carry their own spans.
        val style = TextStyle(
            color = theme.bodyTextColor.toColor,
            fontSize = 11.sp * scale,
            fontFamily = TPComposeFontProvider.myFontFamily
        )

        MyClickableText(
            text = annotatedString,
            modifier = Modifier
                .indication(interactionSource, LocalIndication.current)
                .padding(8.dp),
            textStyle = style,
            onClick = { _, _, _ -> onClick() },
            onLongClick = { _, _, _ -> },
            inlineContent = inlineContentMap,
            interactionSource = interactionSource
        )
    }

    @Composable
    fun NameRowAreaWithText(
        annotatedString: AnnotatedString,
        inlineContentMap: Map<String, InlineTextContent>,
        date: Date?,
        updatedDate: Date? = null,
        onClickDate: (() -> Unit)? = null,
        scale: Float,
        theme: Theme,
        nameColor: TPColor
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The name's colour comes from nameColor, not from the theme, and its size is 13 sp
            // times scale.
            val nameStyle = TextStyle(
                color = Color(nameColor.value),
                fontSize = 13.sp * scale,
                fontFamily = TPComposeFontProvider.myFontFamily
            )
            // A null weight leaves the weight from the style, so bold is only forced when the
            // bold-name setting is on.
            val fontWeight = if (TPConfig.boldName.value) FontWeight.Bold else null
            // weight(1f) gives the name whatever width the date leaves, so the date keeps its
            // natural width and the name wraps to at most three lines.
            Text(
                annotatedString,
                modifier = Modifier
                    .padding(end = 4.dp)
                    .weight(1f),
                fontWeight = fontWeight,
                textAlign = TextAlign.Start,
                maxLines = 3,
                inlineContent = inlineContentMap,
                style = nameStyle
            )

            val context = LocalContext.current
            // Without a date no date text is drawn at all, and updatedDate is ignored.
            if (date != null) {
                // The updated date goes on a second line in parentheses, giving text in the form
                // "date\n(updated)".
                val dateText = buildString {
                    append(TPDateTimeUtil.formatDateTextOrElapsedTime(context, date).toString())
                    if (updatedDate != null) {
                        append("\n")
                        append("(" + TPDateTimeUtil.formatDateTextOrElapsedTime(context, updatedDate).toString() + ")")
                    }
                }
                val dateStyle = TextStyle(
                    color = theme.dateTextColor.toColor,
                    fontSize = 12.sp * scale,
                    fontFamily = TPComposeFontProvider.myFontFamily
                )
                // The date becomes clickable only when onClickDate is given.
                val dateModifier = if (onClickDate != null) {
                    Modifier.clickable { onClickDate() }
                } else {
                    Modifier
                }
                Text(
                    dateText,
                    modifier = dateModifier,
                    textAlign = TextAlign.End,
                    style = dateStyle
                )
            }
        }
    }

    fun AnnotatedString.Builder.addUrlStyle(theme: Theme, start: Int, end: Int) {
        // The range is start inclusive and end exclusive, as AnnotatedString.Builder.addStyle
        // expects. It should cover text already appended.
        addStyle(
            SpanStyle(
                color = theme.urlColor.toColor,
                textDecoration = TextDecoration.Underline
            ),
            start,
            end
        )
    }

    fun AnnotatedString.Builder.appendDrawableResourceInlineContent(
        inlineContentMap: MutableMap<String, InlineTextContent>,
        resId: Int,
        inlineContentId: String,
        size: TextUnit = 1.2.em,
        modifier: Modifier = Modifier
    ) {
        // The alternate text "[id]" stands in the string for the icon, and Text swaps it for the
        // content registered under the same id.
        appendInlineContent(inlineContentId, "[$inlineContentId]")
        // The map is keyed by id, so a second icon appended under the same id replaces the first,
        // and every occurrence then draws the last one.
        inlineContentMap[inlineContentId] = InlineTextContent(
            Placeholder(size, size, PlaceholderVerticalAlign.TextCenter)
        ) {
            // The placeholder is square, size by size, with a default of 1.2 em relative to the
            // surrounding font size.
            ImageByIconRes(resId, inlineContentId, modifier)
        }
    }

    fun AnnotatedString.Builder.appendIconInlineContent(
        inlineContentMap: MutableMap<String, InlineTextContent>,
        iconWithColor: IconWithColor,
        inlineContentId: String,
        size: TextUnit = 1.2.em,
        modifier: Modifier = Modifier
    ) {
        appendInlineContent(inlineContentId, "[$inlineContentId]")
        // The icon composable runs only when Text lays out the placeholder. If the map never
        // reaches Text, only the alternate text is left.
        inlineContentMap[inlineContentId] = InlineTextContent(
            Placeholder(size, size, PlaceholderVerticalAlign.TextCenter)
        ) {
            ImageByIconWithColor(iconWithColor, inlineContentId, modifier)
        }
    }

    fun AnnotatedString.Builder.appendIconInlineContentWithPreview(
        inlineContentMap: MutableMap<String, InlineTextContent>,
        isPreview: Boolean,
        iconWithColor: IconWithColor,
        inlineContentId: String,
        size: TextUnit = 1.2.em,
        modifier: Modifier = Modifier
    ) {
        // In a preview the map is left untouched and the id is written as italic text in
        // parentheses.
        if (isPreview) {
            // Inline content cannot be rendered in previews, so show the id instead
            withStyle(SpanStyle(fontSize = 12.sp, fontStyle = FontStyle.Italic)) {
                append("($inlineContentId)")
            }
        } else {
            // At runtime the regular icon path registers the icon under inlineContentId.
            appendIconInlineContent(inlineContentMap, iconWithColor, inlineContentId, size, modifier)
        }
    }

    fun AnnotatedString.Builder.appendIconWithCount(
        inlineContentMap: MutableMap<String, InlineTextContent>,
        isPreview: Boolean,
        icon: IconWithColor,
        inlineContentId: String,
        scale: Float,
        theme: Theme,
        count: Int?
    ) {
        // The placeholder is 1.2 em times scale, while the image modifier asks for 25 dp times
        // scale, so the icon fills the placeholder box it is laid out in.
        appendIconInlineContentWithPreview(
            inlineContentMap,
            isPreview,
            icon,
            inlineContentId,
            1.2.em * scale,
            Modifier.size(25.dp * scale)
        )
        withStyle(
            SpanStyle(
                color = theme.dateTextColor.toColor,
                fontSize = 12.sp * scale
            )
        ) {
            // A null count leaves only the trailing space. For example, count 3 gives "3 " after
            // the icon, and null gives " ".
            append("${count ?: ""} ")
        }
    }

    fun AnnotatedString.Builder.appendUserIcon(
        inlineContentMap: MutableMap<String, InlineTextContent>,
        url: String?,
        inlineContentId: String,
        contentDescription: String,
        scale: Float
    ) {
        // At scale 1 the image box is 22 dp with 4 dp of padding, so the face is drawn 14 dp
        // across inside a 1.2 em placeholder.
        val iconSize = 22.dp * scale
        val size = 1.2.em * scale
        appendUserIcon(
            inlineContentMap,
            url,
            inlineContentId,
            contentDescription,
            Modifier
                .size(iconSize)
                .padding(4.dp)
                .clipIfUseRoundedThumbnail(),
            size
        )
    }

    fun AnnotatedString.Builder.appendUserIcon(
        inlineContentMap: MutableMap<String, InlineTextContent>,
        url: String?,
        inlineContentId: String,
        contentDescription: String,
        modifier: Modifier,
        size: TextUnit,
        verticalAlign: PlaceholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
    ) {
        // Same id scheme as the icon helpers: the string holds the id and the map holds the image,
        // which is drawn only when Text lays out the placeholder.
        appendInlineContent(inlineContentId, "[$inlineContentId]")
        inlineContentMap[inlineContentId] = InlineTextContent(
            Placeholder(size, size, verticalAlign)
        ) {
            // resolveUserIconPainter runs inside the inline composable, so a null URL gives the
            // default user icon and a URL is loaded asynchronously.
            Image(
                resolveUserIconPainter(url),
                contentDescription = contentDescription,
                modifier = modifier
            )
        }
    }

    fun calcLineHeight(fontSize: TextUnit): TextUnit {
        // The line height is 1.2 times the font size, times the configured line spacing scale. For
        // example, 14 sp with a scale of 1.5 gives 25.2 sp.
        return (fontSize * 1.2f) * TPConfig.lineSpacingScale
    }

    fun Modifier.clipIfUseRoundedThumbnail(): Modifier {
        // The setting is read when the modifier is built, so a change only reaches modifiers built
        // afterwards.
        return if (TPConfig.useRoundedThumbnail.value) {
            clip(CircleShape)
        } else {
            this
        }
    }

    @Composable
    fun rememberActualThumbnailSizeDp(): Dp {
        // Reading the value here makes it the remember key, so the size is only recomputed when
        // the setting changes.
        val thumbnailSizeDip = TPConfig.thumbnailSizeDip.value
        // For example, a stored value of 2064 gives 64.dp.
        return remember(thumbnailSizeDip) {
            // Only the last three digits hold the size
            (TPConfig.thumbnailSizeDip.value % 1000).dp
        }
    }

    fun Modifier.tapEx(
        startOffset: Dp,
        onClickBody: (Float) -> Unit,
        onLongClick: (Float) -> Unit,
        interactionSource: MutableInteractionSource
    ): Modifier = pointerInput(startOffset, onClickBody, onLongClick, interactionSource) {
        // Callbacks receive the tap x as a fraction of the width past startOffset (the icon
        // column), which the tap-area actions split into left, centre and right
        this.tapEx(startOffset, onLongClick, interactionSource, onClickBody)
    }
}
