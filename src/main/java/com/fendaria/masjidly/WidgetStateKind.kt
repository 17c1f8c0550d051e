/*
 * Marks a widget state as real content or as one of two placeholders.
 */
package com.fendaria.masjidly

internal enum class WidgetStateKind {
    CONTENT,
    MISSING,
    STALE
}
