/*
 * Holds a shared composable lambda that shows a fixed label in the theme's medium label style,
 * created once as a property so every caller reuses the same instance.
 */
package com.zalvano.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cache container for small, frequently reused Compose lambdas.
 */
object ComposableSingletons {

    object CommonKt {
        /**
         * Typed as a RowScope extension, so it can only be passed where a slot expects Row-scoped
         * content.
         */
        internal val dismissLabel: @Composable (RowScope.() -> Unit) = {
            Text(
                "知道了",
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
