/*
 * Runs in the separate service process as a one-client line server on the loopback interface,
 * passing text commands to a QBService session. run binds the port, accepts a single connection
 * and hands it to loop. loop reads one command per line, opens the QB session on the first real
 * command, runs the matching action and ends each reply with 'complete', or with an 'exception:'
 * line on failure. The static post methods write to that same connection, so they only work while
 * a client is attached; launch and terminate are called from the client process to start and stop
 * the executable.
 */
package com.elletra.mapservice.client.qb;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.common.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class QBSocketService
{
    private static ServerSocket server;
    private static Socket client;
    private static BufferedReader in;
    private static PrintWriter out;

    /**
     * Static so that run, loop and the post methods share them; qbfile holds the name returned
     * when the session starts.
     */
    private static QBService qb;
    private static String qbfile;

    /**
     * Set once the first session start succeeds; later commands skip initSession for the rest of
     * the process.
     */
    private static boolean sessionLaunch = false;

    public void run()
        throws ClientException
    {
        int port = TxnProps.getSocket();
        Logger.log("construct socket:" + port);
        try
        {
            // Backlog of 50, bound to the loopback address only; a bind failure is logged, and
            // while server is still null it becomes a ClientException, which main answers by
            // calling run again.
            server = new ServerSocket(port, 50, InetAddress.getByName(null));
        }
        catch (IOException e)
        {
            Logger.log("IOException in QBSocketService.run()", e);
        }
        if (server == null)
            throw new ClientException("server socket not constructed");

        Logger.log("construct qb service");
        qb = new QBService();

        try
        {
            // Only one connection is accepted per run; after loop returns, the client streams and
            // then the server socket are closed, and the QB session is closed last.
            client = server.accept();                   //block
            try
            {
                in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                out = new PrintWriter(client.getOutputStream(), true);
            }
            catch (IOException e)
            {
                Logger.log("IOException in QBSocketService.run()", e);
            }
            try
            {
                if (loop())
                    Logger.log("end socket service");
                else
                    Logger.log("continue service");
            }
            finally
            {
                try
                {
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                    if (client != null)
                        client.close();
                }
                catch (IOException e)
                {
                    Logger.log("IOException in QBSocketService.run() closing services", e);
                }
            }
        }
        catch (IOException e)
        {
            Logger.log("IOException in QBSocketService.run()", e);
        }
        finally
        {
            try
            {
                if (server != null)
                    server.close();
            }
            catch (IOException e)
            {
                Logger.log("IOException in QBSocketService.run() closing services", e);
            }
            Logger.log("close QB session");
            try
            {
                if (qb != null)
                    qb.closeSession();
            }
            catch (ClientException e)
            {
                Logger.log("ClientException in QBSocketService", e);
            }
        }
    }

    /**
     * Returns true only for 'terminate', and false when the client quits, closes the stream or a
     * read fails; run only logs the difference.
     */
    private synchronized boolean loop()
    {
          while (true)
          {
            try
            {
                Logger.log("service socket waiting for request");
                String command = null;
                try
                {
                    command = in.readLine();             //block
                }
                catch (IOException e)
                {
                    Logger.log("IOException in QBSocketService.loop()", e);
                    break;
                }
                Logger.log("process request:" + command);

                if (command == null)
                    break;
                else if (command.equals("quit"))
                    break;
                else if (command.equals("terminate"))
                    return true;
                else if (!sessionLaunch)
                {
                    Logger.log("attempt QB session start");
                    try
                    {
                        qbfile = qb.initSession();
                        Logger.log("qbfile:" + qbfile);
                        postStatus("Initial connection " + qbfile);
                    }
                    catch (Exception e)
                    {
                        Logger.log("Exception in QBSocketService.run():" + e.getMessage());
                        sessionLaunch = false;
                        out.println("exception:" + e.getMessage());
                        continue;
                    }
                    sessionLaunch = true;
                }

                // Every handled command, an unrecognised one included, first gets this status line
                // and finally 'complete', so an unknown command yields an empty reply.
                postStatus("Connected to " + qbfile);
                if (command.equals("recon"))
                    qb.recon();
                else if (command.equals("accts"))
                    qb.accts();
                else if (command.equals("vendors"))
                    qb.vendors();
                else if (command.equals("customers"))
                    qb.customers();
                else if (command.equals("put"))
                    Logger.log("process put");
                else if (command.startsWith("put:"))
                {
                    String file = command.substring("put:".length());
                    String response = qb.putdoc(file);
                    Logger.log("post response:" + response);
                    out.println(response);
                }
                else if (command.equals("get"))
                    qb.get();
                Logger.log("post complete");
                out.println("complete");
            }
            catch (Exception e)
            {
                Logger.log("Exception in QBSocketService", e);
                // Any failure in an action replaces 'complete' with an 'exception:' line, which
                // makes the client's postMessage throw; the loop then waits for the next command.
                out.println("exception:" + e.getMessage());
            }
          }
        Logger.log("end client session");
        return false;
    }

    /**
     * These write to the current connection's writer and need run to have set it; the client skips
     * error lines, while status lines reach its listeners.
     */
    public static void postError(String msg)
    {
        out.println("error:" + msg);
    }

    public static void postStatus(String msg)
    {
        out.println("status:" + msg);
    }

    public static void postResponse(String r)
    {
        out.println(r);
    }

    private static Process serviceProc;
    /**
     * Starts qbsocket.exe from the current working directory. If an earlier process is still
     * running, exitValue throws and launch refuses with a ClientException; an earlier process that
     * has exited is replaced, and a nonzero exit code is logged.
     */
    public static void launch()
        throws ClientException
    {
        String programroot = ".";
        String cmd = programroot + File.separator + "qbsocket.exe";
        if (serviceProc != null)
        {
            try
            {
                int code = serviceProc.exitValue();
                if (code != 0)
                    Logger.log("service has exit value:" + code);
            }
            catch (IllegalThreadStateException e)
            {
                Logger.log("QBSocketService.launch cannot relaunch service", e);
                throw new ClientException("Could not launch Socket service");
            }
        }
        Logger.log("launch :" + cmd);
        try
        {
            serviceProc = Runtime.getRuntime().exec(cmd);
        }
        catch (IOException e)
        {
            throw new ClientException("could not launch socket process");
        }
    }

    /**
     * Sends 'terminate' so the service's loop returns, then waits for the process to exit; if
     * either step throws, the process is destroyed instead.
     */
    public static void terminate()
    {
        try
        {
            QBSocketClient.postMessage("terminate");
            serviceProc.waitFor();
        }
        catch (Exception e)
        {
            Logger.log("Exception in TpackProcessor.process()", e);
            serviceProc.destroy();
        }
    }

    /**
     * run is repeated only when it throws ClientException, such as when the port could not be
     * bound; a normal return or any other throwable ends main.
     */
    public static void main(String[] args)
    {
        QBSocketService service = new QBSocketService();
        while (true)
        {
            try
            {
                service.run();
            }
            catch (ClientException e)
            {
                Logger.log("ClientException in QBSocketService.main(), retry");
                continue;
            }
            catch (Throwable t)
            {
                Logger.log("throwable in QBSocketServer.main():" + t.getMessage());
            }
            break;
        }
    }
}
