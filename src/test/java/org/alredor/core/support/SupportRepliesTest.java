/*
 * Feeds ClientSupportManager support replies in both forms, marked game messages and HTTP JSON,
 * and checks the cases, messages and errors it keeps. It also checks when
 * SupportTransportPolicy.decideListPoll falls back from an HTTP list poll to the game connection.
 */
package org.alredor.core.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The support reply parsers and the HTTP list-poll policy. */
public class SupportRepliesTest {

	@Test
	public void bridgeRowsSplitOnPercentAndAnErrorRowIsKept() {
		ClientSupportManager m = new ClientSupportManager();
		// After the @@support:v1@@ marker the text splits into rows at each '%' and into fields at
		// tabs; the single C row yields a single case.
		assertTrue(m.applyServerMessage("@@support:v1@@%P\t2%L%C\tu-1\t101\tBUG_REPORT\tAWAITING_PLAYER\tNORMAL\tLost items\t2025-01-12\t1"));
		assertEquals(1, m.getCases().size());
		assertEquals("Lost items", m.getCases().get(0).subject);
		// An E row's text becomes the last error.
		m.applyServerMessage("@@support:v1@@%P\t2%E\tSubject too short");
		assertEquals("Subject too short", m.getLastError());
	}

	@Test
	public void caseDetailKeepsEachMessageOnceAndHidesNotes() {
		ClientSupportManager m = new ClientSupportManager();
		// Of the three messages one is an internal note, so two remain, in their original order.
		assertTrue(m.applyHttpDetailJson("{\"ok\":true,\"case\":{\"case_uuid\":\"u-1\",\"id\":101,\"case_type\":\"BUG_REPORT\","
			+ "\"status\":\"OPEN\",\"priority\":\"NORMAL\",\"subject\":\"Lost\",\"updated_at\":\"2025\",\"created_at\":\"2025\"},"
			+ "\"messages\":[{\"sender_type\":\"PLAYER\",\"sender_name\":\"Tester\",\"created_at\":\"1\",\"message_body\":\"Help\",\"is_internal_note\":false},"
			+ "{\"sender_type\":\"STAFF\",\"sender_name\":\"Anna\",\"created_at\":\"2\",\"message_body\":\"Note\",\"is_internal_note\":true},"
			+ "{\"sender_type\":\"STAFF\",\"sender_name\":\"Anna\",\"created_at\":\"3\",\"message_body\":\"Which world?\",\"is_internal_note\":false}]}"));
		List<ClientSupportManager.CaseMessageView> messages = m.getDetailMessages();
		assertEquals(2, messages.size());
		assertEquals("Which world?", messages.get(1).body);
		// A reply with ok false is refused.
		assertFalse(m.applyHttpDetailJson("{\"ok\":false,\"error\":\"not_found\"}"));
	}

	@Test
	public void caseIdsPlacedBeforeTheUuidStayWithTheirOwnCase() {
		ClientSupportManager m = new ClientSupportManager();
		// Each object lists its id before its case_uuid; each id must still land on the case from
		// the same object.
		m.applyHttpListJson("{\"ok\":true,\"cases\":[{\"id\":101,\"case_uuid\":\"u-1\",\"updated_at\":\"2\"},"
			+ "{\"id\":102,\"case_uuid\":\"u-2\",\"updated_at\":\"1\"}]}");
		assertEquals(101, m.getCases().get(0).id);
		assertEquals(102, m.getCases().get(1).id);
	}

	@Test
	public void listPollFallsBackToTheGameOnRefusalOrAnEmptyFullListOnly() {
		SupportHttpResult refused = new SupportHttpResult(401, "{\"ok\":false,\"error\":\"token_expired\"}", "token_expired", false, false);
		// A 401 refusal falls back to the game connection.
		assertTrue(SupportTransportPolicy.decideListPoll(refused, false, 0, 0, 0).fallbackBridge);
		SupportHttpResult empty = new SupportHttpResult(200, "{\"ok\":true,\"cases\":[]}", "", false, false);
		// An empty list falls back when the three numeric arguments are all zero; here a 5 in the
		// last or a 2 in the first makes the policy apply the empty HTTP result instead.
		assertTrue(SupportTransportPolicy.decideListPoll(empty, true, 0, 0, 0).fallbackBridge);
		assertTrue(SupportTransportPolicy.decideListPoll(empty, true, 0, 0, 5).applyHttp);
		assertTrue(SupportTransportPolicy.decideListPoll(empty, true, 2, 0, 0).applyHttp);
	}
}
