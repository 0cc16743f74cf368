/*
 * Stand-in for QuickBooks with its SDK request processor, the host program that
 * com.peldarex.sdk.RequestProcessor reaches through the native library qbjava
 * (stubs/quickbooks/qbjava.c calls the static methods of this class).
 * It answers qbXML requests from a company file, an XML file of *Ret records
 * (<QBCompany><AccountRet>..</AccountRet><CustomerRet>..</CustomerRet>..</QBCompany>) named by
 * the environment setting QB_COMPANY_FILE (or by the name given to beginSession), and writes
 * adds and mods back to that file at once.
 */
package stubs.quickbooks;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Each call checks the session ticket set by beginSession. processRequest then reads the company
 * file again, works out the highest hexadecimal id in it so that new ids follow on, and hands each
 * child of QBXMLMsgsRq to a host, query, add or mod handler by its tag suffix. Each handler fills
 * one *Rs element, and a Status it throws becomes that element's status attributes. With
 * stopOnError, the first code above 1 ends the loop. The file is rewritten only when an add or mod
 * ran, even if that add or mod then failed.
 */
public class QuickBooks {

	/** An SDK error: qbjava.c passes code and message on as RequestProcessor's errCode/errMessage. */
	static class Failure extends RuntimeException {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** The status of one request other than 0: 1 when a query finds nothing, else an error. */
	static class Status extends Exception {
		final int code;

