/*
 * Draws a full-width employee dialog header, filled with the palette's roomsHeader color and
 * rounded only at the top corners. A weighted text column stacks an optional small overtitle, the
 * large title and an optional subtitle. A close button sits at the trailing edge only when onClose
 * is supplied. All text and the icon use one content color derived from the header fill, and the
 * secondary lines dim it with alpha.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EmployeeDialogHeader(
    title: String,
    subtitle: String? = null,
    overtitle: String? = null,
    palette: ThemePalette,
    modifier: Modifier = Modifier,
    topCornerRadius: Dp = 0.dp,
    onClose: (() -> Unit)? = null,
    closeEnabled: Boolean = true
) {
    // Computed once from the same color the Surface uses as its fill, so every text line and the
    // icon share it. The overtitle and subtitle reuse it at 0.74 and 0.78 alpha.
    val headerContentColor = contrastingContentColor(palette.roomsHeader)

    // Bottom corners stay square, so with the default topCornerRadius of 0.dp the strip is a plain
    // rectangle.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = topCornerRadius, topEnd = topCornerRadius),
        color = palette.roomsHeader
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // isNullOrBlank skips null, empty and whitespace-only overtitles, so no empty
                // 10.sp line adds height.
                if (!overtitle.isNullOrBlank()) {
                    Text(
                        text = overtitle,
                        color = headerContentColor.copy(alpha = 0.74f),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                Text(
                    text = title,
                    color = headerContentColor,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        color = headerContentColor.copy(alpha = 0.78f),
                        fontSize = 11.sp
                    )
                }
            }

            // With no onClose the button is left out entirely, while closeEnabled only disables a
            // button that is shown.
            if (onClose != null) {
                IconButton(onClick = onClose, enabled = closeEnabled) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Закрыть",
                        tint = headerContentColor
                    )
                }
            }
        }
    }
}
