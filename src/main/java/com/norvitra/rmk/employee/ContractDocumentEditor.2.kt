package com.norvitra.rmk.employee

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp

/**
 * Builds the row content for an indexed lazy list, so the index must be within items or the lookup
 * throws. The fill is textColor at 2.5% alpha over the palette background, a faint tint that
 * follows the theme.
 */
@Composable
private fun ContractValuesItemContent(
    items: List<ContractVariableDefinition>,
    form: ContractDraftEnvelope,
    options: ContractOptionsResponse,
    context: ContractEditorContext,
    palette: ThemePalette,
    onEdit: (ContractVariableDefinition) -> Unit,
    textColor: Color
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val displayValue = placeholderValue(item.path, form, options, context.serverDate)
    val accent = contractFieldColor(item.path, displayValue, options, palette.tapBorder)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onEdit(item) },
        color = textColor.copy(alpha = 0.025f).compositeOver(palette.background),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.68f)),
        shape = RoundedCornerShape(13.dp)
    ) {
        // Gets the same accent and display value as the border, so the row content and outline
        // stay in step.
        ContractValueContent(accent, palette, item, textColor, displayValue)
    }
}