		Status(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static final String TXNS = " Invoice SalesOrder SalesReceipt Bill CreditMemo PurchaseOrder ";

	private static boolean connected;
	private static String file;
	private static String ticket;
	private static long lastId;

	/**
	 * Here appID and appName are ignored, and the call only sets the connected flag. In the real
	 * SDK, OpenConnection identifies the application to QuickBooks by appName.
	 */
	public static String openConnection(String appID, String appName) {
		connected = true;
		return null;
	}

	/**
	 * mode is ignored in this stub, so the file is simply read and written as a plain file. The
	 * real BeginSession opens the company file in single-user, multi-user or either mode as
	 * requested.
	 */
	public static String beginSession(String name, int mode) {
		if (!connected)
			throw new Failure(0x80040411, "The OpenConnection method has not been called.");
		String f = name == null || name.isEmpty() ? System.getenv("QB_COMPANY_FILE") : name;
		if (f == null)
			throw new Failure(0x80040416, "If QuickBooks is not running, a call to the BeginSession method must include the name of the QuickBooks company data file.");
		if (!new File(f).isFile())
			throw new Failure(0x80040403, "Could not open the specified QuickBooks company data file.");
		file = new File(f).getAbsolutePath();
		// Only one ticket exists at a time. Beginning a second session replaces it, and the
		// earlier ticket then fails check.
		ticket = "{" + UUID.randomUUID() + "}";
		return ticket;
	}

	public static String getCurrentCompanyFileName(String t) {
		check(t);
		return file;
	}

	public static String endSession(String t) {
		check(t);
		ticket = null;
		return null;
	}

	public static String closeConnection() {
		connected = false;
		ticket = null;
		return null;
	}

	private static void check(String t) {
		if (ticket == null || !ticket.equals(t))
			throw new Failure(0x8004040D, "The ticket parameter is invalid.");
	}

	public static String processRequest(String t, String request) throws Exception {
		check(t);
		Document db = parse(new InputSource(new File(file).toURI().toString()));
		Document rq;
		try {
			rq = parse(new InputSource(new StringReader(request)));
		} catch (SAXException e) {
			throw new Failure(0x80040400, "QuickBooks found an error when parsing the provided XML text stream.");
		}
		lastId = 0;
		NodeList ids = (NodeList) XPathFactory.newDefaultInstance().newXPath().evaluate("//ListID|//TxnID|//TxnLineID", db, XPathConstants.NODESET);
		for (int i = 0; i < ids.getLength(); i++)
			lastId = Math.max(lastId, Long.parseLong(ids.item(i).getTextContent().split("-")[0], 16));

		Document rs = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
		Element msgs = add(add(rs, "QBXML", null), "QBXMLMsgsRs", null);
		Element in = (Element) rq.getElementsByTagName("QBXMLMsgsRq").item(0);
		boolean stop = !"continueOnError".equals(in.getAttribute("onError")), changed = false;
		for (Element r : children(in)) {
			String name = r.getTagName(), type = name.replaceFirst("(Query|Add|Mod)Rq$", "");
			Element out = add(msgs, name.replaceFirst("Rq$", "Rs"), null);
			if (r.hasAttribute("requestID"))
				out.setAttribute("requestID", r.getAttribute("requestID"));
			int code = 0;
			String message = "Status OK";
			try {
				if (name.equals("HostQueryRq")) {
					host(out);
				} else if (name.endsWith("QueryRq")) {
					query(db, r, out, type);
				} else if (name.endsWith("AddRq")) {
					add(db, r, out, type);
					changed = true;
				} else if (name.endsWith("ModRq")) {
					mod(db, r, out, type);
					changed = true;
				} else {
					// Only HostQuery, *Query, *Add and *Mod requests are handled here. Deletes,
					// voids and every other request type get status 3250, whereas real QuickBooks
					// carries out many of them.
					throw new Status(3250, "This feature is not enabled or not available in this version of QuickBooks: " + name);
				}
			} catch (Status s) {
				code = s.code;
				message = s.getMessage();
			}
			out.setAttribute("statusCode", String.valueOf(code));
			out.setAttribute("statusSeverity", code > 1 ? "Error" : "Info");
			out.setAttribute("statusMessage", message);
			if (code > 1 && stop)
				break;
		}
		if (changed)
			Files.writeString(new File(file).toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml(db) + "\n");
		return "<?xml version=\"1.0\" ?>\n" + xml(rs);
	}

	/**
	 * Every answer is fixed here, whatever the company file holds. Real QuickBooks reports its
	 * actual product, version, supported qbXML versions and file mode; this one always claims
	 * SingleUser, even though beginSession ignores the mode.
	 */
	private static void host(Element out) {
		Element h = add(out, "HostRet", null);
		add(h, "ProductName", "QuickBooks Premier Edition 2008");
		add(h, "MajorVersion", "18");
		add(h, "MinorVersion", "0");
		add(h, "Country", "US");
		for (String v : "1.0 1.1 2.0 2.1 3.0 4.0 4.1 5.0 6.0 7.0".split(" "))
			add(h, "SupportedQBXMLVersion", v);
		add(h, "IsAutomaticLogin", "false");
		add(h, "QBFileMode", "SingleUser");
	}

	// ---- queries

	private static void query(Document db, Element rq, Element out, String type) throws Status {
		List<Element> found = new ArrayList<>();
		for (Element rec : children(db.getDocumentElement())) {
			String tag = rec.getTagName();
			if ((tag.equals(type + "Ret") || type.equals("Item") && tag.startsWith("Item") || type.equals("Terms") && tag.endsWith("TermsRet"))
					&& matches(rec, rq))
				found.add(rec);
		}
		if (found.isEmpty())
			throw new Status(1, "A query request did not find a matching object in QuickBooks");
		if (child(found.get(0), "ListID") != null)
			found.sort(Comparator.comparing(r -> name(r).toLowerCase()));
		String max = text(rq, "MaxReturned");
		for (Element rec : found.subList(0, max == null ? found.size() : Math.min(found.size(), Integer.parseInt(max)))) {
			Element c = (Element) out.getOwnerDocument().importNode(rec, true);
			for (Element e : children(c))
				if (e.getTagName().endsWith("LineRet") && !"true".equals(text(rq, "IncludeLineItems"))
						|| e.getTagName().equals("LinkedTxn") && !"true".equals(text(rq, "IncludeLinkedTxns")))
					c.removeChild(e);
			out.appendChild(c);
		}
	}

	private static boolean matches(Element rec, Element rq) {
		String name = name(rec).toLowerCase();
		if (!any(rq, "ListID", text(rec, "ListID")) || !any(rq, "FullName", name)
				|| !any(rq, "TxnID", text(rec, "TxnID")) || !any(rq, "RefNumber", text(rec, "RefNumber")))
			return false;
		Element f = child(rq, "NameFilter");
		if (f != null) {
			String how = text(f, "MatchCriterion"), n = text(f, "Name").toLowerCase();
			if (!("StartsWith".equals(how) ? name.startsWith(n) : "EndsWith".equals(how) ? name.endsWith(n) : name.contains(n)))
				return false;
		}
		f = child(rq, "NameRangeFilter");
		if (f != null && (text(f, "FromName") != null && name.compareTo(text(f, "FromName").toLowerCase()) < 0
				|| text(f, "ToName") != null && name.compareTo(text(f, "ToName").toLowerCase()) > 0))
			return false;
		f = child(rq, "EntityFilter");
		if (f != null) {
			Element ref = child(rec, "CustomerRef") != null ? child(rec, "CustomerRef") : child(rec, "VendorRef");
			if (ref == null || !any(f, "ListID", text(ref, "ListID")) || !any(f, "FullName", text(ref, "FullName")))
				return false;
		}
		f = child(rq, "TxnDateRangeFilter");
		String[] range = f == null ? null : range(f);
		if (range != null && (text(rec, "TxnDate").compareTo(range[0]) < 0 || text(rec, "TxnDate").compareTo(range[1]) > 0))
			return false;
		String paid = text(rq, "PaidStatus");
		return !("PaidOnly".equals(paid) && !"true".equals(text(rec, "IsPaid"))
				|| "NotPaidOnly".equals(paid) && "true".equals(text(rec, "IsPaid")));
	}

	/** true when e has no tag children, or one whose text is value (ignoring case) */
	private static boolean any(Element e, String tag, String value) {
		boolean none = true;
		for (Element c : children(e))
			if (c.getTagName().equals(tag)) {
				if (c.getTextContent().trim().equalsIgnoreCase(value))
					return true;
				none = false;
			}
		return none;
	}

	/** the from and to dates (yyyy-mm-dd) of a TxnDateRangeFilter, null for all dates */
	private static String[] range(Element f) {
		String m = text(f, "DateMacro");
		if (m == null)
			return new String[] { or(text(f, "FromTxnDate"), "0000"), or(text(f, "ToTxnDate"), "9999") };
		if (m.equals("All"))
			return null;
		LocalDate t = LocalDate.now();
		if (m.equals("Today") || m.equals("Yesterday"))
			return new String[] { t.minusDays(m.equals("Today") ? 0 : 1).toString(), t.minusDays(m.equals("Today") ? 0 : 1).toString() };
		int shift = m.startsWith("Last") ? -1 : m.startsWith("Next") ? 1 : 0;
		String unit = m.replaceAll("^(This|Last|Next)|ToDate$", "");
		LocalDate from = unit.contains("Week") ? t.minusDays(t.getDayOfWeek().getValue() % 7)
				: unit.equals("Month") ? t.withDayOfMonth(1)
				: unit.endsWith("Quarter") ? t.withDayOfMonth(1).withMonth((t.getMonthValue() - 1) / 3 * 3 + 1)
				: t.withDayOfYear(1);
		Period step = unit.equals("Week") || unit.equals("FourWeeks") ? Period.ofWeeks(1) : unit.equals("Month") ? Period.ofMonths(1)
				: unit.endsWith("Quarter") ? Period.ofMonths(3) : Period.ofYears(1);
		from = from.plus(step.multipliedBy(shift));
		LocalDate to = m.endsWith("ToDate") ? t.plus(step.multipliedBy(shift))
				: from.plus(unit.equals("FourWeeks") ? Period.ofWeeks(4) : step).minusDays(1);
		return new String[] { from.toString(), to.toString() };
	}

	// ---- adds and mods

	private static void add(Document db, Element rq, Element out, String type) throws Status {
		Element in = child(rq, type + "Add");
		boolean txn = TXNS.contains(" " + type + " ");
		Element rec = db.createElement(type + "Ret");
		add(rec, txn ? "TxnID" : "ListID", newId());
		add(rec, "TimeCreated", now());
		add(rec, "TimeModified", now());
		add(rec, "EditSequence", String.valueOf(System.currentTimeMillis() / 1000));
		if (txn)
			add(rec, "TxnNumber", String.valueOf(max(db, "TxnNumber", null) + 1));
		for (Element c : children(in))
			rec.appendChild(db.importNode(c, true));
		resolve(db, rec, type);
		if (txn) {
			lines(db, rec, type);
		} else {
			names(rec, type);
			for (Element r : children(db.getDocumentElement()))
				if (r.getTagName().equals(rec.getTagName()) && name(r).equalsIgnoreCase(name(rec)))
					throw new Status(3100, "The name \"" + name(rec) + "\" of the list element is already in use.");
		}
		db.getDocumentElement().appendChild(rec);
		out.appendChild(out.getOwnerDocument().importNode(rec, true));
	}

	/** turns the *LineAdd of a new transaction into *LineRet and adds the header totals */
	private static void lines(Document db, Element rec, String type) {
		BigDecimal total = BigDecimal.ZERO;
		Element first = null;
		for (Element l : children(rec)) {
			if (!l.getTagName().endsWith("LineAdd"))
				continue;
			l = (Element) db.renameNode(l, null, l.getTagName().replace("LineAdd", "LineRet"));
			l.insertBefore(element(db, "TxnLineID", newId()), l.getFirstChild());
			if (text(l, "Amount") == null) {
				String rate = or(text(l, "Rate"), or(text(l, "Cost"), "0"));
				add(l, "Amount", new BigDecimal(or(text(l, "Quantity"), "1")).multiply(new BigDecimal(rate)).setScale(2, RoundingMode.HALF_UP).toPlainString());
			}
			total = total.add(new BigDecimal(text(l, "Amount")));
			if (first == null)
				first = l;
		}
		if (child(rec, "TxnDate") == null)
			rec.insertBefore(element(db, "TxnDate", LocalDate.now().toString()), first);
		if (child(rec, "RefNumber") == null && !type.equals("Bill"))
			rec.insertBefore(element(db, "RefNumber", String.valueOf(max(db, "RefNumber", rec.getTagName()) + 1)), first);
		String sum = total.setScale(2, RoundingMode.HALF_UP).toPlainString();
		rec.insertBefore(element(db, "Subtotal", sum), first);
		rec.insertBefore(element(db, "TotalAmount", sum), first);
		if (type.equals("Invoice")) {
			rec.insertBefore(element(db, "BalanceRemaining", sum), first);
			rec.insertBefore(element(db, "IsPaid", "false"), first);
		}
	}

	/** sets FullName and Sublevel of a hierarchical list record (Parent:Name), IsActive of any */
	private static void names(Element rec, String type) {
		Node after = child(rec, "Name").getNextSibling();
		Element parent = child(rec, "ParentRef");
		String full = (parent == null ? "" : text(parent, "FullName") + ":") + text(rec, "Name");
		boolean tree = type.startsWith("Item") || type.equals("Customer") || type.equals("Account");
		if (tree)
			set(rec, "FullName", full, after);
		if (child(rec, "IsActive") == null)
			set(rec, "IsActive", "true", after);
		if (tree)
			set(rec, "Sublevel", String.valueOf(full.length() - full.replace(":", "").length()), after);
	}

	private static void mod(Document db, Element rq, Element out, String type) throws Status {
		Element in = child(rq, type + "Mod");
		String idTag = child(in, "TxnID") != null ? "TxnID" : "ListID", id = text(in, idTag);
		Element rec = null;
		for (Element r : children(db.getDocumentElement()))
			if (r.getTagName().equals(type + "Ret") && id.equals(text(r, idTag)))
				rec = r;
		if (rec == null)
			throw new Status(3120, "Object \"" + id + "\" specified in the request cannot be found.");
		String seq = text(rec, "EditSequence");
		if (!seq.equals(text(in, "EditSequence")))
			throw new Status(3200, "The provided edit sequence \"" + text(in, "EditSequence") + "\" is out-of-date.");
		Element copy = (Element) rec.cloneNode(true);
		apply(db, copy, in);
		set(copy, "TimeModified", now(), null);
		set(copy, "EditSequence", String.valueOf(Math.max(System.currentTimeMillis() / 1000, Long.parseLong(seq) + 1)), null);
		resolve(db, copy, type);
		if (!TXNS.contains(" " + type + " "))
			names(copy, type);
		rec.getParentNode().replaceChild(copy, rec);
		out.appendChild(out.getOwnerDocument().importNode(copy, true));
	}

	/** puts the fields of a *Mod into the record; a nested XxxMod changes the record's Xxx */
	private static void apply(Document db, Element rec, Element mod) {
		for (Element c : children(mod)) {
			String tag = c.getTagName(), field = tag.replaceFirst("Mod$", "");
			if (tag.equals("ListID") || tag.equals("TxnID") || tag.equals("EditSequence"))
				continue;
			Element old = child(rec, field);
			if (tag.endsWith("Mod"))
				apply(db, old != null ? old : add(rec, field, null), c);
			else if (old != null)
				rec.replaceChild(db.importNode(c, true), old);
			else
				rec.appendChild(db.importNode(c, true));
		}
	}

	/** fills ListID and FullName of every *Ref in rec from the record it names; 3140 if there is none */
	private static void resolve(Document db, Element rec, String type) throws Status {
		NodeList all = rec.getElementsByTagName("*");
		List<Element> refs = new ArrayList<>();
		for (int i = 0; i < all.getLength(); i++)
			if (((Element) all.item(i)).getTagName().endsWith("Ref"))
				refs.add((Element) all.item(i));
		for (Element ref : refs) {
			String tag = ref.getTagName(), kind = tag.equals("ParentRef") ? type : tag.substring(0, tag.length() - 3);
			String id = text(ref, "ListID"), name = text(ref, "FullName");
			Element target = null;
			for (Element r : children(db.getDocumentElement())) {
				String base = r.getTagName().replaceFirst("Ret$", "");
				if (target == null && (kind.endsWith(base) || base.startsWith(kind) || base.endsWith(kind)
						|| kind.endsWith("Entity") && (base.equals("Customer") || base.equals("Vendor")))
						&& (id != null ? id.equals(text(r, "ListID")) : name.equalsIgnoreCase(name(r))))
					target = r;
			}
			if (target == null)
				throw new Status(3140, "There is an invalid reference to QuickBooks " + kind + " \"" + (id != null ? id : name) + "\" in the " + type
						+ ".  QuickBooks error message: Invalid argument.  The specified record does not exist in the list.");
			while (ref.getFirstChild() != null)
				ref.removeChild(ref.getFirstChild());
			add(ref, "ListID", text(target, "ListID"));
			add(ref, "FullName", name(target));
		}
	}

	// ---- helpers

	private static String newId() {
		return Long.toHexString(++lastId).toUpperCase() + "-" + System.currentTimeMillis() / 1000;
	}

	private static String now() {
		return OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
	}

	/** the largest number in the tag of the records named recTag (of all records when null) */
	private static long max(Document db, String tag, String recTag) {
		long m = 0;
		for (Element r : children(db.getDocumentElement()))
			if (recTag == null || r.getTagName().equals(recTag))
				try {
					m = Math.max(m, Long.parseLong(text(r, tag)));
				} catch (NumberFormatException e) {
					// no number
				}
		return m;
	}

	private static String name(Element rec) {
		return or(text(rec, "FullName"), or(text(rec, "Name"), ""));
	}

	private static String or(String a, String b) {
		return a != null ? a : b;
	}

	private static List<Element> children(Element e) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				l.add((Element) n);
		return l;
	}

