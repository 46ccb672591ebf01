/*
 * Wraps an HTTP client for the catalog API: it lists sections and product types, pages and
 * searches products, loads and creates single products, uploads JPEG images and downloads image
 * bytes through a bounded in-memory cache. Every request carries the session's access token as a
 * bearer header, and every non-success status goes to fail, which throws. Image cache reads and
 * writes run under a mutex, but the download runs outside it. close shuts the shared client, so it
 * belongs after the last call.
 */
package com.norvitra.rmk.employee

import com.norvitra.shared.messenger.ProcessedMatrixImage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CatalogRepository(
    private val session: EmployeeSession,
    private val client: HttpClient = createPlatformHttpClient(),
) {
    private val imageMutex = Mutex()
    /**
     * Keyed by image id and only touched while imageMutex is held.
     */
    private val imageCache = LinkedHashMap<String, ByteArray>()

    suspend fun loadSections(): List<CatalogSection> = get("/catalog/sections")

    suspend fun loadProductTypes(): List<CatalogProductType> = get("/catalog/product-types")

    suspend fun loadProducts(
        sectionId: String?,
        query: String,
        offset: Int,
    ): CatalogProductPage {
        val response = client.get("$BASE_URL/catalog/products") {
            bearerAuth(session.accessToken)
            // A non-blank query wins, and section_id is then not sent at all. With the page size
            // fixed at 50, the third page uses offset 100.
            if (query.isNotBlank()) {
                parameter("q", query)
            } else if (sectionId != null) {
                parameter("section_id", sectionId)
            }
            parameter("offset", offset)
            parameter("limit", 50)
        }
        if (!response.status.isSuccess()) fail(response)
        return response.body<CatalogProductPage>()
    }

    suspend fun loadProduct(productId: String): CatalogProduct = get("/catalog/products/$productId")

    suspend fun createProduct(payload: CatalogProductCreatePayload): CatalogProduct {
        val response = client.post("$BASE_URL/catalog/products") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        if (!response.status.isSuccess()) fail(response)
        return response.body<CatalogProduct>()
    }

    suspend fun uploadImage(productId: String, image: ProcessedMatrixImage) {
        val response = client.post("$BASE_URL/catalog/products/$productId/images") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Image.JPEG)
            setBody(image.bytes)
        }
        if (!response.status.isSuccess()) fail(response)
    }

    suspend fun imageBytes(imageId: String): ByteArray {
        // The lock is released before the network call, so two concurrent misses for the same id
        // can both download it.
        imageMutex.withLock { imageCache[imageId] }?.let { return it }
        val response = client.get("$BASE_URL/catalog/images/$imageId") {
            bearerAuth(session.accessToken)
        }
        if (!response.status.isSuccess()) fail(response)
        val bytes = response.body<ByteArray>()
        return imageMutex.withLock {
            imageCache[imageId] = bytes
            // Drop the oldest entries once more than 72 images are cached.
            while (imageCache.size > 72) {
                // LinkedHashMap keeps insertion order, and reads and re-puts of an existing key do
                // not move it, so eviction removes the earliest inserted ids first.
                val oldest = imageCache.keys.firstOrNull() ?: break
                imageCache.remove(oldest)
            }
            bytes
        }
    }

    fun close() = client.close()

    private suspend inline fun <reified T> get(path: String): T {
        val response = client.get("$BASE_URL$path") {
            bearerAuth(session.accessToken)
        }
        if (!response.status.isSuccess()) fail(response)
        return response.body<T>()
    }

    private suspend fun fail(response: HttpResponse): Nothing {
        // An error body that does not parse yields null, so a 404 reports only its status code.
        val detail = runCatching { response.body<CatalogApiError>().detail }.getOrNull()
        error(detail ?: "Ошибка каталога (${response.status.value})")
    }

    private companion object {
        /**
         * A getter, so CRM_BASE_URL is read on each use.
         */
        val BASE_URL get() = CRM_BASE_URL
    }
}
