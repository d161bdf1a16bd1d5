/*
 * Holds reusable button-label content for a screen, each value being a composable lambda with a
 * RowScope receiver that draws fixed Lithuanian text. Callers pass these values as the row content
 * of buttons or similar row-based slots instead of writing inline lambdas. Only the label text and
 * text styling live here; layout, click handling and colors from surrounding scope come from the
 * caller.
 */
package com.example.barcodescanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * As vals of an object, each lambda is created once on first access to the object, so every read
 * returns the same instance rather than a new lambda per recomposition.
 */
internal object RackviaScreenWorkSingletons {
    /**
     * This is the only label that sets its own color, an ARGB value with full alpha, and bold
     * weight; the other labels leave color to the calling scope.
     */
    val selectFolderButtonLabel: @Composable RowScope.() -> Unit = {
                                Text(
                                    "PASIRINKTI APLANKĄ",
                                    color = Color(0xFF9A4A06),
                                    fontWeight = FontWeight.Bold
                                )
                        }
    /**
     * Shares its text with scanLabel but adds 20.sp size, bold weight and 1.sp letter spacing, so
     * the two are not interchangeable where styling matters.
     */
    val scanButtonLabel: @Composable RowScope.() -> Unit = {
                                Text(
                                    "SKENUOTI",
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 1.sp
                                )
                            }
    val hideButtonLabel: @Composable RowScope.() -> Unit = {
                                Text("PASLĖPTI")
                            }
    /**
     * Draws a single vertical-ellipsis glyph rather than a word.
     */
    val moreButtonLabel: @Composable RowScope.() -> Unit = {
                                Text("⋮")
                            }
    val changeWorkModeLabel: @Composable RowScope.() -> Unit = {
                        Text("⬅  KEISTI DARBO REŽIMĄ")
                    }
    val scanZoneLabel: @Composable RowScope.() -> Unit = {
                                Text("SKENUOTI ZONĄ")
                            }
    val enterZoneLabel: @Composable RowScope.() -> Unit = {
                                Text("ĮVESTI ZONĄ")
                            }
    val scanLabel: @Composable RowScope.() -> Unit = {
                                Text("SKENUOTI")
                            }
    val itemNumberLabel: @Composable RowScope.() -> Unit = {
                                Text("PREKĖS NR.")
                            }
    val checkItemLabel: @Composable RowScope.() -> Unit = {
                                Text("TIKRINTI PREKĘ")
                            }
    val cancelLastLabel: @Composable RowScope.() -> Unit = {
                                Text("ATŠAUKTI PASKUTINĮ")
                            }
    /**
     * The checkmark emoji and two spaces are part of the string itself, not a separate icon.
     */
    val finishLabel: @Composable RowScope.() -> Unit = {
                                Text("✅  BAIGTI")
                            }
}
