/*
 * Holds the one line-based connection from the client to the local socket service, all in static
 * fields, so every caller shares a single socket, reader, writer and listener list. Start-up runs
 * configService to start the service process, then configClient to connect with retries.
 * postMessage then sends a command line and reads reply lines until 'complete', turning 'status:'
 * lines into listener events and 'exception:' lines into a ClientException. If a read fails with a
 * reset or closed stream, postMessage relaunches the service, reconnects and resends the same
 * command.
 */
package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.event.SocketEvent;
import com.elletra.mapservice.client.event.SocketEventListener;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.client.ui.ErrorMessage;
import com.elletra.mapservice.common.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

public class QBSocketClient
{
    private static Socket socket = null;
    private static PrintWriter out = null;
    private static BufferedReader in = null;

    /**
     * Created on first register and null until then, which fireEvent and unregister both allow
     * for.
     */
    private static ArrayList listeners;

    public static void register(SocketEventListener l)
    {
        if (listeners == null)
            listeners = new ArrayList();
        // Duplicates are kept, so a listener registered twice receives each event twice;
        // unregister removes one occurrence per call.
        listeners.add(l);
    }

    public static void unregister(SocketEventListener l)
    {
        if (listeners != null)
        {
            listeners.remove(l);
        }
    }

    /**
     * Dispatches each event by message type to the matching listener callback; a type outside the
     * four cases is ignored. The shown postMessage only raises STATUS events.
     */
    private static void fireEvent(SocketEvent event)
    {
        if (listeners != null)
        {
            int type = event.getMessageType();
            Iterator iter = listeners.iterator();
            while (iter.hasNext())
            {
                SocketEventListener l = (SocketEventListener)iter.next();
                switch (type)
                {
                case SocketEvent.ERROR:
                    l.fireErrorMessage(event);
                    break;
                case SocketEvent.STATUS:
                    l.fireStatusMessage(event);
                    break;
                case SocketEvent.RESPONSE:
                    l.fireResponseMessage(event);
                    break;
                case SocketEvent.EXCEPTION:
                    l.fireExceptionMessage(event);
                    break;
                }
            }
        }
    }

    /**
     * Closes reader, writer and socket in that order; an IOException is only logged, so callers
     * never see one from here.
     */
    public static void release()
    {
        try
        {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
            if (socket != null)
                socket.close();
        }
        catch (IOException e)
        {
            Logger.log("IOException in QBSocketClient.release()", e);
        }
    }


    public static void config()
        throws ClientException
    {
        try
        {
            int socketnum = TxnProps.getSocket();

            // A null host name resolves to the loopback address, so the client only reaches a
            // service on the same machine, at the port from the transaction properties.
            InetAddress host = InetAddress.getByName(null);

            socket = new Socket(host, socketnum);
            // Autoflush is on so each println reaches the service at once; the service acts only
            // after reading a whole line.
            out = new PrintWriter(socket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        }
        catch (UnknownHostException e)
        {
            Logger.log("UnknownHostException in QBSocketClient.config()", e);
            throw new ClientException("could not connect to socket host", e);
        }
        catch (IOException e)
        {
            Logger.log("IOException in QBSocketClient.config()", e);
            throw new ClientException("ClientException in config()", e);
        }
    }

    /**
     * serviceLaunch records that configService started the service, and clientConnect that
     * configClient connected; terminateService uses them to undo only what was done.
     */
    private static boolean serviceLaunch = false;
    private static boolean clientConnect = false;

    public static void configService()
        throws ClientException
    {
        try
        {
            QBSocketService.launch();
        }
        catch (ClientException e)
        {
            Logger.log("ClientException launching QBSocketService in TpackProcessor.process()", e);
            throw new ClientException("could not launch the socket service");
        }
        Logger.log("QBSocketService launched");
        serviceLaunch = true;
    }

    /**
     * Does nothing unless configService succeeded. Waits one second before each of up to five
     * connect attempts, so a service that is slow to open its port gets about five seconds before
     * the failure becomes an exception.
     */
    public static void configClient()
        throws ClientException
    {
        if (!serviceLaunch)
            return;

        for (int i = 0; i < 5; i++)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
            }
            try
            {
                QBSocketClient.config();
                clientConnect = true;
                return;
            }
            catch (ClientException e)
            {
                Logger.log("config failure", e);
            }
        }
        throw new ClientException("could not connect to socket service");
    }

    /**
     * Order matters: stopping the service sends 'terminate' over the still-open client writer, so
     * release has to come after it.
     */
    public static void terminateService()
    {
        if (serviceLaunch)
        {
            Logger.log("terminate socket service");
            QBSocketService.terminate();
            serviceLaunch = false;
        }
        if (clientConnect)
        {
            Logger.log("close client socket-release");
            release();
            clientConnect = false;
        }
    }

