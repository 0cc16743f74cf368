/*
 * Runs the socket service on a background thread of this JVM, puts an order pack through
 * Launch.putDocument, and checks the items written to the company file. A second test checks that
 * TxnDocument.addDateFilter rebuilds a date range filter. The company file is copied to a .kept
 * file before the service starts and moved back after it terminates, so the put's changes do not
 * outlast the class.
 */
package com.elletra.mapservice.client.qb;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.*;

import com.elletra.mapservice.client.tools.XmlLite;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Packs put through the socket service into the QuickBooks stand-in (its company file restored after), and the query date filter. */
class TxnDocumentTest {
	static final Path company = Path.of(System.getenv("QB_COMPANY_FILE"));
	static final Path kept = Path.of(company + ".kept");
	static Thread service = new Thread(() -> QBSocketService.main(new String[0]));

	@BeforeAll
	static void start() throws Exception {
		Files.copy(company, kept, REPLACE_EXISTING);
		service.start();
		// connect is tried up to 41 times: after each of the failures 0 to 39 the loop sleeps 250
		// ms, and a 41st failure fails the class, giving the service about ten seconds to listen.
		for (int i = 0; !QBSocketServiceTest.connect(); i++)
			if (i < 40) Thread.sleep(250); else fail("service not listening");
	}

	@AfterAll
	static void terminate() throws Exception {
		QBSocketClient.postMessage("terminate");
		service.join(10000);
		QBSocketClient.release();
		QBSocketServiceTest.itemhandling("recon");
		Files.move(kept, company, REPLACE_EXISTING);
	}

	@Test
	void putAddsAnItemWhoseNameEndsAnotherItemsName() throws Exception {
		QBSocketServiceTest.itemhandling("insertNonInvItem");
		String answer = Launch.putDocument(QBSocketServiceTest.pack("order7", "Acme Corp", "AB-10"));
		// The answer must have the shape 1:date:number, for example 1:2026-01-05:42.
		assertTrue(answer.matches("1:\\d{4}-\\d\\d-\\d\\d:\\d+"), answer);
		String db = Files.readString(company);
		assertTrue(db.contains("<FullName>AB-10</FullName>") && db.contains("<FullName>CAB-10</FullName>"));
	}

	@Test
	void dateFilterReplacesAllItsChildren() throws Exception {
		Document d = XmlLite.pString("<Rq><TxnDateRangeFilter><FromTxnDate>2025-01-01</FromTxnDate><ToTxnDate>2025-12-31</ToTxnDate>"
				+ "</TxnDateRangeFilter><ModifiedDateRangeFilter/></Rq>");
		TxnDocument.addDateFilter(d, QbConstants.TXN_DATE, "2026-01-01", "2026-06-30");
		Element filter = (Element) d.getElementsByTagName("TxnDateRangeFilter").item(0);
		assertEquals(2, filter.getChildNodes().getLength());
		// No separator comes between the two new dates, so the text is just their concatenation;
		// together with the child count of 2, this shows the old dates are gone and no other child
		// is left.
		assertEquals("2026-01-012026-06-30", filter.getTextContent());
	}
}
