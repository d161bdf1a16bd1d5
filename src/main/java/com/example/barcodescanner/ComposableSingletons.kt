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
 * Each lambda is held in a val of an object, so it is created once and the same instance is passed
 * on every recomposition. An unchanged instance lets Compose treat the slot argument as equal and
 * skip it.
 */
internal object ComposableSingletons {

    // Static composable lambdas used by RackviaDialogsFinish.kt.
    object RackviaDialogsFinishKt {

        /**
         * The RowScope receiver matches the content slot of Material 3 buttons, so the vals of
         * this type can only be passed where a Row-scoped slot is expected.
         */
        internal val `lambda$1219158338`: @Composable RowScope.() -> Unit = {
            Text(text = "ANKSTESNIS PUSLAPIS")
        }

        internal val `lambda$1222352400`: @Composable RowScope.() -> Unit = {
            Text(text = "KITOS")
        }

        /**
         * The escape is one UTF-16 surrogate pair, so it renders as a single character followed by
         * two spaces before the label.
         */
        internal val `lambda$964394382`: @Composable RowScope.() -> Unit = {
            Text(
                text = "\uD83D\uDCF7  TĘSTI SKENAVIMĄ"
            )
        }

        internal val `lambda$152038072`: @Composable RowScope.() -> Unit = {
            Text(text = "EKSPORTUOTI TSV DAR KARTĄ")
        }

        internal val `lambda$1484469643`: @Composable RowScope.() -> Unit = {
            Text(text = "UŽDARYTI")
        }

        /**
         * This holds the same text as the val above but is a separate instance. Editing one label
         * leaves the other unchanged.
         */
        internal val `lambda$203519902`: @Composable RowScope.() -> Unit = {
            Text(text = "UŽDARYTI")
        }

        internal val `lambda$1521158738`: @Composable RowScope.() -> Unit = {
            Text(
                text = "\uD83D\uDCBE  GALUTINAI UŽBAIGTI IR IŠSAUGOTI"
            )
        }

        internal val `lambda$1292291402`: @Composable () -> Unit = {
            Text(text = "Ruošiama suvestinė…")
        }

        /**
         * This is the only section header with no leading Spacer, so it sits flush against
         * whatever comes before it. Background comes before padding, so the colour also fills the
         * 8 dp inset around the text. Swapping the order would leave an uncoloured 8 dp margin.
         */
        internal val `lambda$1448332047`: @Composable LazyItemScope.() -> Unit = {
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
         * The 8 dp Spacer sits above the header inside the same item, so the gap scrolls with this
         * header.
         */
        internal val `lambda$832684536`: @Composable LazyItemScope.() -> Unit = {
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

        internal val `lambda$-1748306833`: @Composable () -> Unit = {
            Text(text = "Darbų istorija")
        }

        internal val `lambda$-1623736629`: @Composable () -> Unit = {
            Text(text = "Paieška pagal prekės numerį")
        }

        internal val `lambda$-1806669120`: @Composable () -> Unit = {
            Text(text = "Darbuotojas, failas, režimas arba data")
        }

        /**
         * Color(Long) reads 0xAARRGGBB, so the leading FF keeps every colour literal here fully
         * opaque.
         */
        internal val `lambda$1233872917`: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = "Daugiau darbų nerasta.",
                color = Color(0xFF526278),
            )
        }

        internal val `lambda$-997956505`: @Composable RowScope.() -> Unit = {
            Text(text = "ANKSTESNĖS")
        }

        internal val `lambda$-1639877255`: @Composable RowScope.() -> Unit = {
            Text(text = "KITAS")
        }

        /**
         * This renders nothing. It is still a fixed instance, so passing it keeps the slot
         * argument stable.
         */
        internal val `lambda$-1881718161`: @Composable () -> Unit = {}

        internal val `lambda$-1471107795`: @Composable () -> Unit = {}

        /**
         * Several vals below show this same label. Each one is independent, so a wording change
         * has to be made in every one of them.
         */
        internal val `lambda$-2141487872`: @Composable RowScope.() -> Unit = {
            Text(text = "KOREGUOTI")
        }

        internal val `lambda$-450673031`: @Composable RowScope.() -> Unit = {
            Text(text = "PASIRINKTI REZULTATŲ APLANKĄ")
        }

        internal val `lambda$377693897`: @Composable RowScope.() -> Unit = {
            Text(text = "IŠSAUGOTI DABARTINĮ DARBĄ")
        }

        internal val `lambda$-182380648`: @Composable RowScope.() -> Unit = {
            Text(text = "ATŠAUKTI")
        }

        internal val `lambda$2076774877`: @Composable () -> Unit = {
            Text(text = "Pradėti naują darbą?")
        }

        internal val `lambda$1182839966`: @Composable () -> Unit = {
            Text(
                text = "Dabartinė sesija dar nebaigta. Kad neprarastumėte suskaičiuotų ir padėtų prekių duomenų, ją pirmiausia reikia išsaugoti ir uždaryti. Tik tada galėsite importuoti kitą failą."
            )
        }

        internal val `lambda$-575499302`: @Composable () -> Unit = {
            Text(text = "Išsaugoto darbo rezultatai")
        }

        internal val `lambda$-428873179`: @Composable RowScope.() -> Unit = {
            Text(text = "KOREGUOTI")
        }

        internal val `lambda$453491731`: @Composable LazyItemScope.() -> Unit = {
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

        internal val `lambda$-353034618`: @Composable RowScope.() -> Unit = {
            Text(text = "KOREGUOTI")
        }

        internal val `lambda$529330292`: @Composable LazyItemScope.() -> Unit = {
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

        internal val `lambda$-1194405107`: @Composable RowScope.() -> Unit = {
            Text(text = "RODYTI VISUS NEATITIKIMUS")
        }

        internal val `lambda$-1060497429`: @Composable () -> Unit = {
            Text(text = "Darbo suvestinė")
        }

        /**
         * This has the same title text as the val above. Changing the wording means editing both
         * vals.
         */
        internal val `lambda$1019843572`: @Composable () -> Unit = {
            Text(text = "Darbo suvestinė")
        }

        internal val `lambda$-1139240522`: @Composable () -> Unit = {}

        internal val `lambda$-504711740`: @Composable RowScope.() -> Unit = {
            Text(text = "KOREGUOTI")
        }

        internal val `lambda$-277196057`: @Composable RowScope.() -> Unit = {
            Text(text = "KOREGUOTI")
        }

        internal val `lambda$605168853`: @Composable LazyItemScope.() -> Unit = {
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

        internal val `lambda$-125518935`: @Composable RowScope.() -> Unit = {
            Text(text = "KOREGUOTI")
        }

        internal val `lambda$756845975`: @Composable LazyItemScope.() -> Unit = {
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

        internal val `lambda$-284533701`: @Composable RowScope.() -> Unit = {
            Text(text = "KOREGUOTI")
        }

        /**
         * Light bands like this one and the TRŪKSTA band keep the default text colour, while the
         * dark bands set White. Changing a background colour means rechecking that the text colour
         * still pairs with it.
         */
        internal val `lambda$681007414`: @Composable LazyItemScope.() -> Unit = {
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
