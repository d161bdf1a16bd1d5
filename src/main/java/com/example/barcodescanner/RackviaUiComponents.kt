/*
 * Shared Jetpack Compose pieces for the scanner screens: headers, tappable tiles, a count card, a
 * keyboard-focus helper and two single-line text helpers. Tiles take a selected flag that both
 * styles them and turns their click handler on or off. RackviaCompactTile can route its title
 * through RackviaFileNameText, which relies on rackviaSplitFileExtension to keep a short extension
 * visible while the base name is cut with an ellipsis. RackviaFitText keeps its own size state and
 * repeats layout until the text fits. RackviaAutoFocusKeyboard needs the same FocusRequester that
 * is attached to a text field elsewhere on the screen.
 */
package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Keyboard settings for free-text fields: no capitalization, no autocorrect, and the password
 * keyboard type. This only picks the keyboard; it does not mask what is typed.
 */
val RACKVIA_TEXT_KEYBOARD = KeyboardOptions(
    capitalization = KeyboardCapitalization.None,
    autoCorrectEnabled = false,
    keyboardType = KeyboardType.Password
)

@Composable
fun RackviaStepHeader(step: Int, title: String, description: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            title,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        // A blank or whitespace-only description drops both the text and its spacer, so the header
        // collapses to the title alone.
        if (description.isNotBlank()) {
            Spacer(Modifier.height(5.dp))
            Text(
                description,
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFF526278)
            )
        }
    }
}

@Composable
fun RackviaActionTile(
    iconText: String,
    title: String,
    description: String,
    color: Color,
    selected: Boolean = true,
    onClick: () -> Unit
) {
    // When selected is false the tile ignores taps and is drawn grey, with no elevation and no
    // trailing arrow, so callers use it as a disabled option.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable(enabled = selected, onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        tonalElevation = if (selected) 2.dp else 0.dp,
        color = if (selected) color.copy(alpha = 0.10f) else Color(0xFFF0F1F3)
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 17.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(56.dp).background(if (selected) color.copy(alpha = 0.16f) else Color(0xFFE0E2E5), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center
            ) { Text(iconText, fontSize = 27.sp) }
            Spacer(Modifier.width(14.dp))
            // The weighted column takes all width left after the icon box, which keeps the arrow
            // pinned to the right edge however long the text is.
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = if (selected) Color(0xFF172A44) else Color(0xFF77808E),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (selected) Color(0xFF526278) else Color(0xFF8B929C)
                )
            }
            if (selected) {
                Spacer(Modifier.width(7.dp))
                Text(
                    "›",
                    color = color,
                    fontSize = 31.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
fun RackviaCompactHeader(title: String, subtitle: String = "") {
    Column(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 10.dp)) {
        Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1C2533))
        if (subtitle.isNotBlank()) {
            Spacer(Modifier.height(3.dp))
            Text(subtitle, fontSize = 13.sp, color = Color(0xFF59697C))
        }
    }
}

@Composable
fun RackviaCompactTile(
    iconText: String,
    title: String,
    description: String,
    color: Color,
    selected: Boolean = true,
    isFileName: Boolean = false,
    onClick: () -> Unit
) {
    // Unlike RackviaActionTile, this tile always shows the arrow, and its icon box keeps a faded
    // form of the given colour when not selected.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(enabled = selected, onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) color.copy(alpha = 0.075f) else Color(0xFFF1F2F4)
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(44.dp).background(color.copy(alpha = if (selected) 0.15f else 0.08f), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) { Text(iconText, fontSize = 21.sp) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // File names go through RackviaFileNameText so the extension stays visible on one
                // line; other titles may wrap to two lines and then end in an ellipsis.
                if (isFileName) RackviaFileNameText(title, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color(0xFF18304F))
                else Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color(0xFF18304F), maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (description.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(description, fontSize = 12.sp, color = Color(0xFF5A6A7D), maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.width(6.dp))
            Text("›", fontSize = 23.sp, color = color)
        }
    }
}

