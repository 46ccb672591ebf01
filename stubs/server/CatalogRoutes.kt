// Stand-in for the CRM's product catalog (see StubServer.kt): sections, product types, products with
// search and paging, images; what is created or uploaded is stored and read back.
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject

class Catalog(seed: JsonObject) {
    val sections = seed.list("sections")
    val types = seed.list("product_types")
    val products = seed.list("products").toMutableList()
    val images = mutableMapOf<String, Pair<ByteArray, String>>()

    init {
        // The seeded image is a real PNG: a blue square.
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0x3A, 0x6E, 0xA5); fillRect(0, 0, 64, 64); dispose() }
        images["img-1"] = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray() to "image/png"
    }
}

class CatalogRoutes(private val server: StubServer) {
    private val catalog get() = server.state.catalog
    private val lock get() = server.state.lock

    fun register() = with(server) {
        route("GET", "/catalog/sections") { call ->
            call.me
            Reply.json(toJson(synchronized(lock) { catalog.sections.map { section ->
                section.with(
                    "product_count" to toJson(catalog.products.count { it.s("section_id") == section.s("section_id") }),
                    "descendant_product_count" to toJson(catalog.products.count { section.s("section_id") in lineage(it.s("section_id")) }),
                )
            } }))
        }
        route("GET", "/catalog/product-types") { call ->
            call.me
            Reply.json(toJson(catalog.types))
        }
        route("GET", "/catalog/products") { call ->
            call.me
            val query = call.query["q"]?.trim()?.lowercase().orEmpty()
            val section = call.query["section_id"]
            val offset = call.query["offset"]?.toIntOrNull() ?: 0
            val limit = (call.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 100)
            val found = synchronized(lock) {
                catalog.products.filter { product ->
                    if (query.isNotEmpty()) listOf(product.s("name"), product.s("document_name")).any { query in it.lowercase() }
                    else section == null || section in lineage(product.s("section_id"))
                }
            }
            Reply.json(jsonOf("items" to found.drop(offset).take(limit).map(::summary), "total" to found.size))
        }
        route("GET", "/catalog/products/([^/]+)") { call ->
            call.me
            Reply.json(detail(product(call.groups[0])))
        }
        route("POST", "/catalog/products") { call ->
            call.me
            val name = call.str("name")?.trim().orEmpty()
            if (name.isEmpty()) throw Failure(422, "Укажите название товара")
            val section = call.str("section_id")
            if (catalog.sections.none { it.s("section_id") == section }) throw Failure(422, "Раздел не найден")
            if (catalog.types.none { it.s("product_type_id") == call.str("product_type_id") }) throw Failure(422, "Тип товара не найден")
            val product = JsonObject(call.json + mapOf("product_id" to toJson(server.state.newId("prod-")), "attributes" to toJson(emptyList<Any>()), "images" to toJson(emptyList<Any>())))
            synchronized(lock) { catalog.products += product }
            Reply.json(detail(product))
        }
        route("POST", "/catalog/products/([^/]+)/images") { call ->
            call.me
            val product = product(call.groups[0])
            if (call.bytes.isEmpty()) throw Failure(422, "Пустое изображение")
            val imageId = server.state.newId("img-")
            synchronized(lock) {
                catalog.images[imageId] = call.bytes to (call.header("Content-Type") ?: "image/jpeg")
                catalog.products[catalog.products.indexOf(product)] = product.with("images" to toJson(product.strings("images") + imageId))
            }
            Reply.json(jsonOf("image_id" to imageId))
        }
        route("GET", "/catalog/images/([^/]+)") { call ->
            call.me
            val (bytes, type) = synchronized(lock) { catalog.images[call.groups[0]] } ?: throw Failure(404, "Изображение не найдено")
            Reply(200, bytes, type)
        }
    }

    /** The section and its ancestors. */
    private fun lineage(sectionId: String?): List<String> =
        generateSequence(sectionId) { id -> catalog.sections.firstOrNull { it.s("section_id") == id }?.sOrNull("parent_id") }.toList()

    private fun product(id: String) = synchronized(lock) { catalog.products.firstOrNull { it.s("product_id") == id } } ?: throw Failure(404, "Товар не найден")

    private fun type(product: JsonObject) = catalog.types.firstOrNull { it.s("product_type_id") == product.sOrNull("product_type_id") }

    private fun summary(product: JsonObject) = jsonOf(
        "product_id" to product.s("product_id"), "section_id" to product.s("section_id"), "name" to product.s("name"),
        "document_name" to product.s("document_name"), "product_type" to type(product),
        "first_image_id" to product.strings("images").firstOrNull(), "image_count" to product.strings("images").size,
    )

    private fun detail(product: JsonObject) = jsonOf(
        "product_id" to product.s("product_id"), "section_id" to product.s("section_id"),
        "section_name" to catalog.sections.first { it.s("section_id") == product.s("section_id") }.s("name"),
        "name" to product.s("name"), "document_name" to product.s("document_name"),
        "specification_text" to product.s("specification_text"), "registration_text" to product.s("registration_text"),
        "commercial_description" to product.s("commercial_description"), "attributes" to product["attributes"],
        "product_type" to type(product), "images" to product.strings("images").map { jsonOf("image_id" to it) },
    )
}
