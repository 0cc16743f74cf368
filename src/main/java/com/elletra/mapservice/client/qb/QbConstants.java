/*
 * Shared names, date-mode codes, directory paths and switches for the QuickBooks exchange, all
 * held in static fields.
 */
package com.elletra.mapservice.client.qb;

import java.io.File;

public class QbConstants
{
    public static final String INVOICE = "invoice";
    public static final String ORDER = "order";
    public static final String CHANGE_ORDER = "change";
    public static final String CREDIT = "credit";
    public static final String PAYMENT = "payment";
    public static final String POACK = "order_response";

    public static final String SERVICE = "service";
    public static final String ACTIVITY = "activity";


    public static final int MOD_DATE = 1;
    public static final int TXN_DATE = 2;

    /**
     * Query and stylesheet folders sit under the programroot property, and the outbound and
     * inbound folders under configroot; each path ends in a separator so file names can be
     * appended directly.
     */
    public static final String qdir = System.getProperty("programroot") + File.separator + "qb"
        + File.separator + "queries" + File.separator;
    public static final String tdir = System.getProperty("programroot") + File.separator + "qb"
        + File.separator + "stylesheets" + File.separator;

    public static final String outdir = System.getProperty("configroot") + File.separator + "outbound"
        + File.separator;

    public static final String indir = System.getProperty("configroot") + File.separator + "inbound"
        + File.separator;

    /**
     * These static switches start false or null, apart from doPOSend, which starts true.
     */
    public static boolean doSalesOrders;
    public static boolean doItemMods;
    public static boolean doCustomerMods;

    public static String customer_terms;

    public static String vendor_terms;

    public static boolean doPOSend = true;

    public static boolean stripCustModAddrFields = false;
}
