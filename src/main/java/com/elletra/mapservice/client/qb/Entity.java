/*
 * Holds the fields of a customer or vendor record, plus static helpers that fetch and search
 * records of one type. getEntityBlock pages through the records via getQuickBooksBlock, which
 * passes the work to Customer or Vendor by type code. Each page starts at name "0" or at the last
 * name already seen, and the record that repeats at the start of a later page is dropped. The
 * lookups iterate a list the caller supplies, or fetch a fresh one when it is null. getByListID
 * falls back to a single-record query. Nothing is cached here, so passing null refetches every
 * record on every call.
 */
package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.LiteException;
import com.elletra.mapservice.client.tools.XmlLite;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Entity implements Serializable {

	public String name;
	public String fullname;
	public String sublevel;
	
	public String companyname;
	public String listid;
	
	public String editsequence;
	public String email;
	public String phone;
	public String addr1;
	public String addr2;
	public String addr3;
	public String city;
	public String state;
	public String country;
	public String postalcode;
	
	/**
	 * Records asked for per request; a continued block begins with the previous block's last
	 * record, so it adds at most 199 new ones.
	 */
	private static final int BLOCK_SIZE = 200;
	
	/**
	 * Type codes for the static helpers; any other value makes getQuickBooksBlock return null.
	 */
	protected static final int VENDOR = 1;
	protected static final int CUSTOMER = 2;
	
	
	/**
	 * A fetched list is not handed back to the caller, so only the caller's own list avoids a
	 * refetch.
	 */
	public static Iterator getEntities(int type, ArrayList entities) throws ClientException {
		if (entities == null)
			entities = getEntityBlock(type);
		
		if (entities == null)
			return null;
		
		return entities.iterator();
	}
	

	/**
	 * Exact, case-sensitive match on name; returns the first match or null. The name argument must
	 * not be null.
	 */
	public static Entity getByName(int type, ArrayList entities, String name) throws ClientException{
		Entity ent;
		
		Iterator iter = getEntities(type, entities);
		while (iter.hasNext()) {
			ent = (Entity)iter.next();
			if (name.equals(ent.name))
			return ent;
		}
		return null;
	}
	
	public static Entity getByCompanyName(int type, ArrayList entities, String cname) throws ClientException{
		Entity ent;
		
		Iterator iter = getEntities(type, entities);
		while (iter.hasNext()) {
			ent = (Entity)iter.next();
			if (cname.equals(ent.companyname))
				return ent;
		}
		return null;
	}
	
	/**
	 * Unlike the other lookups, a miss here triggers a direct query by list ID, so the result may
	 * be a record absent from the list.
	 */
	public static Entity getByListID(int type, ArrayList entities, String listID) throws ClientException{
		Entity ent;
		
		Iterator iter = getEntities(type, entities);
		while (iter.hasNext()) {
			ent = (Entity)iter.next();
			if (listID.equals(ent.listid))
				return ent;
		}
		return getSingleEntity(type, listID);
	}
	
	
	/** this reconciles by name */
	public static boolean reconcileName(int type, ArrayList entities, String name)
	throws ClientException
	{
		Entity e;
		
		// A null name returns false without fetching anything.
		if (name != null) {
			e = getByName(type, entities, name);
			if (e != null) {
				return true;
			}
		}
	
		return false;
	}
	
	public static boolean reconcileCompanyName(int type, ArrayList entities, String name)
	throws ClientException
	{
		Entity e = null;
		
		// Same rule as reconcileName, but matched against companyname.
		if (name != null) {
			e = getByCompanyName(type, entities, name);
			if (e != null) {
				return true;			
			}
		}
	
		return false;
	}
	
	
	/**
	 * Customer or Vendor supplies both the request element and the path of the returned record;
	 * the first element on that path is converted into an Entity.
	 */
	private static Entity getSingleEntity(int type, String listID) throws ClientException {
		Entity ent = null;
		
		try {
			Element reqDoc = null;
			String entityRet = null;
			if (type == CUSTOMER) {
				reqDoc = Customer.getSingleEntityQuery(listID);
				entityRet = Customer.getEntityRetString();
			}
			else if (type == VENDOR) {
				reqDoc = Vendor.getSingleEntityQuery(listID);
				entityRet = Vendor.getEntityRetString();
			}

			Document resDoc = null;
			QbProcessor qbp = QbObjects.getProcessor();
			resDoc = qbp.process(reqDoc);
	
			Element entityElement = XmlLite.getElement(resDoc, entityRet);
			
			if (type == CUSTOMER) {
				ent = Customer.createEntityFromQBReturn(entityElement);
			}
			else if (type == VENDOR) {
				ent = Vendor.createEntityFromQBReturn(entityElement);
			}
		}
		catch (LiteException e) {
			// The original exception's message is not carried into the ClientException.
			throw new ClientException("XMLException, getSingleEntity()");
		}
		return ent;
		
	}
	
	
	/**
	 * Uses the first block itself as the accumulator and copies later blocks from index 1,
	 * skipping the repeated record. A later block of size 1 holds only that repeat, which ends the
	 * loop.
	 */
	protected static ArrayList getEntityBlockx(int type) throws ClientException {
		String initName = "0";
		String startName = null;
		ArrayList entities = null;
		
		while (true) {
			ArrayList list = null;
			if (startName == null)
				list = getQuickBooksBlock(type, initName, BLOCK_SIZE);
			else
				list = getQuickBooksBlock(type, startName, BLOCK_SIZE);
			
			// there were no entities retrieved
			if (list == null) {
				entities = new ArrayList();
				break;
			}
			
			int size = list.size();
			
			// first time for initial name
			if (startName == null) {
				if (size == 0) {
					entities = new ArrayList();
					break;
				}
				entities = list;
			}
			else{
				// no more entities
				if (size == 1)
					break;
				
				// copy in all new ones to original list
				for (int i=1; i<size; i++)
					entities.add(list.get(i));
			}
			
			// no more entities
			if (size < BLOCK_SIZE)
				break;
			
			// keep trying
			startName = ((Entity)list.get(size-1)).name;
		}
		
		return entities;
	}
	
	
	/**
	 * Example with 349 records: the first call returns 200, which is not below 200, so paging
	 * continues from the 200th name. The next call returns 150, the repeat is removed leaving 149,
	 * and 149 < 199 stops the loop with 349 records total.
	 */
	protected static ArrayList getEntityBlock(int type) throws ClientException 
	{
		String startName = null;
		ArrayList blocks = new ArrayList();
		
		while (true) {
			ArrayList list = null;
			if (startName == null)
				list = getQuickBooksBlock(type, "0", BLOCK_SIZE);
			else {
				list = getQuickBooksBlock(type, startName, BLOCK_SIZE);
				// The range starts at the last name already kept, so the first returned record is
				// a duplicate.
				list.remove(0);
			}
			
			// there were no entities retrieved
			if (list == null)			
				break;
			
			int size = list.size();
			
			// no entities in this block
			if (size == 0)
				break;
	
			// add entire block
			blocks.addAll(list);
			
			// no more entities
			if (startName != null) {
				// Compared with 199 because one record was removed; a full continued block of 200
				// shrinks to 199 and paging goes on.
				if (size < (BLOCK_SIZE-1))
					break;						
			}
			else {
				if (size < BLOCK_SIZE)
					break;
			}
			
			// keep trying
			startName = ((Entity)list.get(size-1)).name;
		}
			
		return blocks;
	}
	
	
	/// allows both classes to call the same method
	protected static ArrayList getQuickBooksBlock(int type, String from, int n) throws ClientException {
		// An unknown type yields null, which getEntityBlock treats as no records on the first
		// request.
		if (type == CUSTOMER)
			return Customer.getQuickBooksBlock(from, n);
		
		else if (type == VENDOR)
			return Vendor.getQuickBooksBlock(from, n);
		else
			return null;
	}
	
	
	
	/// print
	public void print(PrintStream ps) {
		// Prints only a subset of the fields; toString covers all of them.
		ps.println(companyname);
		ps.println("\t"+name);
		ps.println("\t"+fullname);
		ps.println("\t"+email);
		ps.println("\t"+listid);
		ps.println("\t"+editsequence);
		ps.println("\t"+phone);
	}
	
	/**
	 * Null fields are appended as the text "null" by StringBuffer.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("companyname:");
		sb.append(companyname);
		
		sb.append("\nname:");
		sb.append(name);
		
		sb.append("\nfullname:");
		sb.append(fullname);
		
		sb.append("\nemail:");
		sb.append(email);
		
		sb.append("\nlistid:");
		sb.append(listid);
		
		sb.append("\nsublevel:");
		sb.append(sublevel);
		
		sb.append("\neditsequence:");
		sb.append(editsequence);
		
		sb.append("\nphone:");
		sb.append(phone);
		
		sb.append("\naddr1:");
		sb.append(addr1);
		
		sb.append("\naddr2:");
		sb.append(addr2);
		
		sb.append("\naddr3:");
		sb.append(addr3);
		
		sb.append("\ncity:");
		sb.append(city);
		
		sb.append("\nstate:");
		sb.append(state);
		
		sb.append("\ncountry:");
		sb.append(country);
		
		sb.append("\npostalcode:");
		sb.append(postalcode);
		
		return sb.toString();
	}

	
	
}