@Composable
fun RackviaSummaryMetric(label: String, value: Int, color: Color, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(13.dp), color = color) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                label,
                fontSize = 12.sp,
                color = Color(0xFF536173),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            Text(value.toString(), fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1C2533))
            // The caption under the number is whatever rackviaLtRowsWord returns for the same
            // value, so it follows the count shown above it.
            Text(rackviaLtRowsWord(value), fontSize = 11.sp, color = Color(0xFF647488))
        }
    }
}

@Composable
fun RackviaAutoFocusKeyboard(focusRequester: FocusRequester, key: Any) {
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on key, so a new key cancels any retry loop still running and starts a fresh one. Each
    // attempt that fails waits 50 ms, so after 20 failures, about one second, it stops quietly
    // without showing the keyboard.
    LaunchedEffect(key) {
        // The focus target may not be attached yet, so retry for a short while.
        repeat(20) {
            // requestFocus throws while the target is not yet attached; runCatching turns that
            // into a failed attempt instead of a crash.
            val focused = runCatching { focusRequester.requestFocus() }.isSuccess
            if (focused) {
                keyboardController?.show()
                return@LaunchedEffect
            }
            delay(50)
        }
    }
}

@Composable
fun RackviaFitText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    minFontSize: TextUnit = 9.sp,
    fontWeight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified
) {
    // Both states are keyed on text and fontSize, so new text or a new base size restarts at full
    // size and hides the text again until it fits.
    var currentSize by remember(text, fontSize) { mutableStateOf(fontSize) }
    var ready by remember(text, fontSize) { mutableStateOf(false) }
    // Drawing is held back while the font size is shrunk to fit one line.
    Text(
        text,
        modifier = modifier.drawWithContent { if (ready) drawContent() },
        color = color,
        fontSize = currentSize,
        fontWeight = fontWeight,
        letterSpacing = letterSpacing,
        maxLines = 1,
        softWrap = false,
        onTextLayout = { layout ->
            if (layout.hasVisualOverflow && currentSize.value > minFontSize.value) {
                // Changing currentSize triggers a new layout, which calls onTextLayout again, so
                // the text shrinks by 10% per pass. From 12 sp with a 9 sp floor: 12, 10.8, 9.72,
                // 8.75; 8.75 is below the floor, so the loop stops there even if the text still
                // overflows. The last step can therefore go under minFontSize.
                currentSize = currentSize * 0.9f
            } else {
                // Set once the text fits or the floor is reached; only then does drawWithContent
                // draw it, so the shrinking passes never flash on screen.
                ready = true
            }
        }
    )
}

@Composable
fun RackviaFileNameText(
    name: String,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    color: Color = Color.Unspecified
) {
    val parts = rackviaSplitFileExtension(name)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight with fill = false lets the base name shrink and end in an ellipsis first, while
        // the extension text after it keeps its full width.
        Text(
            parts.first,
            modifier = Modifier.weight(1f, fill = false),
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
        // An empty extension, meaning the name was not split, adds no second Text, so the whole
        // name is handled by the first one.
        if (parts.second.isNotEmpty()) {
            Text(
                parts.second,
                color = color,
                fontSize = fontSize,
                fontWeight = fontWeight,
                maxLines = 1,
                softWrap = false
            )
        }
    }
}

fun rackviaSplitFileExtension(name: String): Pair<String, String> {
    // The last dot is used, so only the final suffix counts as the extension.
    val dot = name.lastIndexOf('.')
    // No split when there is no dot, the name starts with its only dot such as ".env", the dot is
    // last, or more than five characters follow it. For "scan.backup01", length 13 and dot 4, 13 -
    // 4 - 1 = 8 > 5, so the result is ("scan.backup01", "").
    if (dot <= 0 || dot == name.length - 1 || name.length - dot - 1 > 5) return name to ""
    // The extension keeps its dot: "rack.list.csv" has its last dot at 9 with 3 characters after
    // it, giving ("rack.list", ".csv").
    return name.substring(0, dot) to name.substring(dot)
}
