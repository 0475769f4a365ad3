package com.sumup.designlib.circuitui.components.text.model

import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener

/**
 * A type-safe wrapper around [LinkAnnotation] that provides consistent styling
 * and behavior for links within SumUp text composables.
 *
 * Use [Url] for links to a URL and [Clickable] for in-app actions.
 *
 * @see SumUpTextLinkColors for customizing link colors.
 */
sealed class SumUpLinkAnnotation {
    /** Converts this annotation to the Compose [LinkAnnotation] type. */
    internal abstract fun toLinkAnnotation(): LinkAnnotation

    /**
     * A clickable link that performs an in-app action when clicked.
     *
     * Styling is derived from [colors].
     *
     * @param tag Unique identifier for this link.
     * @param onClick Called when the link is clicked.
     */
    data class Clickable(
        val tag: String,
        val onClick: () -> Unit,
        val colors: SumUpTextLinkColors? = null
    ) : SumUpLinkAnnotation() {
        override fun toLinkAnnotation(): LinkAnnotation {
            // colors may be null; toTextLinkStyles is called without a safe call, so it accepts a
            // nullable receiver.
            val styles = colors.toTextLinkStyles()
            return LinkAnnotation.Clickable(
                tag = tag,
                styles = styles,
                linkInteractionListener = { onClick() }
            )
        }

        /**
         * Prints only tag, leaving the onClick lambda and colors out of the data class output.
         */
        override fun toString(): String = "SumUpLinkAnnotation.Clickable(tag='$tag')"
    }

    /**
     * A link that points to a URL.
     *
     * Styling is derived from [colors].
     *
     * @param url The URL to navigate to.
     * @param onClick Optional callback invoked when the link is clicked.
     */
    data class Url(
        val url: String,
        val onClick: (() -> Unit)? = null,
        val colors: SumUpTextLinkColors? = null
    ) : SumUpLinkAnnotation() {
        override fun toLinkAnnotation(): LinkAnnotation {
            val styles = colors.toTextLinkStyles()
            // A null listener keeps Compose's default handling, which opens url; a non-null one
            // replaces it.
            return LinkAnnotation.Url(
                url = url,
                styles = styles,
                linkInteractionListener = onClick?.let { onLinkClick -> LinkInteractionListener { onLinkClick() } }
            )
        }

        /**
         * Prints only url, leaving the onClick lambda and colors out.
         */
        override fun toString(): String = "SumUpLinkAnnotation.Url(url='$url')"
    }
}