	private static Element child(Element e, String tag) {
		for (Element c : children(e))
			if (c.getTagName().equals(tag))
				return c;
		return null;
	}

	private static String text(Element e, String tag) {
		Element c = child(e, tag);
		return c == null ? null : c.getTextContent().trim();
	}

	private static Element element(Document d, String tag, String text) {
		Element e = d.createElement(tag);
		if (text != null)
			e.setTextContent(text);
		return e;
	}

	private static Element add(Node parent, String tag, String text) {
		Document d = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		return (Element) parent.appendChild(element(d, tag, text));
	}

	/** sets the text of rec's tag child, or inserts one before the given node */
	private static void set(Element rec, String tag, String text, Node before) {
		Element c = child(rec, tag);
		if (c != null)
			c.setTextContent(text);
		else
			rec.insertBefore(element(rec.getOwnerDocument(), tag, text), before);
	}

	/** parses without fetching a DTD and drops the whitespace between elements */
	private static Document parse(InputSource in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document d = f.newDocumentBuilder().parse(in);
		NodeList blank = (NodeList) XPathFactory.newDefaultInstance().newXPath().evaluate("//text()[normalize-space()='']", d, XPathConstants.NODESET);
		for (int i = 0; i < blank.getLength(); i++)
			blank.item(i).getParentNode().removeChild(blank.item(i));
		return d;
	}

	private static String xml(Document d) throws Exception {
		Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(d), new StreamResult(w));
		return w.toString().trim();
	}
}
