/*
 * Reads the company record from the processor, either as a raw element or as a Company whose
 * public fields copy the response. getCompany keeps one instance in a static field.
 * getQuickBooksCompany fills it on the first call, and later calls return it unchanged. Both query
 * paths load the same CompanyQueryRequest.xml template and send its root element through the
 * processor from QbObjects. getQuickBooksCompany also writes the response to company.xml before
 * reading it.
 */
package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.client.tools.XmlPrinter;
import com.elletra.mapservice.common.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Company extends QbConstants {

	/**
	 * Stays null until getCompany succeeds, so a query that throws is tried again on the next
	 * call.
	 */
	private static Company company;

	private static String companyQueryFileID = qdir + "CompanyQueryRequest.xml";

	/**
	 * Instances are created only inside getQuickBooksCompany.
	 */
	private Company() {
	}

	public String name;
	public String legalname;
	public String phone;
	public String fax;
	public String email;
	public String website;
	public String addr1;
	public String addr2;
	public String addr3;
	public String city;
	public String state;
	public String country;
	public String postalcode;

	public static Company getCompany() throws ClientException {
		if (company == null) {
			company = getQuickBooksCompany();
		}
		return company;
	}

	/**
	 * Sends a new query on every call without using the cached Company. Returns the CompanyRet
	 * under CompanyQueryRs, or null when the processor returns no document.
	 */
	public static Element getCompanyElement() throws ClientException {
		Element ce = null;
		try {
			// first retrieve the company off the quickbooks side
			Element reqDoc = XmlLite
					.pFilename(companyQueryFileID).getDocumentElement();
			Document resDoc = null;
			QbProcessor qbp = QbObjects.getProcessor();
			resDoc = qbp.process(reqDoc);
			if (resDoc != null) {
				String query = "//CompanyQueryRs/CompanyRet";
				ce = XmlLite.getElement(resDoc, query);
			}
			return ce;
		} catch (LiteException e) {
			Logger.log("LiteException, QuickBooksTem.getCompanyElement()", e);
			throw new ClientException("Could not parse QB company element");
		}
	}

	/**
	 * Queries QuickBooks for the company and fills a Company from the response.
	 */
	private static Company getQuickBooksCompany() throws ClientException {
		Company x = null;
		if (x == null) {
			try {
				// first retrieve the company off the quickbooks side
				Element reqDoc = XmlLite.pFilename(
						companyQueryFileID).getDocumentElement();
				Document resDoc = null;
				QbProcessor qbp = QbObjects.getProcessor();
				resDoc = qbp.process(reqDoc);
				// Created before the response is checked, so a null response, or one without
				// CompanyRet, yields a Company with every field null rather than null itself.
				x = new Company();
				if (resDoc != null) {
					try {
						// do write out to file
						XmlPrinter.printDocument("company.xml", resDoc);
					} catch (LiteException e) {
					}
					Element company = XmlLite.getElement(resDoc, "//CompanyRet");
					if (company != null) {
						// populate the company object
						Element n = XmlLite.getElement(company, "CompanyName");
						if (n != null) {
							x.name = XmlLite.getContent(n);
						}
						n = XmlLite.getElement(company, "LegalCompanyName");
						if (n != null) {
							x.legalname = XmlLite.getContent(n);
						}
						n = XmlLite.getElement(company, "Phone");
						if (n != null) {
							x.phone = XmlLite.getContent(n);
						}
						n = XmlLite.getElement(company, "Fax");
						if (n != null) {
							x.fax = XmlLite.getContent(n);
						}
						n = XmlLite.getElement(company, "Email");
						if (n != null) {
							x.email = XmlLite.getContent(n);
						}
						n = XmlLite.getElement(company, "CompanyWebSite");
						if (n != null) {
							x.website = XmlLite.getContent(n);
						}
						// Address parts are read only when an Address element exists, and each
						// missing part leaves its field null.
						Element address = XmlLite.getElement(company, "Address");
						if (address != null) {
							n = XmlLite.getElement(address, "Addr1");
							if (n != null) {
								x.addr1 = XmlLite.getContent(n);
							}
							n = XmlLite.getElement(address, "Addr2");
							if (n != null) {
								x.addr2 = XmlLite.getContent(n);
							}
							n = XmlLite.getElement(address, "Addr3");
							if (n != null) {
								x.addr3 = XmlLite.getContent(n);
							}
							n = XmlLite.getElement(address, "City");
							if (n != null) {
								x.city = XmlLite.getContent(n);
							}
							n = XmlLite.getElement(address, "State");
							if (n != null) {
								x.state = XmlLite.getContent(n);
							}
							n = XmlLite.getElement(address, "Country");
							if (n != null) {
								x.country = XmlLite.getContent(n);
							}
							n = XmlLite.getElement(address, "PostalCode");
							if (n != null) {
								x.postalcode = XmlLite.getContent(n);
							}
						}
					}
				}
			} catch (LiteException e) {
				Logger.log("LiteException, QuickBooksTem.getQuickBooksCompany()", e);
				throw new ClientException("Could not parse content of QB company Element");
			}
		}
		return x;
	}
}
