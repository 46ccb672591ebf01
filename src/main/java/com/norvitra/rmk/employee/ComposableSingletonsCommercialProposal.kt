/*
 * Holds reusable Compose content lambdas for buttons and icons, each kept as one top-level value
 * so every caller gets the same lambda instance. The RowScope values are laid out left to right as
 * an icon, an 8 dp gap and a heavy-weight Russian label, while the plain values draw a single
 * icon.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver lets this be passed straight to a row-based content slot, such as a
 * button's content.
 */
internal val proposalAddProductButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(Icons.Default.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text = "Добавить товар", fontWeight = FontWeight.Black)
    }

/**
 * This one and the send icon below are forced to 18 dp, while the share, download and view icons
 * keep the default icon size.
 */
internal val proposalLatestIcon: @Composable () -> Unit =
    {
        Icon(Icons.Default.Visibility, contentDescription = null, modifier = Modifier.size(18.dp))
    }

/**
 * The auto-mirrored Send icon flips in right-to-left layouts.
 */
internal val proposalApprovalIcon: @Composable () -> Unit =
    {
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp))
    }

/**
 * A null content description hides the icon from accessibility services, so the surrounding
 * control must supply any label.
 */
internal val proposalShareIcon: @Composable () -> Unit =
    {
        Icon(Icons.Default.Share, contentDescription = null)
    }

internal val proposalDownloadIcon: @Composable () -> Unit =
    {
        Icon(Icons.Default.Download, contentDescription = null)
    }

/**
 * It uses the same image as the 18 dp icon above, but at the default size.
 */
internal val proposalViewIcon: @Composable () -> Unit =
    {
        Icon(Icons.Default.Visibility, contentDescription = null)
    }

/**
 * It is the only icon here with a content description, so screen readers announce it, and its red
 * tint is fixed rather than taken from the theme.
 */
internal val proposalDeleteItemIcon: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Удалить товар",
            tint = Color(0xFFE64A4A),
        )
    }

/**
 * It holds only text, with no icon or spacer.
 */
internal val proposalDoneButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(text = "Готово", fontWeight = FontWeight.Black)
    }

internal val proposalCatalogButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(Icons.Default.Search, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text = "Выбрать из каталога", fontWeight = FontWeight.Black)
    }

/**
 * It follows the same icon, 8 dp gap and label layout as the add and catalog buttons.
 */
internal val proposalFromRequestButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(Icons.Default.Description, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text = "Из заявки на подбор оборудования", fontWeight = FontWeight.Black)
    }
