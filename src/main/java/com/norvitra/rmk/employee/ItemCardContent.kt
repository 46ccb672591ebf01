/*
 * Draws one square thumbnail tile with a small round remove button in its top-right corner. The
 * item at the given index is read as a number naming a slot in the shared image list. That slot
 * drives both the thumbnail content and the remove action. The button stops responding while the
 * saving flag is set.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norvitra.shared.messenger.ProcessedMatrixImage

@Composable
internal fun LazyItemScope.ItemCardContent(
    items: List<Any?>,
    palette: ThemePalette,
    images: MutableState<List<ProcessedMatrixImage>>,
    saving: MutableState<Boolean>,
    textColor: Color,
    index: Int
) {
    // the list holds indices into the picked images
    val imageIndex = (items[index] as Number).toInt()
    // TopStart places the thumbnail at the box origin, and the button overrides this with its own
    // TopEnd alignment.
    Box(contentAlignment = Alignment.TopStart, modifier = Modifier) {
        Surface(
            modifier = Modifier.size(104.dp),
            shape = RoundedCornerShape(13.dp),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, palette.roomsHeader.copy(alpha = 0.5f)),
            content = CatalogAddDialogThumbnail(imageIndex, images)
        )
        // This is read from state, so the tile recomposes and toggles removal whenever saving
        // flips.
        val enabled = !saving.value
        // Keyed on imageIndex so the remove action is rebuilt when this slot points at a different
        // image.
        val onRemove = remember(imageIndex) { CatalogAddDialogRemoveAction(images, imageIndex) }
        // Padding comes before size, so the 27dp circle sits 4dp in from the corner of the 104dp
        // tile.
        val circleModifier = Modifier
            .align(Alignment.TopEnd)
            .padding(4.dp)
            .size(27.dp)
            .clickable(enabled = enabled, onClick = onRemove)
        Surface(
            modifier = circleModifier,
            shape = CircleShape,
            color = palette.background.copy(alpha = 0.92f),
            content = CatalogAddDialogCircleContent(textColor)
        )
    }
}
