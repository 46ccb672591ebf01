// Stand-in for the CRM's commercial proposals (see StubServer.kt): a proposal is made from the
// editor's form as a real DOCX and PDF, kept as a new version of the deal's proposal document;
// sending one to approval posts its file into the deal's chat and marks the deal with it.
package stubs

import java.net.URLEncoder
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class ProposalRoutes(private val server: StubServer) {
    private val state get() = server.state
    private val cases = "/rooms/client-cases/([^/]+)/commercial-proposals"

    fun register() = with(server) {
        route("POST", cases) { call ->
            call.me
            val case = state.case(call.groups[0])
            case.deal ?: throw Failure(409, "У заявки нет сделки")
            val items = call.json.list("items")
            if (items.isEmpty() || items.any { it.s("name").isBlank() }) throw Failure(422, "Добавьте в КП товары с названиями")
            val proposal = synchronized(state.lock) {
                val made = state.proposals.getOrPut(case.id) { mutableListOf() }
                val number = "КП-${case.data.s("lead_number").padStart(6, '0')}-${made.size + 1}"
                val lines = listOf("Коммерческое предложение № $number", "Сделка: ${case.deal!!.s("name")}") +
                    items.mapIndexed { index, item -> "${index + 1}. ${item.s("name")} ${item.s("characteristics")}".trim() } +
                    "Итого: ${call.str("total_amount").orEmpty()} ${call.str("currency").orEmpty()}"
                val version = storeDocumentVersion(state, case.id, "commercial_proposal", "Коммерческое предложение", number, lines)
                call.json.with("proposal_id" to toJson(state.newId("cp-")), "proposal_number" to toJson(number),
                    "document_version_id" to version["version_id"]!!, "version" to version["version"]!!, "created_at" to toJson(Instant.now().toString()))
                    .also { made += it }
            }
            file(proposal, call.query["format"] ?: "pdf")
        }
        route("GET", "$cases/latest") { call ->
            call.me
            val case = state.case(call.groups[0])
            Reply.json(synchronized(state.lock) { state.proposals[case.id]?.lastOrNull() } ?: throw Failure(404, "КП ещё не сформировано"))
        }
        route("GET", "$cases/([^/]+)/file") { call ->
            call.me
            file(proposal(state.case(call.groups[0]), call.groups[1]), call.query["format"] ?: "pdf")
        }
        route("POST", "$cases/([^/]+)/submit") { call ->
            val me = call.me
            val case = state.case(call.groups[0])
            val proposal = proposal(case, call.groups[1])
            val format = call.str("format") ?: "pdf"
            val media = fileOf(proposal, format)
            val event = postFile(state, case, me, media, "На согласование: ${media.fileName}")
            val submittedAt = Instant.now().toString()
            synchronized(state.lock) {
                val made = state.proposals.getValue(case.id)
                made[made.indexOf(proposal)] = proposal.with("submitted_at" to toJson(submittedAt), "submitted_format" to toJson(format), "submitted_matrix_event_id" to toJson(event.id))
            }
            val caseRoutes = CaseRoutes(server)
            caseRoutes.changeDeal(case) { deal ->
                deal.with("commercial_proposal" to jsonOf("proposal_id" to proposal.s("proposal_id"), "proposal_number" to proposal.s("proposal_number"),
                    "submitted_at" to submittedAt, "submitted_format" to format))
            }
            Reply.json(caseRoutes.view(case, me))
        }
    }

    private fun proposal(case: ClientCase, id: String): JsonObject =
        synchronized(state.lock) { state.proposals[case.id]?.firstOrNull { it.s("proposal_id") == id } } ?: throw Failure(404, "КП не найдено")

    /** The proposal's file in the format; its number and id ride in the headers. */
    private fun file(proposal: JsonObject, format: String): Reply {
        val media = fileOf(proposal, format)
        return Reply(200, media.bytes, media.contentType, mapOf(
            "X-Commercial-Proposal-Number" to URLEncoder.encode(proposal.s("proposal_number"), "UTF-8"),
            "X-Commercial-Proposal-Id" to proposal.s("proposal_id"),
        ))
    }

    private fun fileOf(proposal: JsonObject, format: String): Media = synchronized(state.lock) {
        val version = state.documents.values.flatten().filter { it.s("document_type") == "commercial_proposal" }
            .flatMap { (it["versions"] as JsonArray).map { v -> v.jsonObject } }
            .firstOrNull { it.s("version_id") == proposal.s("document_version_id") } ?: throw Failure(404, "КП не найдено")
        val fileId = version.list("files").firstOrNull { it.s("ext") == format }?.s("file_id") ?: throw Failure(422, "Формат не поддерживается")
        state.documentFiles.getValue(fileId)
    }
}
