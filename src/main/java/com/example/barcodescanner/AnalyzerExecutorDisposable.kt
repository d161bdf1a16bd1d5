/*
 * Shuts down the analyzer executor when the owning Compose effect is disposed.
 */
package com.example.barcodescanner

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

class AnalyzerExecutorDisposable(private val analyzerExecutor: ExecutorService) : DisposableEffectResult {
    override fun dispose() {
        analyzerExecutor.shutdown()
    }
}
