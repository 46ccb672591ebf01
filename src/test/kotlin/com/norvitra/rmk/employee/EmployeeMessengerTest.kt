/*
 * Runs two employee sessions through EmployeeChatRepository against the shared stub homeserver
 * without any UI: Anna writes to Oleg while Oleg's room sync runs. Each session logs in with
 * CrmAuth over the platform HTTP client, and both repositories are closed in a finally block so
 * their sync does not outlive a failing assertion.
 */
package com.norvitra.rmk.employee

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import stubs.StubServer

/**
 * The repository's Matrix client and sync against the stub homeserver.
 */
class EmployeeMessengerTest {
    @Before
    fun resetStub() = StubServer.shared.reset()

    private suspend fun logIn(email: String, password: String): EmployeeSession =
        CrmAuth(createPlatformHttpClient()).loginEmployee(email, password).getOrThrow()

    @Test
    fun aTextIsSentReadBackAndCountedUnreadByTheColleague() = runBlocking {
        val anna = EmployeeChatRepository(logIn("anna.smirnova@norvitra.example", "anna-2026"))
        val olegSession = logIn("oleg.kuznetsov@norvitra.example", "oleg-2026")
        val oleg = EmployeeChatRepository(olegSession)
        try {
            // Oleg's sync starts, with his employee directory and client cases loaded first,
            // before Anna opens the room and sends.
            oleg.startRoomSync(oleg.loadEmployeeDirectory(), oleg.loadClientCases())
            val roomId = anna.openDm("emp-oleg")
            val first = anna.send(roomId, "Добрый день", "txn-1")
            anna.send(roomId, "Это ответ", "txn-2", replyToEventId = first)

            val page = anna.messages(roomId)
            // The page comes newest first, so the reply precedes the first text; events of other
            // types in the chunk are filtered out before the bodies are compared.
            assertEquals(listOf("Это ответ", "Добрый день"), page.chunk.filter { it.type == "m.room.message" }.map { it.content.body })
            assertEquals(first, page.chunk.first().content.relatesTo?.inReplyTo?.eventId)

            // Waits up to 15 seconds for Oleg's previews to include this room with 2 unread, one
            // per text Anna sent.
            val room = withTimeout(15_000) { oleg.roomPreviews.first { rooms -> rooms.any { it.roomId == roomId && it.unreadCount == 2L } } }
            // room is the whole emitted list; single also asserts it holds exactly one preview,
            // whose employee must be Anna.
            assertEquals("emp-anna", room.single().employee.accountId)
        } finally {
            anna.close()
            oleg.close()
        }
    }
}
