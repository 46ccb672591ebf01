/*
 * Draws one image of the product dialog's image list as a CatalogImageBox that fetches the image
 * by its id through the repository.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class CatalogProductDialogImageContent(
    private val items: List<CatalogProductImage>,
    private val repository: CatalogRepository,
    private val product: CatalogProduct,
    private val palette: ThemePalette,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val image: CatalogProductImage = items[index]
        // Every image is a fixed 196 dp square, and all images share the product's name as their
        // content description.
        CatalogImageBox(
            imageId = image.imageId,
            repository = repository,
            contentDescription = product.name,
            palette = palette,
            modifier = Modifier.size(196.dp),
        )
    }
}
