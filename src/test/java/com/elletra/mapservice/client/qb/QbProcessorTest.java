/*
 * Tests the QuickBooks session helpers against the company file named by the QB_COMPANY_FILE
 * environment variable. It covers three cases: opening a session on a chosen file, telling from
 * the product name whether an edition supports sales orders, and a recon document request that
 * fails while the file is missing. Each test that copies or moves the company file puts things
 * back in a finally block, so later tests see the same file.
 */
package com.elletra.mapservice.client.qb;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.*;

import com.elletra.mapservice.client.tools.ClientException;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The QuickBooks session on the stand-in (QB_COMPANY_FILE) and what it reports. */
class QbProcessorTest {
	/**
	 * Path.of throws NullPointerException while the class is initialised if QB_COMPANY_FILE is
	 * unset, so every test here needs that variable.
	 */
	static final Path company = Path.of(System.getenv("QB_COMPANY_FILE"));

	@Test
	void sessionOpensTheGivenCompanyFile() throws Exception {
		Path other = Path.of(company + ".other").toAbsolutePath();
		Files.copy(company, other, REPLACE_EXISTING);
		try {
			QbObjects.closeSession();
			assertEquals(other.toString(), QbObjects.openSession(other.toString()));
		} finally {
			QbObjects.closeSession();
			QbObjects.openSession(null);	// back to the current file
			QbObjects.closeSession();
			Files.delete(other);
		}
	}

	@Test
	void proEditionSupportsSalesOrders() {
		QbProcessor.VersionRecord pro = new QbProcessor.VersionRecord();
		pro.productName = "QuickBooks Pro 2008";
		assertTrue(pro.supportsSalesOrders());
	}

	@Test
	void reconDocumentFailureReachesTheCaller() throws Exception {
		Field cache = ShipMethod.class.getDeclaredField("shipMethods");
		cache.setAccessible(true);
		Object methods = cache.get(null);
		Path away = Path.of(company + ".away");
		Files.move(company, away);
		try {
			cache.set(null, null);
			assertThrows(ClientException.class, () -> QbObjects.getReconDocument("order", false));
		} finally {
			Files.move(away, company);
			cache.set(null, methods);
		}
	}
}
