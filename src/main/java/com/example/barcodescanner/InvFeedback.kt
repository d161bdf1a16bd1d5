package com.example.barcodescanner

/**
 * Обратная связь по результату скана.
 */
interface InvFeedback {
    /** Успешный скан. */
    fun ok()

    /** Ошибка скана. */
    fun error()

    companion object {
        /** Пустая реализация. */
        val NONE: InvFeedback = object : InvFeedback {
            // Both calls do nothing, so callers need no null check.
            override fun ok() = Unit
            override fun error() = Unit
        }
    }
}
