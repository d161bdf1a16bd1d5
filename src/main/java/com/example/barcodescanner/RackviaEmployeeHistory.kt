/*
 * Keeps a most-recent-first list of employee names, capped at 100, and shows it as selectable
 * buttons. Names are trimmed, runs of whitespace become one space, and duplicates are compared
 * case-insensitively. The list is round-tripped as a JSON array string through the parse and
 * encode functions, and the remember function updates it after a selection. The composable filters
 * by substring and reveals matches six at a time.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray

const val RACKVIA_EMPLOYEE_HISTORY_KEY = "rackvia_employee_history_v1"

fun rackviaCleanEmployeeName(raw: String): String =
    raw.trim().replace(Regex("\\s+"), " ")

fun rackviaRememberEmployee(existing: List<String>, selectedName: String): List<String> {
    val clean = rackviaCleanEmployeeName(selectedName)
    if (clean.isBlank()) return existing
    val duplicate = existing.firstOrNull { it.equals(clean, ignoreCase = true) }
    // A case-insensitive duplicate keeps its existing spelling and moves to the front; e.g.
    // ["Ona", "Jonas"] plus "  jonas " gives ["Jonas", "Ona"].
    val newest = listOf(duplicate ?: clean) + existing.filterNot { it.equals(clean, ignoreCase = true) }
    // Caps the list at 100 entries.
    return newest.take(100)
}

fun rackviaParseEmployeeHistory(raw: String?): List<String> {
    if (raw.isNullOrBlank()) return emptyList()
    return try {
        val arr = JSONArray(raw)
        buildList {
            // Only the first 100 array entries are read, matching the cap in the remember
            // function.
            for (i in 0 until minOf(arr.length(), 100)) {
                val clean = rackviaCleanEmployeeName(arr.optString(i, ""))
                // Blank names and case-insensitive repeats are skipped, so the earliest spelling
                // wins.
                if (clean.isNotBlank() && none { it.equals(clean, true) }) add(clean)
            }
        }
    } catch (_: Exception) {
        // Malformed JSON gives an empty history instead of throwing.
        emptyList()
    }
}

fun rackviaEncodeEmployeeHistory(names: List<String>): String =
    JSONArray(names).toString()

@Composable
fun RackviaEmployeeChoices(
    names: List<String>,
    nameFilter: String,
    onSelect: (String) -> Unit
) {
    // Starts at six and grows by six per tap; it is not reset when the filter changes.
    var visibleCount by remember { mutableStateOf(6) }
    // A blank filter keeps every name; otherwise the trimmed filter must appear anywhere in the
    // name.
    val filtered = names.filter { name ->
        nameFilter.isBlank() || name.contains(nameFilter.trim(), ignoreCase = true)
    }

    if (names.isNotEmpty()) {
        Text("Anksčiau naudoti darbuotojai", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))

        if (filtered.isEmpty()) {
            Text("Atitinkančio vardo nėra. Galite pridėti naują.", color = Color(0xFF526278))
        } else {
            filtered.take(visibleCount).forEach { name ->
                OutlinedButton(
                    onClick = { onSelect(name) },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
                ) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text("👤  $name", modifier = Modifier.weight(1f))
                        Text("PASIRINKTI", fontSize = 11.sp)
                    }
                }
            }
            if (filtered.size > visibleCount) {
                TextButton(onClick = { visibleCount += 6 }) {
                    // With 14 matches and 6 shown the label reads 8; after one tap 12 are shown
                    // and it reads 2.
                    Text("RODYTI DAUGIAU (${filtered.size - visibleCount})")
                }
            }
        }
        Spacer(Modifier.height(10.dp))
    } else {
        Text("Anksčiau naudotų vardų dar nėra. Įveskite naują vardą.", color = Color(0xFF526278))
        Spacer(Modifier.height(10.dp))
    }
}
