/*
 * Runs the socket service's main on a background thread, waits until QBSocketClient.config
 * connects, then drives the client, Launch and recon calls against the company file named by
 * QB_COMPANY_FILE. All tests share that service, the company file and the prefs written through
 * TxnProps. Order(1) deletes and restores the company file first, and the last test ends the
 * service and replays connection resets. AfterAll sends terminate and checks that the thread
 * ended.
 */
package com.elletra.mapservice.client.qb;

import static org.junit.jupiter.api.Assertions.*;

import com.elletra.mapservice.client.StandIns;
import com.elletra.mapservice.client.recon.ReconPac;
import com.elletra.mapservice.client.recon.ReconProcessor;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.common.TransPac;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The socket service on the QuickBooks stand-in (QB_COMPANY_FILE, set by the pom), driven as the desktop does. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QBSocketServiceTest {
	static final Path company = Path.of(System.getenv("QB_COMPANY_FILE"));
	/**
	 * Ends in a slash so that relative names can be appended directly.
	 */
	static final String root = System.getProperty("configroot") + "/";
	static Thread service = new Thread(() -> QBSocketService.main(new String[0]));

	@BeforeAll
	static void start() throws Exception {
		service.start();
		// Retries every 250 ms and gives up on the 41st failed try, after about ten seconds.
		for (int i = 0; !connect(); i++)
			if (i < 40) Thread.sleep(250); else fail("service not listening");
	}

	/**
	 * Reports whether the service is reachable; config throws ClientException when it is not.
	 */
	static boolean connect() {
		try {
			QBSocketClient.config();
			return true;
		} catch (ClientException e) {
			return false;
		}
	}

	@AfterAll
	static void terminate() throws Exception {
		QBSocketClient.postMessage("terminate");
		service.join(10000);
		QBSocketClient.release();
		assertFalse(service.isAlive());
		// Leaves item handling set to recon in the written prefs.
		itemhandling("recon");
	}

	/** a pack in tpacks/: an order of a new customer for one item */
	static String pack(String name, String customer, String item) throws Exception {
		// Nests a customer add inside TxnBlock, followed by an invoice add with one line of the
		// named item: quantity 4 at rate 19.50.
		Files.writeString(Path.of(root + "tpacks/" + name + ".xml"), "<QBXML><TxnBlock><QBXML><QBXMLMsgsRq onError='stopOnError'><CustomerAddRq><CustomerAdd><Name>"
				+ customer + "</Name></CustomerAdd></CustomerAddRq></QBXMLMsgsRq></QBXML></TxnBlock><QBXMLMsgsRq onError='stopOnError'><InvoiceAddRq><InvoiceAdd>"
				+ "<CustomerRef><FullName>" + customer + "</FullName></CustomerRef><InvoiceLineAdd><ItemRef><FullName>" + item + "</FullName></ItemRef><Desc>" + item
				+ "</Desc><Quantity>4</Quantity><Rate>19.50</Rate></InvoiceLineAdd></InvoiceAdd></InvoiceAddRq></QBXMLMsgsRq></QBXML>");
		TransPac tp = new TransPac();
		tp.setFrom(customer);
		tp.setType("order");
		tp.setNumber(name);
		tp.setDatafile(name + ".xml");
		// The .tp points at the XML through datafile. The returned name is relative to tpacks/,
		// which is the form putDocument is given.
		tp.toFile(root + "tpacks/" + name + ".tp");
		return name + ".tp";
	}

	static void itemhandling(String h) {
		TxnProps.setItemhandling(h);
		TxnProps.writePrefsFile();
	}

	@Test
	@Order(1)
	void missingCompanyFileAnswersQuickBooksMessage() throws Exception {
		Files.delete(company);
		// With the company file gone, the service's failure comes back over the socket as a
		// ClientException whose message has a QB: prefix.
		ClientException e = assertThrows(ClientException.class, () -> QBSocketClient.postMessage("accts"));
		assertEquals("QB:Could not open the specified QuickBooks company data file.", e.getMessage());
		Files.copy(StandIns.TOP.resolve("stubs/quickbooks/company.xml"), company);	// the one the pom copies
	}

	@Test
	void reconFlagsAnItemQuickBooksLacks() throws Exception {
		itemhandling("recon");
		ReconProcessor.clearReconDocs();
		String tp = pack("order1", "Acme Corp", "FLANGE-2");
		// Under recon handling, building the pack's recon data must write all four recon documents
		// and report one fix kit for the unknown item, so reconcile fails.
		ReconPac rp = ReconProcessor.getReconPac(TransPac.fromFile(root + "tpacks/" + tp), root + "tpacks/", true);
		for (String type : List.of("order", "change", "invoice", "payment"))
			assertTrue(Files.readString(Path.of(root + "recon/" + type + "Recon.xml")).contains("<Value>UPS</Value>"));
		assertEquals(1, rp.getFixKits().size());
		assertFalse(rp.reconcile());
	}

	@Test
	void acctsVendorsCustomers() throws Exception {
		Files.deleteIfExists(Path.of(root + "recon/accts.xml"));
		// The expected lists are alphabetical, so the order of each answer is checked as well.
		assertEquals(List.of("Checking", "Cost of Goods Sold", "Freight", "Inventory Asset", "Sales", "Services", "Supplies"), Launch.getAccounts());
		assertEquals(List.of("2% 10 Net 30", "Due on receipt", "Net 30"), Launch.getTerms());
		assertEquals(List.of("Delta Parts Co", "Evergreen Distributors", "Fulton Freight"), Launch.getVendors(true));
		assertTrue(Launch.getCustomers(true).contains("Acme Corp:Warehouse Job"));
	}

	@Test
	void putAddsCustomerItemAndSalesOrder() throws Exception {
		itemhandling("insertNonInvItem");
		String answer = Launch.putDocument(pack("order2", "Pinecrest Hardware", "HOSE-25"));
		// The answer has the form status:yyyy-MM-dd:number, where status 1 means the document was
		// added.
		assertTrue(answer.matches("1:\\d{4}-\\d\\d-\\d\\d:\\d+"), answer);
		String db = Files.readString(company);
		// insertNonInvItem handling adds the unknown item as a non-inventory item, and the order
		// is stored as a sales order.
		assertTrue(db.contains("<Name>Pinecrest Hardware</Name>") && db.contains("<ItemNonInventoryRet>") && db.contains("<FullName>HOSE-25</FullName>"));
		assertTrue(db.contains("<SalesOrderRet>"));
	}

	@Test
	void putAnswersMinusOneForAnUnknownItemOrAnUnreadablePack() throws Exception {
		itemhandling("norecon");
		String answer = Launch.putDocument(pack("order3", "Acme Corp", "GASKET-7"));
		assertTrue(answer.matches("-1:\\d{4}-\\d\\d-\\d\\d:Item not found in QuickBooks.*"), answer);
		String tp = pack("order4", "Acme Corp", "WIDGET-100");
		// Deleting the XML leaves a .tp that names an absent data file.
		Files.delete(Path.of(root + "tpacks/order4.xml"));
		answer = Launch.putDocument(tp);
		assertTrue(answer.matches("-1:\\d{4}-\\d\\d-\\d\\d:could not read document"), answer);
	}

	@Test
	void packOutsideTpacksIsRefused() {
		// A name that leads out of tpacks/ through .. throws instead of answering -1.
		ClientException e = assertThrows(ClientException.class, () -> Launch.putDocument("../config/preferences.dat"));
		assertEquals("invalid document:../config/preferences.dat", e.getMessage());
	}

	@Test
	void getWritesOutboundDocuments() throws Exception {
		TxnProps.setVDateMacro("All");
		TxnProps.setTxnCustomers(new ArrayList<>(List.of("Acme Corp:Warehouse Job")));
		TxnProps.setTxnVendors(new ArrayList<>(List.of("Delta Parts Co")));
		TxnProps.writePrefsFile();
		Launch.getDocuments();
		// Each colon of a job name becomes an underscore in the file name.
		String invoice = Files.readString(Path.of(root + "outbound/Acme Corp_Warehouse Job_invoice_1004.xml"));
		assertTrue(invoice.contains("<CompanyName>Harbor Supply Co</CompanyName>") && invoice.contains("<CustomerRet>"));
		assertTrue(Files.readString(Path.of(root + "outbound/Acme Corp_Warehouse Job_invoice_1004.tp")).contains("number=1004"));
		assertTrue(Files.exists(Path.of(root + "outbound/Delta Parts Co_order_5003.tp")));
	}

	@Test
	void nestedJobPackNamesHaveNoColon() throws Exception {
		String db = Files.readString(company);
		// Makes the job two levels deep by editing the file's text; finally puts the original text
		// back.
		Files.writeString(company, db.replace("Acme Corp:Warehouse Job<", "Acme Corp:Warehouse Job:Dock 3<"));
		try {
			Launch.getVendors(true);	// the service's QuickBooks session is open
			TransPac[] packs = QBService.getQuickBooks().getCustomerPacks("Acme Corp:Warehouse Job:Dock 3");
			assertEquals("Acme Corp_Warehouse Job_Dock 3_invoice_1004.xml", packs[0].getDatafile());
			assertTrue(Files.exists(Path.of(root + "outbound/Acme Corp_Warehouse Job_Dock 3_invoice_1004.tp")));
		} finally {
			Files.writeString(company, db);
		}
	}

	@Test
	@Order(Integer.MAX_VALUE)	// ends the service of the others
	void connectionResetRelaunchesTheServiceOrGivesUp() throws Exception {
		// Stops the shared service so that its port is free for the fake server below.
		QBSocketClient.postMessage("terminate");
		service.join(10000);
		// a service that resets the connection partway through its answer: the relaunched ./qbsocket.exe answers the repost alone
		reset(new ServerSocket(TxnProps.getSocket(), 50, InetAddress.getByName(null)));
		try {
			assertEquals("", QBSocketClient.postMessage("vendors"));
		} finally {
			QBSocketService.terminate();
		}
		// the relaunched service listens on the settings' port, not where the client connects: the call ends after its five attempts
		int port = TxnProps.getSocket();
		// Port 0 takes any free port, so the client is pointed away from the port the relaunched
		// service uses.
		reset(new ServerSocket(0, 50, InetAddress.getByName(null)));
		try {
			ClientException e = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(ClientException.class, () -> QBSocketClient.postMessage("vendors")));
			assertEquals("could not connect to socket service", e.getMessage());
		} finally {
			// Restores the port, then waits with the same 41 tries as start for the relaunched
			// service before stopping it.
			TxnProps.setSocket(port);
			for (int i = 0; !connect(); i++)
				if (i < 40) Thread.sleep(250); else fail("relaunched service not listening");
			QBSocketService.terminate();
		}
	}

	/** connects the client to server, which answers one line of the command and resets the connection */
	static void reset(ServerSocket server) throws Exception {
		// The client must know the fake server's port before config connects below.
		TxnProps.setSocket(server.getLocalPort());
		new Thread(() -> {
			try (server; Socket s = server.accept()) {
				new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				s.getOutputStream().write("part of an answer\n".getBytes());
				Thread.sleep(500);
				// Lingering on with a zero timeout makes the close that follows send a reset. The
				// 500 ms pause lets the partial line reach the client first.
				s.setSoLinger(true, 0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		QBSocketClient.config();
	}
}
