/*
 * Compose UI tests of the employee catalog tool, run against the stub server. They cover section
 * tabs with product counts, text search, a product's detail page, paging within a section, and
 * creating a product with a photo. Each test signs in and opens the catalog from the tools menu.
 * The paging test adds products to the stub's catalog before the app loads it, so the counts it
 * expects include those additions. The photo test answers the app's picker request through
 * Robolectric with a PNG file written during the test.
 */
package com.norvitra.rmk.employee

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import java.io.File
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import stubs.toJson
import stubs.with

class EmployeeCatalogToolTest : AppTest() {
    private fun openCatalog() {
        compose.logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText("Сделки ·", substring = true)
        compose.onNodeWithContentDescription("Инструменты").performClick()
        compose.onNodeWithText("Каталог").performClick()
        compose.waitForText("УЗИ-сканер Vista 7")
    }

    @Test
    fun sectionsSearchAndAProductsDetails() {
        openCatalog()
        compose.onNodeWithText("УЗИ-сканер Vista 3").assertExists()
        // Each section tab shows its name and product count. Choosing the laboratory tab must hide
        // a product of the diagnostics section.
        compose.onNodeWithText("Лаборатория · 1").performClick()
        compose.waitForText("Пробирки 5 мл")
        compose.onNodeWithText("УЗИ-сканер Vista 7").assertDoesNotExist()

        // The lowercase query still finds the product, and the total line drops to one item.
        compose.onNode(hasSetTextAction()).performTextInput("vista 3")
        compose.waitForText("УЗИ-сканер Vista 3")
        compose.onNodeWithText("Пробирки 5 мл").assertDoesNotExist()
        compose.onNodeWithText("Товаров: 1").assertExists()

        // Switching back to diagnostics lists the other scanner again. Its detail page shows the
        // full name and the weight.
        compose.onNodeWithText("Диагностика · 3").performClick()
        compose.waitForText("УЗИ-сканер Vista 7")
        compose.onNodeWithText("УЗИ-сканер Vista 7").performClick()
        compose.waitForText("Ультразвуковой сканер Vista 7")
        compose.onNodeWithText("85 кг").assertExists()
    }

    @Test
    fun aSectionPagesPastFiftyProducts() {
        val catalog = StubServer.shared.state.catalog
        val template = catalog.products.last()
        // The copies come from the last stub product and each gets its own id and name. The
        // laboratory count goes from 1 to 56, so that last product is the laboratory one.
        repeat(55) { catalog.products += template.with("product_id" to toJson("prod-tube-$it"), "name" to toJson("Пробирка №${it + 1}")) }
        openCatalog()
        compose.onNodeWithText("Лаборатория · 56").performClick()
        compose.waitForText("Товаров: 56")
        // Not every one of the 56 products is listed at first, so this copy is absent until more
        // are loaded.
        compose.onNodeWithText("Пробирка №55").assertDoesNotExist()
        // The last scrollable node is scrolled until the load-more button can be reached.
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Показать ещё"))
        compose.onNodeWithText("Показать ещё").performClick()
        // The button disappears once the rest of the section has been loaded.
        compose.waitWhileLooping { compose.onAllNodes(hasText("Показать ещё")).fetchSemanticsNodes().isEmpty() }
        // performScrollToNode fails when no matching node exists. Reaching this copy is therefore
        // the check that paging brought it in.
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Пробирка №55"))
    }

    @Test
    fun aNewProductWithAPhotoIsSavedIntoTheChosenSection() {
        openCatalog()
        compose.onNodeWithText("Добавить товар").performClick()
        // Without a name the product can't be saved.
        compose.onNodeWithText("Сохранить").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Название")).performTextInput("Пробирки 10 мл")
        // The section picker starts on diagnostics. Switching it to laboratory is confirmed by its
        // label.
        compose.onNodeWithText("Раздел: Диагностика").performClick()
        compose.onNodeWithText("Лаборатория").performClick()
        compose.onNodeWithText("Раздел: Лаборатория").assertExists()
        val file = File.createTempFile("photo", ".png")
        // A solid-colour 64×48 PNG is written to a temporary file, which gives the picker a real
        // file to return.
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText("Добавить фото").performScrollTo().performClick()
        val activity = shadowOf(compose.activity)
        // Robolectric holds the activity request that the click started. Answering it with
        // RESULT_OK and the file's URI delivers the photo as the user's choice.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Waits for the × control, which shows that the photo was attached to the form.
        compose.waitWhileLooping { compose.onAllNodes(hasText("×")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Сохранить").performClick()
        // Allows up to ten seconds for the save to finish. The editor's title disappearing means
        // the form closed.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Новый товар")).fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Пробирки 10 мл")
        compose.onNodeWithText("Пробирки 5 мл").assertExists()
        // The new product lands in the chosen section, whose count rises from 1 to 2, and its card
        // reports one photo.
        compose.waitForText("Лаборатория · 2")
        compose.onNodeWithText("фото: 1").assertExists()
    }
}
