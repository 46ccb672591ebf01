// Stand-in for the CRM's contracts (see StubServer.kt): the options (legal entities, templates,
// variables), a deal's draft (made from its latest proposal or its card, stored as saved), the
// template filled with the draft, delivery address suggestions from a small seeded list, the
// contract made from the draft or the card as a real DOCX and PDF (a new version of the deal's
// contract document, both files posted into the deal's chat), and an uploaded leasing contract.
package stubs

import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ContractRoutes(private val server: StubServer) {
    private val state get() = server.state
    private val cases = "/rooms/client-cases/([^/]+)"

    fun register() = with(server) {
        route("GET", "/contracts/options") { call ->
            call.me
            Reply.json(state.seed.getValue("contract_options"))
        }
        route("GET", "/contracts/address-suggestions") { call ->
            call.me
            val query = call.query["query"].orEmpty().trim().lowercase()
            val count = call.query["count"]?.toIntOrNull() ?: 8
            Reply.json(toJson(state.seed.getValue("addresses").jsonArray.map { it.jsonPrimitive.content }
                .filter { query.isNotEmpty() && it.lowercase().contains(query) }.take(count)
                .map { jsonOf("value" to it.substringAfter(", "), "unrestricted_value" to it) }))
        }
        route("GET", "$cases/contract-draft") { call ->
            call.me
            Reply.json(draft(state.case(call.groups[0])))
        }
        route("PUT", "$cases/contract-draft") { call ->
            call.me
            val case = state.case(call.groups[0])
            val current = draft(case)
            val body = call.json
            val entity = state.seed.getValue("contract_options").jsonObject.list("legal_entities").firstOrNull { it.s("id") == body.sOrNull("legal_entity_id") }
            if (body.sOrNull("legal_entity_id") != null && entity == null) throw Failure(422, "Юрлицо не найдено")
            if (body.sOrNull("bank_account_id") != null && entity?.list("banks")?.none { it.s("id") == body.s("bank_account_id") } != false) {
                throw Failure(422, "Счёт не принадлежит выбранному юрлицу")
            }
            val draft = (current["draft"] as JsonObject).with(*body.filterKeys { it != "items" && it != "payments" }.toList().toTypedArray())
            val saved = jsonOf("draft" to draft, "items" to (body["items"] ?: current["items"]), "payments" to (body["payments"] ?: current["payments"]))
            synchronized(state.lock) { state.contractDrafts[case.id] = saved }
            Reply.json(saved)
        }
        route("GET", "$cases/contract-editor") { call ->
            call.me
            val case = state.case(call.groups[0])
            val envelope = draft(case)
            val draft = envelope["draft"] as JsonObject
            val template = state.seed.getValue("contract_options").jsonObject.list("templates").firstOrNull { it.s("id") == draft.sOrNull("template_id") }
                ?: throw Failure(409, "Выберите шаблон договора")
            val entity = state.seed.getValue("contract_options").jsonObject.list("legal_entities").firstOrNull { it.s("id") == draft.sOrNull("legal_entity_id") }
            val lines = listOf(
                jsonOf("kind" to "heading", "text" to template.s("name").uppercase(), "alignment" to "center", "bold" to true, "font_size" to 14),
                jsonOf("kind" to "paragraph", "text" to "${entity?.s("full_name") ?: "[Поставщик]"}, именуемое «Поставщик», и " +
                    "${draft.s("counterparty_full_name").ifBlank { "[Покупатель]" }}, именуемое «Покупатель», заключили настоящий договор."),
            ) + envelope.list("items").map { jsonOf("kind" to "table_row", "cells" to listOf(it.s("name"), it.sOrNull("quantity") ?: "1", it.sOrNull("unit_price") ?: "0")) } +
                jsonOf("kind" to "paragraph", "text" to "Адрес доставки: ${draft.s("delivery_address").ifBlank { "[не указан]" }}")
            Reply.json(jsonOf("server_date" to java.time.LocalDate.now().toString(), "template" to jsonOf("id" to template.s("id"), "name" to template.s("name")), "lines" to lines))
        }
        route("POST", "$cases/contracts/leasing") { call ->
            val me = call.me
            val case = state.case(call.groups[0])
            if (call.bytes.isEmpty()) throw Failure(422, "Пустой файл")
            val fileName = URLDecoder.decode(call.header("X-File-Name") ?: "leasing.pdf", "UTF-8")
            val media = Media(call.bytes, call.header("Content-Type") ?: "application/octet-stream", fileName)
            val version = synchronized(state.lock) { storeFiles(state, case.id, "leasing_contract", "Договор лизинга", fileName.substringBeforeLast('.'), listOf(media)) }
            val event = postFile(state, case, me, media)
            Reply.json(jsonOf("document_id" to version.s("version_id"), "version" to version.s("version").toInt(), "file_name" to fileName, "matrix_event_id" to event.id))
        }
        route("POST", "$cases/contracts/generate") { call ->
            call.me
            val case = state.case(call.groups[0])
            val deal = case.deal ?: throw Failure(409, "У заявки нет сделки")
            val card = case.data["card"] as? JsonObject
            val generated = generate(case, deal, card)
            val version = synchronized(state.lock) { (contractDocument(case.id)!!["versions"] as JsonArray).last().jsonObject }
            version.list("files").forEach { postFile(state, case, call.me, state.documentFiles.getValue(it.s("file_id"))) }
            Reply.json(generated)
        }
        route("GET", "$cases/contracts/latest") { call ->
            call.me
            val case = state.case(call.groups[0])
            Reply.json(synchronized(state.lock) { latest(case.id) } ?: throw Failure(404, "Договор ещё не сформирован"))
        }
        route("GET", "$cases/contracts/([^/]+)/file") { call ->
            call.me
            val case = state.case(call.groups[0])
            val format = call.query["format"] ?: "pdf"
            val version = synchronized(state.lock) {
                contractDocument(case.id)?.let { (it["versions"] as JsonArray).map { v -> v as JsonObject }.firstOrNull { v -> v.s("version_id") == call.groups[1] } }
            } ?: throw Failure(404, "Договор не найден")
            val fileId = (version["files"] as JsonArray).map { it as JsonObject }.firstOrNull { it.s("ext") == format }?.s("file_id")
                ?: throw Failure(404, "Нет файла в этом формате")
            val file = synchronized(state.lock) { state.documentFiles.getValue(fileId) }
            Reply(200, file.bytes, file.contentType)
        }
    }

    /** The case's draft; the first one is made from its latest proposal, or else from its card. */
    private fun draft(case: ClientCase): JsonObject = synchronized(state.lock) {
        state.contractDrafts.getOrPut(case.id) {
            val proposal = state.proposals[case.id]?.lastOrNull()
            val card = case.data["card"] as? JsonObject
            val items = proposal?.list("items")?.mapIndexed { index, item ->
                jsonOf("source_proposal_position" to index + 1, "name" to item.s("name"), "characteristics" to item.s("characteristics"))
            } ?: card?.list("equipment_items").orEmpty().map { jsonOf("name" to it.s("name"), "characteristics" to (it.sOrNull("characteristics") ?: "")) }
            jsonOf(
                "draft" to jsonOf("id" to state.newId("draft-"), "source_proposal_id" to (proposal?.s("proposal_id") ?: ""),
                    "source_proposal_number" to (proposal?.s("proposal_number") ?: ""),
                    "counterparty_full_name" to (card?.sOrNull("contract_counterparty_name")?.takeIf { it.isNotBlank() } ?: case.data.s("contractor_name")),
                    "counterparty_inn" to (case.data.sOrNull("contractor_inn") ?: ""),
                    "total_amount" to (proposal?.s("total_amount") ?: case.deal?.sOrNull("contract_total_amount") ?: "0")),
                "items" to items, "payments" to listOf(jsonOf("percent" to "100", "due_days" to 5)),
            )
        }
    }

    private fun contractDocument(caseId: String): JsonObject? =
        state.documents[caseId].orEmpty().firstOrNull { it.s("document_type") == "contract" }

    private fun latest(caseId: String): JsonObject? {
        val version = (contractDocument(caseId)?.get("versions") as? JsonArray)?.lastOrNull() as? JsonObject ?: return null
        val files = (version["files"] as JsonArray).map { it as JsonObject }
        return jsonOf(
            "document_id" to version.s("version_id"), "version" to version.s("version").toInt(), "contract_number" to version.s("document_number"),
            "source_proposal_number" to version.sOrNull("source_proposal_number").orEmpty(),
            "docx_file_name" to files.first { it.s("ext") == "docx" }.s("file_name"), "pdf_file_name" to files.first { it.s("ext") == "pdf" }.s("file_name"),
        )
    }

    private fun generate(case: ClientCase, deal: JsonObject, card: JsonObject?): JsonObject = synchronized(state.lock) {
        val versionNumber = ((contractDocument(case.id)?.get("versions") as? JsonArray)?.size ?: 0) + 1
        val number = "Д-${case.data.s("lead_number").padStart(6, '0')}-$versionNumber"
        storeDocumentVersion(state, case.id, "contract", "Договор", number, listOf(
            "Договор поставки № $number",
            "Сделка: ${deal.s("name")}",
            "Покупатель: ${(state.contractDrafts[case.id]?.get("draft") as? JsonObject)?.s("counterparty_full_name")
                ?: card?.sOrNull("contract_counterparty_name")?.takeIf { it.isNotBlank() } ?: case.data.s("contractor_name")}",
            "Контактное лицо: ${card?.sOrNull("contact_full_name") ?: case.data.s("client_name")}",
        ))
        latest(case.id)!!
    }
}

