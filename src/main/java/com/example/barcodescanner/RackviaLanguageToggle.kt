/*
 * Draws a two-segment language switch: a rounded grey track holding one text chip per language
 * code, with the active chip filled dark and lettered white. A chip's click is turned off when
 * that chip is already selected or when the whole toggle is disabled, so onSelect only ever
 * receives a code other than the current one.
 */
package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The LT / EN switch of the header and of Settings. [language] is the active code; tapping the
 * other code passes it to [onSelect]. While [enabled] is false neither code reacts.
 */
@Composable
fun RackviaLanguageToggle(
    language: String,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .background(Color(0xFFE8ECF2), RoundedCornerShape(14.dp))
            .padding(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The list order fixes LT on the left and EN on the right.
        for (code in listOf(RACKVIA_LANG_LT, RACKVIA_LANG_EN)) {
            // The comparison is exact, so a language value matching neither constant leaves both
            // chips unselected and both clickable.
            val selected = language == code
            Text(
                code.uppercase(),
                modifier = Modifier
                    .background(if (selected) Color(0xFF12356E) else Color.Transparent, RoundedCornerShape(12.dp))
                    .clickable(enabled = enabled && !selected) { onSelect(code) }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = if (selected) Color.White else Color(0xFF3A414C),
            )
        }
    }
}
