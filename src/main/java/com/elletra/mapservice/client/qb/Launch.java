/*
 * Drives the local QuickBooks socket service from the client side. Each public method posts one
 * command word through QBSocketClient, and the list lookups also read a cached file under the
 * recon directory. Every request follows the same order: create a MySocketListener, which shows a
 * progress popup, and register it so status lines reach that popup. Then post the command, and in
 * a finally block unregister the listener and end the popup, so the indicator closes even when the
 * post throws. The list getters only post when their file is missing or a refresh is asked for,
 * then return the file's lines, or null if the file still does not exist.
 */
package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.event.SocketEvent;
import com.elletra.mapservice.client.event.SocketEventListener;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.client.ui.ProgressIndicator;
import com.elletra.mapservice.common.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class Launch
{
/**
 * Directory holding the cached list files, resolved once at class load from the configroot system
 * property and always ending in a separator so file names can be appended directly.
 */
private static final String recondir = System.getProperty("configroot") + File.separator + "recon" + File.separator;
    private static String qbfile;
    private static String epass;

    public String out;
    public String err;

    /**
     * Progress-popup bridge: constructing it opens the popup, status events update its text, and
     * terminate closes it; callers must call terminate in the same finally block that unregisters
     * it.
     */
    static class MySocketListener
        extends SocketEventListener
    {
        MySocketListener()
        {
            ProgressIndicator.popup("Connecting...");
        }

        public void fireStatusMessage(SocketEvent event)
        {
            // Status lines arrive with their prefix still on, so it is stripped here, e.g.
            // 'status:Connected to Sales' is shown as 'Connected to Sales'.
            ProgressIndicator.popup(event.getMessage().substring("status:".length()));
        }

        public void terminate()
        {
            ProgressIndicator.end();
        }
    }

    public static void main(String[] args)
    {
        try
        {
            // Needs at least one argument; with none, the index error is caught below and printed.
            // getDocuments returns null, so the log line reads 'termcode:null'.
            String termcode = Launch.getDocuments(args[0]);
            Logger.log("termcode:" + termcode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Caches the company file name, falling back to the default when the property is null or
     * empty.
     */
    private static void readPrefsFile()
    {
        qbfile = TxnProps.getQbFile();
        if (qbfile == null || qbfile.length() == 0)
            qbfile = "QuickBooks";
    }

    /**
     * Posts 'recon' and returns the service's accumulated reply text; unlike the list getters it
     * reads no file.
     */
    public static String getReconDocs()
        throws ClientException
    {
        readPrefsFile();
        String response = null;

        MySocketListener listener = new MySocketListener();
        QBSocketClient.register(listener);
        try
        {
            response = QBSocketClient.postMessage("recon");
        }
        finally
        {
            QBSocketClient.unregister(listener);
            listener.terminate();
        }
        return response;
    }

    public static ArrayList getAccounts()
        throws ClientException
    {
        readPrefsFile();
        File acctFile = new File(recondir + "accts.xml");

        // The service is only asked to produce accts.xml when it is not already cached; there is
        // no refresh option here.
        if (!acctFile.exists())
        {
            MySocketListener listener = new MySocketListener();
            QBSocketClient.register(listener);
            try
            {
                QBSocketClient.postMessage("accts");
            }
            finally
            {
                QBSocketClient.unregister(listener);
                listener.terminate();
            }
        }

        // Checked again rather than assumed, since the post can finish without the file appearing;
        // in that case the method falls through to return null.
        if (acctFile.exists())
        {
            try
            {
                ArrayList accounts = new ArrayList();

                BufferedReader br = new BufferedReader(new FileReader(acctFile));
                // Each line of the file becomes one list entry in file order; an empty file yields
                // an empty list rather than null.
                for (String acct = br.readLine(); acct != null; acct = br.readLine())
                    accounts.add(acct);
                br.close();
                return accounts;
            }
            catch (IOException e)
            {
                throw new ClientException("could not read accounts file");
            }
        }
        return null;
    }


    /**
     * Posts no command itself: a missing terms.xml is only requested by way of getAccounts, which
     * posts 'accts' only when accts.xml is also missing, so if accts.xml exists and terms.xml does
     * not, the result is null.
     */
    public static ArrayList getTerms()
        throws ClientException
    {
        File termsFile = new File(recondir + "terms.xml");

        if (!termsFile.exists())
            getAccounts();

        if (termsFile.exists())
        {
            try
            {
                ArrayList terms = new ArrayList();

                BufferedReader br = new BufferedReader(new FileReader(termsFile));
                for (String term = br.readLine(); term != null; term = br.readLine())
                    terms.add(term);
                br.close();
                return terms;
            }
            catch (IOException e)
            {
                throw new ClientException("could not read terms file");
            }
        }
        return null;
    }

    public static ArrayList getVendors()
        throws ClientException
    {
        return getVendors(false);
    }

    /**
     * With refresh true the service is asked again even when vendors.xml exists, and the file is
     * then reread; the no-argument overload keeps using the cached copy.
     */
    public static ArrayList getVendors(boolean refresh)
        throws ClientException
    {
        File vendorFile = new File(recondir + "vendors.xml");

        if (!vendorFile.exists() || refresh)
        {
            MySocketListener listener = new MySocketListener();
            QBSocketClient.register(listener);
            try
            {
                QBSocketClient.postMessage("vendors");
            }
            finally
            {
                QBSocketClient.unregister(listener);
                listener.terminate();
            }

        }

        if (vendorFile.exists())
        {
            try
            {
                ArrayList vendors = new ArrayList();

                BufferedReader br = new BufferedReader(new FileReader(vendorFile));
                for (String vendor = br.readLine(); vendor != null; vendor = br.readLine())
                    vendors.add(vendor);
                br.close();
                return vendors;
            }
            catch (IOException e)
            {
                throw new ClientException("Could not read the vendors file");
            }
        }
        return null;
    }


    public static ArrayList getCustomers()
        throws ClientException
    {
        return getCustomers(false);
    }

    /**
     * Same flow as getVendors(boolean) but for customers.xml, with the refresh flag and the trip
     * to the service both logged.
     */
    public static ArrayList getCustomers(boolean refresh)
        throws ClientException
    {
        File customerFile = new File(recondir + "customers.xml");

        Logger.log("getCustomers, refresh=" + refresh);
        if (!customerFile.exists() || refresh)
        {
            Logger.log("use service to fetch customer list");
            MySocketListener listener = new MySocketListener();
            QBSocketClient.register(listener);
            try
            {
                QBSocketClient.postMessage("customers");
            }
            finally
            {
                QBSocketClient.unregister(listener);
                listener.terminate();
            }
        }

        if (customerFile.exists())
        {
            try
            {
                ArrayList customers = new ArrayList();

                BufferedReader br = new BufferedReader(new FileReader(customerFile));
                for (String customer = br.readLine(); customer != null; customer = br.readLine())
                    customers.add(customer);
                br.close();
                return customers;
            }
            catch (IOException e)
            {
                throw new ClientException("Could not read the customers file");
            }
        }
        return null;
    }



    /**
     * Posts 'put' and always returns null, whatever the reply; a ClientException is logged and
     * rethrown, and the finally block still closes the popup.
     */
    public static String putDocuments()
        throws ClientException
    {
        readPrefsFile();

        MySocketListener listener = new MySocketListener();
        QBSocketClient.register(listener);
        try
        {
            QBSocketClient.postMessage("put");
        }
        catch (ClientException e)
        {
            Logger.log("ClientException in Launch.putDocuments()", e);
            throw e;
        }
        finally
        {
            QBSocketClient.unregister(listener);
            listener.terminate();
        }
        return null;
    }


    /**
     * Posts 'put:' followed by the name, so 'inv42' goes out as 'put:inv42'; the service writes
     * the upload's result as a plain line, which becomes the returned text.
     */
    public static String putDocument(String tpname)
        throws ClientException
    {
        readPrefsFile();

        Logger.log("Launch.putDocument(), create socketListener, register, call postMessage(put)");
        MySocketListener listener = new MySocketListener();
        QBSocketClient.register(listener);

        String response = null;
        try
        {
            response = QBSocketClient.postMessage("put:" + tpname);
        }
        finally
        {
            Logger.log("Launch.putDocument() finalizing, unregister listener and terminate it");
            QBSocketClient.unregister(listener);
            listener.terminate();
        }
        Logger.log("Launch.putDocument() return:" + response);
        return response;
    }


    public static String getDocuments()
        throws ClientException
    {
        return getDocuments(null);
    }

    /**
     * Posts 'get' and returns null; any reply text gathered by postMessage is discarded.
     */
    public static String getDocuments(String param)
        throws ClientException
    {
        readPrefsFile();

        MySocketListener listener = new MySocketListener();
        QBSocketClient.register(listener);
        try
        {
            QBSocketClient.postMessage("get");
        }
        finally
        {
            QBSocketClient.unregister(listener);
            listener.terminate();
        }
        return null;
    }
}
