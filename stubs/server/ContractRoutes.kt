// Stand-in for the CRM's generated contracts (see StubServer.kt): a contract for a deal is made
// from its card as a real DOCX and PDF, kept as a new version of the deal's contract document.
package stubs

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class ContractRoutes(private val server: StubServer) {
    private val state get() = server.state
    private val cases = "/rooms/client-cases/([^/]+)"

    fun register() = with(server) {
        route("POST", "$cases/contracts/generate") { call ->
            call.me
            val case = state.case(call.groups[0])
            val deal = case.deal ?: throw Failure(409, "У заявки нет сделки")
            val card = case.data["card"] as? JsonObject
            Reply.json(generate(case, deal, card))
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
            "Покупатель: ${card?.sOrNull("contract_counterparty_name")?.takeIf { it.isNotBlank() } ?: case.data.s("contractor_name")}",
            "Контактное лицо: ${card?.sOrNull("contact_full_name") ?: case.data.s("client_name")}",
        ))
        latest(case.id)!!
    }
}

/**
 * Keeps the lines as a new version (a DOCX and a PDF file) of the case's document of that type and
 * returns the version.
 */
fun storeDocumentVersion(state: State, caseId: String, type: String, title: String, number: String, lines: List<String>): JsonObject = synchronized(state.lock) {
    val existing = state.documents[caseId].orEmpty().firstOrNull { it.s("document_type") == type }
    val versions = (existing?.get("versions") as? JsonArray)?.toList().orEmpty()
    val files = listOf(
        Media(docx(lines), "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "$number.docx") to "docx",
        Media(pdf(lines), "application/pdf", "$number.pdf") to "pdf",
    ).map { (media, ext) ->
        val fileId = state.newId("file-")
        state.documentFiles[fileId] = media
        jsonOf("file_id" to fileId, "file_name" to media.fileName, "content_type" to media.contentType, "ext" to ext, "size" to media.bytes.size)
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