/** Posts a file into the deal's chat as the employee, with the body given or else its name. */
fun postFile(state: State, case: ClientCase, me: Employee, media: Media, body: String = media.fileName): Event {
    val room = state.room(case.employeeRoomId ?: throw Failure(409, "У заявки нет сделки"))
    return state.append(room, me.userId, "m.room.message", jsonOf("msgtype" to "m.file", "body" to body, "filename" to media.fileName,
        "url" to state.storeMedia(media.bytes, media.contentType, media.fileName), "info" to jsonOf("mimetype" to media.contentType, "size" to media.bytes.size)))
}

/**
 * Keeps the lines as a new version (a DOCX and a PDF file) of the case's document of that type and
 * returns the version.
 */
fun storeDocumentVersion(state: State, caseId: String, type: String, title: String, number: String, lines: List<String>): JsonObject = storeFiles(
    state, caseId, type, title, number, listOf(
        Media(docx(lines), "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "$number.docx"),
        Media(pdf(lines), "application/pdf", "$number.pdf"),
    ),
)

/** Keeps the files as a new version of the case's document of that type and returns the version. */
fun storeFiles(state: State, caseId: String, type: String, title: String, number: String, media: List<Media>): JsonObject = synchronized(state.lock) {
    val existing = state.documents[caseId].orEmpty().firstOrNull { it.s("document_type") == type }
    val versions = (existing?.get("versions") as? JsonArray)?.toList().orEmpty()
    val files = media.map { file ->
        val fileId = state.newId("file-")
        state.documentFiles[fileId] = file
        jsonOf("file_id" to fileId, "file_name" to file.fileName, "content_type" to file.contentType, "ext" to file.fileName.substringAfterLast('.', ""), "size" to file.bytes.size)
    }
    val version = jsonOf("version_id" to state.newId("ver-"), "version" to versions.size + 1, "document_number" to number,
        "created_at" to Instant.now().toString(), "files" to files)
    val document = (existing ?: jsonOf("document_id" to state.newId("doc-"), "document_type" to type, "title" to title,
        "created_at" to Instant.now().toString(), "versions" to emptyList<Any>())).with("versions" to JsonArray(versions + version))
    state.documents[caseId] = (state.documents[caseId].orEmpty().filterNot { it.s("document_type") == type } + document).toMutableList()
    version
}

/** A one-page PDF with the lines in Helvetica, Cyrillic transliterated (the font has no Cyrillic). */
private fun pdf(lines: List<String>): ByteArray {
    val latin = "abvgdeezzijklmnoprstufhccss'y'eua"
    val text = lines.mapIndexed { index, line ->
        val safe = line.map { char ->
            val lower = char.lowercaseChar()
            val at = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя".indexOf(lower)
            when {
                at >= 0 -> latin[at].let { if (char.isUpperCase()) it.uppercaseChar() else it }
                char == '№' -> 'N'
                char.code in 32..126 && char !in "()\\" -> char
                else -> '?'
            }
        }.joinToString("")
        "BT /F1 12 Tf 56 ${780 - index * 18} Td ($safe) Tj ET"
    }.joinToString("\n")
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
        "<< /Length ${text.toByteArray().size} >>\nstream\n$text\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { index, body ->
        val offset = out.toString().toByteArray().size
        out.append("${index + 1} 0 obj\n$body\nendobj\n")
        offset
    }
    val xref = out.toString().toByteArray().size
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray()
}

/** A minimal WordprocessingML package: one paragraph per line. */
private fun docx(lines: List<String>): ByteArray {
    fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    val parts = mapOf(
        "[Content_Types].xml" to """<?xml version="1.0" encoding="UTF-8"?><Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types"><Default Extension="rels" ContentType="application/vnd.openxmlformats-package.relationships+xml"/><Default Extension="xml" ContentType="application/xml"/><Override PartName="/word/document.xml" ContentType="application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml"/></Types>""",
        "_rels/.rels" to """<?xml version="1.0" encoding="UTF-8"?><Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships"><Relationship Id="rId1" Type="http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument" Target="word/document.xml"/></Relationships>""",
        "word/document.xml" to """<?xml version="1.0" encoding="UTF-8"?><w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body>""" +
            lines.joinToString("") { "<w:p><w:r><w:t>${escape(it)}</w:t></w:r></w:p>" } + "</w:body></w:document>",
    )
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip -> parts.forEach { (name, body) -> zip.putNextEntry(ZipEntry(name)); zip.write(body.toByteArray()); zip.closeEntry() } }
    return bytes.toByteArray()
}
