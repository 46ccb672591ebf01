/*
 * Prebuilt composable lambdas supply the fixed content of the deal pipeline's buttons, labels and
 * icons. Each is a property of a singleton object, created once on first access, so every caller
 * reuses the same lambda instance. The RowScope lambdas fill horizontal content slots such as
 * button content. The plain ones fill label or icon slots. They hold no state and take no
 * arguments, so the order of use does not matter.
 */
@file:Suppress("UnusedReceiverParameter")

package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsDealPipelineUi {
    /**
     * The icon is 19dp, and a 6dp Spacer separates it from the black-weight text. Compare
     * cancelButtonContent, which is text only, and deleteCancelButtonContent, which uses an 18dp
     * icon, a 5dp gap and bold text.
     */
    internal val cancelWithIconButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Close,
            null,
            Modifier.size(19.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text("Отмена", fontWeight = FontWeight.Black)
    }

    /**
     * The gap here comes from the text's 8dp start padding rather than a Spacer, which gives the
     * same visual result with one fewer child in the row.
     */
    internal val createDealButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Add,
            null,
            Modifier.size(19.dp)
        )
        Text("Создать сделку", Modifier.padding(start = 8.dp), fontWeight = FontWeight.Black)
    }

    internal val continueWithoutDealButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Check,
            null,
            Modifier.size(19.dp)
        )
        Text("Продолжить без сделки", Modifier.padding(start = 8.dp), fontWeight = FontWeight.Black)
    }

    /**
     * This is plain text in the default style, so its size and colour come from whatever slot
     * hosts it.
     */
    internal val equipmentNameLabel: @Composable () -> Unit = {
        Text("Наименование оборудования")
    }

    /**
     * It has a content description, so accessibility services announce it, unlike the icons given
     * null, which are treated as decorative.
     */
    internal val deleteItemIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            "Удалить позицию",
            tint = Color(0xFFE65353)
        )
    }

    internal val addItemButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Add,
            null,
            Modifier.size(18.dp)
        )
        Text("Добавить позицию", Modifier.padding(start = 7.dp), fontWeight = FontWeight.Bold)
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Отмена", fontWeight = FontWeight.Black)
    }

    /**
     * The Box centres the check inside whatever size the caller gives it, and passing false for
     * propagateMinConstraints leaves the icon at its own size. Its white tint sets no background
     * of its own.
     */
    internal val passedStageCheck: @Composable () -> Unit = {
        Box(Modifier, Alignment.Center, false) {
            Icon(
                Icons.Default.Check,
                null,
                tint = Color.White
            )
        }
    }

    internal val okButtonContent: @Composable RowScope.() -> Unit = {
        Text("ОК", fontWeight = FontWeight.Black)
    }

    /**
     * The icon matches removeSupplementIcon, but this one is wrapped in a centring Box so it stays
     * centred when its slot is larger than 17dp.
     */
    internal val removeComponentIcon: @Composable () -> Unit = {
        Box(Modifier, Alignment.Center, false) {
            Icon(
                Icons.Default.Close,
                "Удалить номенклатуру",
                Modifier.size(17.dp),
                Color(0xFFE65353)
            )
        }
    }

    internal val removeSupplementIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            "Удалить дополнение",
            Modifier.size(17.dp),
            Color(0xFFE65353)
        )
    }

    internal val addComponentButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Add,
            null,
            Modifier.size(17.dp)
        )
        Text("Добавить датчик или компонент", Modifier.padding(start = 7.dp), fontWeight = FontWeight.Bold)
    }

    internal val deleteCancelButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Close,
            null,
            Modifier.size(18.dp)
        )
        Spacer(Modifier.width(5.dp))
        Text("Отмена", fontWeight = FontWeight.Bold)
    }

    /**
     * The delete label uses black weight while the cancel beside it uses bold, which makes the
     * destructive action heavier.
     */
    internal val deleteConfirmButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Delete,
            null,
            Modifier.size(18.dp)
        )
        Spacer(Modifier.width(5.dp))
        Text("Удалить", fontWeight = FontWeight.Black)
    }
}
