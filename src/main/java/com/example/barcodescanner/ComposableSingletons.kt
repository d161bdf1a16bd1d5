/*
 * Holds the fixed pieces of Compose UI that the finish summary, history, saved-work preview and
 * start-new dialogs pass into their slots: button labels, dialog titles and body text, and
 * coloured section headers for lazy lists. Each piece is a val holding a composable lambda, so it
 * is created once, when its holder object is first initialised, and the same instance is reused on
 * every call. The receiver type of each lambda decides where it can be passed: RowScope for
 * row-shaped content such as button bodies, LazyItemScope for item blocks of a lazy list, and no
 * receiver for plain slots such as a dialog title or text.
 */
package com.example.barcodescanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Top-level holder; it carries no state of its own and only groups the nested object below, whose
 * vals are read-only after initialisation.
 */
internal object ComposableSingletons {

    // Static composable lambdas used by RackviaDialogsFinish.kt.
    object RackviaDialogsFinishKt {

        /**
         * RowScope-receiver labels like this one can be passed only where a RowScope content
         * lambda is expected, for example a Material3 Button body; they cannot be passed to a
         * plain title slot.
         */
        internal val archivePreviewPreviousLabel: @Composable RowScope.() -> Unit = {
            Text(text = "ANKSTESNIS PUSLAPIS")
        }

        internal val historyNextLabel: @Composable RowScope.() -> Unit = {
            Text(text = "KITOS")
        }

