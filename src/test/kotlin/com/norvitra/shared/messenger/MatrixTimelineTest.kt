/*
 * Unit-tests the pure helpers of the Matrix messenger timeline: merging and ordering events,
 * building messages with their replies, keeping reactions, back-pagination state, outbox delivery
 * and the per-user read-marker journal. Small builders make message, reaction and redaction events
 * with fixed senders and timestamps, so each test states its input as short lists of event ids.
 */
package com.norvitra.shared.messenger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MatrixTimelineTest {
    /**
     * Each message's body is "text " plus its id; replyTo adds an in-reply-to relation to that
     * event.
     */
    private fun text(id: String, ts: Long, sender: String = "@a:s", replyTo: String? = null) = MatrixEvent(
        eventId = id, type = "m.room.message", sender = sender, originServerTimestamp = ts,
        content = MatrixEventContent(body = "text $id", msgtype = "m.text", relatesTo = replyTo?.let { MatrixRelation(inReplyTo = MatrixReplyTarget(it)) }),
    )

    /**
     * A reaction is an m.annotation relation to the target event, with the emoji as its key.
     */
    private fun reaction(id: String, target: String, key: String) = MatrixEvent(
        eventId = id, type = "m.reaction", sender = "@b:s", originServerTimestamp = 5,
        content = MatrixEventContent(relatesTo = MatrixRelation(relType = "m.annotation", eventId = target, key = key)),
    )

    private fun redaction(id: String, target: String) =
        MatrixEvent(eventId = id, type = "m.room.redaction", sender = "@b:s", originServerTimestamp = 9, redacts = target)

    /**
     * Two events count as the same when id, type, sender and timestamp all match.
     */
    private val identity = { e: MatrixEvent -> matrixEventIdentity(e.eventId, e.type, e.sender, e.originServerTimestamp) }

    @Test
    fun mergingKeepsServerOrderAndDropsRepeats() {
        // $2 is in both lists and comes out once; the merged list is in timestamp order 10, 20,
        // 30.
        val merged = mergeDistinctMatrixEvents(listOf(text("\$2", 20), text("\$3", 30)), listOf(text("\$1", 10), text("\$2", 20)), identity)
        assertEquals(listOf("\$1", "\$2", "\$3"), merged.map { it.eventId })

        // Key b appears with times 3 and 2; the result keeps b at 2 and lists c at 0, a at 1, b at
        // 2.
        val items = mergeOrderedTimelineItems(listOf("a" to 1L, "b" to 3L), listOf("b" to 2L, "c" to 0L), keyOf = { it.first }, sentAtMillis = { it.second })
        assertEquals(listOf("c" to 0L, "a" to 1L, "b" to 2L), items)
    }

    @Test
    fun repliesResolveAcrossTheListAndRedactedMessagesGo() {
        // $4 redacts $3, so neither appears among the messages; $2 is sent by mySenderId and
        // replies to $1.
        val messages = materializeMatrixMessages(
            listOf(text("\$1", 10), text("\$2", 20, sender = "@me:s", replyTo = "\$1"), text("\$3", 30), redaction("\$4", "\$3")),
            mySenderId = "@me:s",
        )
        assertEquals(listOf("\$1", "\$2"), messages.map { it.eventId })
        // The reply carries the target's id, sender and body, found in the same list.
        assertEquals(MatrixMessageReply("\$1", "@a:s", "text \$1"), messages[1].reply)
        assertTrue(messages[1].mine)
        assertFalse(messages[0].mine)
    }

    @Test
    fun reactionsMergeOnceAndARedactionRemovesOne() {
        // The text event $5 is skipped: only the two m.reaction events are kept.
        val first = mergeMatrixReactionEvents(emptyList(), listOf(reaction("\$r1", "\$1", "👍"), reaction("\$r2", "\$1", "🔥"), text("\$5", 5)))
        assertEquals(listOf("\$r1", "\$r2"), first.map { it.eventId })
        // Merging $r1 again does not repeat it, and redacting $r2 removes that reaction, leaving
        // only the thumbs-up.
        val second = mergeMatrixReactionEvents(first, listOf(reaction("\$r1", "\$1", "👍"), redaction("\$x", "\$r2")))
        assertEquals(listOf(MatrixReactionEvent("\$r1", "\$1", "👍", "@b:s")), second)
    }

    @Test
    fun backPaginationStopsAtTheEndToken() {
        // Without a start token there is nothing more to load.
        assertFalse(initialMatrixBackPagination(null).canLoadMore)
        val next = advanceMatrixBackPagination("p10", "p5")
        assertEquals(MatrixBackPagination("p5", true), next)
        // Backfill goes on when a page left the count unchanged at 3 and stops once it grew from 3
        // to 5.
        assertTrue(shouldContinueMatrixBackfill(before = 3, after = 3, state = next))
        assertFalse(shouldContinueMatrixBackfill(before = 3, after = 5, state = next))
        // A token equal to the one just used, or no token at all, ends pagination.
        assertEquals(MatrixBackPagination(null, false), advanceMatrixBackPagination("p5", "p5"))
        assertEquals(MatrixBackPagination(null, false), advanceMatrixBackPagination("p5", null))
    }

    @Test
    fun outboxEntriesBecomeSentOrFailed() {
        // A new entry with local id local-1 and time 100 starts as Sending.
        val entry = createMatrixOutboxEntry("local-1", 100)
        assertEquals(MatrixMessageDelivery.Sending, entry.delivery)
        val sent = entry.markMatrixSendSucceeded("\$9")
        assertEquals(MatrixMessageDelivery.Sent, sent.delivery)
        assertEquals("\$9", sent.eventId)
        // Marks return a new entry: the same Sending entry marked failed becomes Failed with the
        // error text.
        val failed = entry.markMatrixSendFailed("нет сети")
        assertEquals(MatrixMessageDelivery.Failed, failed.delivery)
        assertEquals("нет сети", failed.error)
    }

    @Test
    fun readMarkerJournalRoundTripsOnlyForItsUser() {
        // The journal is bound to its user: decoding it for another user, or decoding broken or
        // null input, yields an empty map.
        val encoded = encodeMatrixReadMarkerJournal("@me:s", mapOf("!r:s" to "\$1"))
        assertEquals(mapOf("!r:s" to "\$1"), decodeMatrixReadMarkerJournal(encoded, "@me:s"))
        assertEquals(emptyMap<String, String>(), decodeMatrixReadMarkerJournal(encoded, "@other:s"))
        assertEquals(emptyMap<String, String>(), decodeMatrixReadMarkerJournal("{broken", "@me:s"))
        assertNull(decodeMatrixReadMarkerJournal(null, "@me:s")["!r:s"])
    }
}
