package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the deal documents list. */
internal object ComposableSingletonsDealDocuments {

    // Trailing spacer item of the documents list
    internal val trailingSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(22.dp)
        )
    }
}