        /**
         * The label starts with an escaped UTF-16 surrogate pair followed by two spaces, so the
         * character and the words stay spaced apart; finishAndSaveLabel below follows the same
         * layout.
         */
        internal val finishContinueScanningLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "\uD83D\uDCF7  TĘSTI SKENAVIMĄ"
            )
        }

        internal val archivePreviewReexportLabel: @Composable RowScope.() -> Unit = {
            Text(text = "EKSPORTUOTI TSV DAR KARTĄ")
        }

        internal val historyCloseLabel: @Composable RowScope.() -> Unit = {
            Text(text = "UŽDARYTI")
        }

        /**
         * Same text as historyCloseLabel, but it is a separate val, so editing one label leaves
         * the other dialog's button unchanged.
         */
        internal val archivePreviewCloseLabel: @Composable RowScope.() -> Unit = {
            Text(text = "UŽDARYTI")
        }

        internal val finishAndSaveLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "\uD83D\uDCBE  GALUTINAI UŽBAIGTI IR IŠSAUGOTI"
            )
        }

        /**
         * Has no receiver, so it fits a plain composable slot rather than a row or a list item.
         */
        internal val finishPreparingText: @Composable () -> Unit = {
            Text(text = "Ruošiama suvestinė…")
        }

        /**
         * The only list header here without a leading Spacer, so it sits flush with whatever comes
         * before it. On its light background it keeps the theme's default text colour instead of
         * forcing white.
         */
        internal val finishMissingHeader: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = "TRŪKSTA",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFFFF99))
                    .padding(8.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }

        /**
         * Emits two children into one lazy item: an 8.dp Spacer, then the full-width banner.
         * Together they form the gap between this section and the previous one, so removing the
         * Spacer makes the banners touch.
         */
        internal val finishExtraHeader: @Composable LazyItemScope.() -> Unit = {
            Spacer(
                modifier = Modifier
                    .height(8.dp),
            )
            Text(
                text = "PER DAUG",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFC00000))
                    .padding(8.dp),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
        }

        internal val historyTitle: @Composable () -> Unit = {
            Text(text = "Darbų istorija")
        }

        internal val historySearchLabel: @Composable () -> Unit = {
            Text(text = "Paieška pagal prekės numerį")
        }

        internal val historySearchPlaceholder: @Composable () -> Unit = {
            Text(text = "Darbuotojas, failas, režimas arba data")
        }

        /**
         * Uses a fixed muted colour instead of the theme colour, so it does not follow theme
         * changes.
         */
        internal val historyNoMoreText: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = "Daugiau darbų nerasta.",
                color = Color(0xFF526278),
            )
        }

        internal val historyPreviousLabel: @Composable RowScope.() -> Unit = {
            Text(text = "ANKSTESNĖS")
        }

        internal val archivePreviewNextLabel: @Composable RowScope.() -> Unit = {
            Text(text = "KITAS")
        }

        /**
         * An empty composable that emits no UI; passing it fills a slot while drawing nothing
         * there.
         */
        internal val `lambda$-1881718161`: @Composable () -> Unit = {}

        internal val `lambda$-1471107795`: @Composable () -> Unit = {}

        internal val finishMissingEditLabel: @Composable RowScope.() -> Unit = {
            Text(text = "KOREGUOTI")
        }

        internal val startNewPickFolderLabel: @Composable RowScope.() -> Unit = {
            Text(text = "PASIRINKTI REZULTATŲ APLANKĄ")
        }

        internal val startNewSaveCurrentLabel: @Composable RowScope.() -> Unit = {
            Text(text = "IŠSAUGOTI DABARTINĮ DARBĄ")
        }

        internal val startNewCancelLabel: @Composable RowScope.() -> Unit = {
            Text(text = "ATŠAUKTI")
        }

        internal val startNewTitle: @Composable () -> Unit = {
            Text(text = "Pradėti naują darbą?")
        }

        internal val startNewText: @Composable () -> Unit = {
            Text(
                text = "Dabartinė sesija dar nebaigta. Kad neprarastumėte suskaičiuotų ir padėtų prekių duomenų, ją pirmiausia reikia išsaugoti ir uždaryti. Tik tada galėsite importuoti kitą failą."
            )
        }

        internal val archivePreviewTitle: @Composable () -> Unit = {
            Text(text = "Išsaugoto darbo rezultatai")
        }

        internal val finishExtraEditLabel: @Composable RowScope.() -> Unit = {
            Text(text = "KOREGUOTI")
        }

        /**
         * Built the same way as finishExtraHeader, a Spacer plus a full-width banner with white
         * text, and it reuses the same background value, so the two sections look alike except for
         * their wording.
         */
        internal val finishTooMuchPutAwayHeader: @Composable LazyItemScope.() -> Unit = {
            Spacer(
                modifier = Modifier
                    .height(8.dp),
            )
            Text(
                text = "PER DAUG PADĖTA",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFC00000))
                    .padding(8.dp),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
        }

        internal val finishTooMuchPutAwayEditLabel: @Composable RowScope.() -> Unit = {
            Text(text = "KOREGUOTI")
        }

        /**
         * Dark banner background with white text; the fully opaque alpha byte (leading FF) keeps
         * list rows behind it from showing through.
         */
        internal val finishNotPutAwayHeader: @Composable LazyItemScope.() -> Unit = {
            Spacer(
                modifier = Modifier
                    .height(8.dp),
            )
            Text(
                text = "NEPADĖTA",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF1976D2))
                    .padding(8.dp),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
        }

        internal val finishShowAllLabel: @Composable RowScope.() -> Unit = {
            Text(text = "RODYTI VISUS NEATITIKIMUS")
        }

        /**
         * Shows the same text as finishTitle, so the dialog title stays the same between the
         * preparing state and the finished state; keep the two in step if either changes.
         */
        internal val finishTitleWhilePreparing: @Composable () -> Unit = {
            Text(text = "Darbo suvestinė")
        }

        internal val finishTitle: @Composable () -> Unit = {
            Text(text = "Darbo suvestinė")
        }

        internal val `lambda$-1139240522`: @Composable () -> Unit = {}

        internal val finishExtraFoundEditLabel: @Composable RowScope.() -> Unit = {
            Text(text = "KOREGUOTI")
        }

        /**
         * Same text as the other edit labels, kept under this name as it stands; it is independent
         * of finishExtraFoundEditLabel and the rest.
         */
        internal val `lambda$-277196057`: @Composable RowScope.() -> Unit = {
            Text(text = "KOREGUOTI")
        }

        /**
         * White text on a dark banner, with the same Spacer-then-Text order as the other section
         * headers after the first.
         */
        internal val finishChangedLocationHeader: @Composable LazyItemScope.() -> Unit = {
            Spacer(
                modifier = Modifier
                    .height(8.dp),
            )
            Text(
                text = "ZONA PAKEISTA",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF7B1FA2))
                    .padding(8.dp),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
        }

        internal val finishChangedLocationEditLabel: @Composable RowScope.() -> Unit = {
            Text(text = "KOREGUOTI")
        }

        /**
         * Follows the same Spacer, full-width background and padding pattern as the other
         * non-first headers; only the wording and colour differ.
         */
        internal val finishExtraFoundHeader: @Composable LazyItemScope.() -> Unit = {
            Spacer(
                modifier = Modifier
                    .height(8.dp),
            )
            Text(
                text = "PAPILDOMAI RASTA",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF9A4A06))
                    .padding(8.dp),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
        }

        internal val finishNoLocationEditLabel: @Composable RowScope.() -> Unit = {
            Text(text = "KOREGUOTI")
        }

        /**
         * Light background, so, like finishMissingHeader, it keeps the default text colour, while
         * the dark-background headers set white explicitly for contrast.
         */
        internal val finishNoLocationHeader: @Composable LazyItemScope.() -> Unit = {
            Spacer(
                modifier = Modifier
                    .height(8.dp),
            )
            Text(
                text = "NEPRISKIRTA VIETA",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFFB74D))
                    .padding(8.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