/**
 * send directive to socket server and accumulate its response
 * until the server sends 'complete' or closes the stream
 */
    public static String postMessage(String arg)
        throws ClientException
    {
        Logger.log("QBSocketClient.postMessage(" + arg + ")");
        // Without a writer nothing is sent, and a string starting with 'exception:' is returned
        // instead of a ClientException being thrown.
        if (out == null)
            return "exception:boo";
        out.println(arg);
        // The service answers 'quit' and 'terminate' with no 'complete' line, so waiting for a
        // reply would block; null is returned at once.
        if (arg.equals("quit"))
            return null;
        if (arg.equals("terminate"))
            return null;

        StringBuffer buf = new StringBuffer();
        while (true)
        {
            String r = null;
            try
            {
                r = in.readLine();               //block
            } catch (IOException e)
            {
                Logger.log("IOException in QBSocketClient.postMessage()", e);
                release();
                // Only a reset or closed stream is treated as a lost service worth relaunching;
                // any other read error becomes a ClientException with the message appended.
                if (e.getMessage().toLowerCase().indexOf("connection reset") != -1
                    || e.getMessage().toLowerCase().indexOf("stream closed") != -1)
                {
                    try
                    {
                        Logger.log("attempting to relaunch socket service");
                        // A launch failure is reported but not fatal: launch refuses while an
                        // earlier process is still running, and the connect attempts below go
                        // ahead either way.
                        QBSocketService.launch();
                    }
                    catch (ClientException ex)
                    {
                        Logger.log("ClientException launching QBSocketService in TpackProcessor.process()", ex);
                        try
                        {
                            ErrorMessage.popup("Could not launch Elletra Socket Service");
                        }
                        catch (Throwable t)
                        {
                            Logger.log("can not pop up error message:" + t.getMessage());
                        }

                    }
                    Logger.log("QBSocketService relaunched");
                    // Up to five connect attempts with a one-second pause after each failure; the
                    // fifth failure throws, and the first success leaves the loop.
                    for (int i = 0; i < 5; i++)
                    {
                        try
                        {
                            QBSocketClient.config();
                        }
                        catch (ClientException ce)
                        {
                            Logger.log("config failure", ce);
                            if (i == 4)
                                throw new ClientException("could not connect to socket service", ce);
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException ex)
                            {
                            }
                            continue;
                        }
                        break;
                    }
                    Logger.log("client relaunched");
                    Logger.log("QBSocketClient.postMessage(" + arg + "), repost");
                    // Drops any partial reply from the lost session before the command is resent,
                    // so the result holds only the new exchange.
                    buf.setLength(0);
                    out.println(arg);
                    continue;
                }
                else
                    throw new ClientException("IOException in QBSocketClient.postMessage()," + e.getMessage());
            }
            Logger.log("service response:" + r);
            // A null line means the service closed the stream; like 'complete', it ends the reply
            // and returns what was gathered.
            if (r == null)
                break;
            else if (r.equals("complete"))
            {
                Logger.log("socket client received complete message, break loop");
                break;
            }
            else if (r.startsWith("error:"))
            {
                // error lines are ignored
            }
            else if (r.startsWith("status:"))
            {
                fireEvent(new SocketEvent(SocketEvent.STATUS, r));
            }
            else if (r.startsWith("exception:"))
            {
                Logger.log("reading and throwing exception from socket:" + r);
                // The text after the prefix becomes the exception message, e.g. 'exception:no
                // session' throws with 'no session'; any reply gathered so far is dropped.
                throw new ClientException(r.substring("exception:".length()));
            }
            else
            {
                // Reply lines are joined with no separator, so 'A', 'B', 'complete' returns 'AB'.
                buf.append(r);
            }
        }
        Logger.log("socket client exiting client session postmessage loop, returning response:" + buf.toString());
        return buf.toString();
    }

    /**
     * Command-line test driver: connects directly without launching a service, posts each argument
     * in order, and always unregisters and releases the socket at the end.
     */
    public static void main(String[] args)
    {
        SocketEventListener listener = new SocketEventListener();
        try
        {
            System.out.println("config client");
            QBSocketClient.config();
            QBSocketClient.register(listener);
            for (int i = 0; i < args.length; i++)
                QBSocketClient.postMessage(args[i]);
        }
        catch (Exception e)
        {
            Logger.log("Exception in QBSocketClient.config()", e);
        }
        finally
        {
            QBSocketClient.unregister(listener);
            QBSocketClient.release();
        }
        Logger.log("exiting");
    }
}
