/*
 * Renders one list row: it looks up the contractor at the given index and shows its activity card
 * with the shared deal period and colors, and taps report that contractor.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class ContractorCardsItemContent(
    private val items: List<CoordinatorAnalyticsContractor>,
    private val dealPeriod: CoordinatorAnalyticsDealPeriod,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val onContractorSelected: (CoordinatorAnalyticsContractor) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws if the index is outside items, so callers must pass indices below items.size.
        val contractor = items[index]
        ContractorActivityCard(
            contractor = contractor,
            period = dealPeriod,
            palette = palette,
            textColor = textColor,
            onClick = { onContractorSelected(contractor) },
        )
    }
}
