/*
 * Stand-in for the MapService server (www.mapservice.example) that the desktop's
 * connections/Https.java talks to: the /tmail/parser mailbox (list and fetch the
 * packs waiting for a user), /tmail/supplier and /tmail/txncomm (documents the
 * desktop posts), /tmail/getversion and the installer download.
 * Started as: java -cp <classes> stubs.mapservice.MapServiceServer <settings file>
 */
package stubs.mapservice;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class MapServiceServer
{
    private Properties settings = new Properties();

    private File base;

    private File mailbox;

    private File outbox;

    public static void main(String[] args) throws Exception
    {
        new MapServiceServer(args[0]).start();
    }

    MapServiceServer(String settingsFile) throws IOException
    {
        File f = new File(settingsFile).getAbsoluteFile();
        base = f.getParentFile();
        FileInputStream in = new FileInputStream(f);
        settings.load(in);
        in.close();
        mailbox = file("mailbox");
        outbox = file("outbox");
    }

    /** a path setting, relative to the settings file's folder */
    private File file(String key)
    {
        File f = new File(settings.getProperty(key));
        return f.isAbsolute() ? f : new File(base, f.getPath());
    }

    void start() throws Exception
    {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(settings.getProperty("http.port", "80"))), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(settings.getProperty("https.port", "443"))), 0);

        char[] pass = settings.getProperty("keystore.password").toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream in = new FileInputStream(file("keystore"));
        ks.load(in, pass);
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));

        for (HttpServer s : new HttpServer[] { http, https })
        {
            s.createContext("/tmail/parser", this::parser).setAuthenticator(new Users());
            s.createContext("/tmail/supplier", this::post).setAuthenticator(new Users());
            s.createContext("/tmail/txncomm", this::post).setAuthenticator(new Users());
            // Https reads the version and the installer without credentials
            s.createContext("/tmail/getversion", this::getversion);
            s.createContext("/tmail/", this::installer);
            s.start();
        }
        System.out.println("MapService stand-in on http " + http.getAddress() + ", https " + https.getAddress());
    }

    /** Basic auth against the user.NAME=PASSWORD settings */
    class Users extends BasicAuthenticator
    {
        Users()
        {
            super("MapService", StandardCharsets.ISO_8859_1);
        }

        public boolean checkCredentials(String user, String password)
        {
            return password.equals(settings.getProperty("user." + user));
        }
    }

    /**
     * GET /tmail/parser?method=list : the user's mailbox as a FileList,
     * GET /tmail/parser?method=file&name=NAME : the file, which is then moved to served/
     */
    private void parser(HttpExchange ex) throws IOException
    {
        String query = ex.getRequestURI().getRawQuery();
        String method = param(query, "method");
        File dir = new File(mailbox, ex.getPrincipal().getUsername());
        if ("list".equals(method))
        {
            StringBuffer buf = new StringBuffer("<FileList>");
            String[] names = dir.list();
            if (names != null)
            {
                Arrays.sort(names);
                for (int i = 0; i < names.length; i++)
                {
                    if (new File(dir, names[i]).isFile())
                    {
                        buf.append("<File>").append(escape(names[i])).append("</File>");
                    }
                }
            }
            buf.append("</FileList>");
            reply(ex, 200, "text/xml", buf.toString().getBytes(StandardCharsets.UTF_8));
        }
        else if ("file".equals(method))
        {
            String name = param(query, "name");
            File f = name == null || name.indexOf('/') != -1 ? null : new File(dir, name);
            if (f == null || !f.isFile())
            {
                reply(ex, 404, "text/plain", ("no such file: " + name).getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply(ex, 200, name.endsWith(".pdf") ? "application/pdf" : "text/plain", Files.readAllBytes(f.toPath()));
            File served = new File(dir, "served");
            served.mkdirs();
            Files.move(f.toPath(), new File(served, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        else
        {
            reply(ex, 400, "text/plain", ("unknown method: " + method).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * POST /tmail/supplier (cXML documents) and /tmail/txncomm (account activation):
     * the body is kept in the user's outbox, the answer is a cXML status
     */
    private void post(HttpExchange ex) throws IOException
    {
        if (!"POST".equals(ex.getRequestMethod()))
        {
            reply(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        keep(ex.getPrincipal().getUsername(), path.substring(path.lastIndexOf('/') + 1), body);

        String status = "<Status code='200' text='OK'/>";
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // cXML names its DTD by URL: check well-formedness only
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        }
        catch (Exception e)
        {
            status = "<Status code='400' text='Bad Request'>" + escape(String.valueOf(e.getMessage())) + "</Status>";
        }
        String res = "<?xml version=\"1.0\"?><cXML payloadID='" + System.currentTimeMillis()
            + "@www.mapservice.example' timestamp='" + OffsetDateTime.now().withNano(0)
            + "'><Response>" + status + "</Response></cXML>";
        reply(ex, 200, "text/xml", res.getBytes(StandardCharsets.UTF_8));
    }

    /** write a posted body to outbox/USER/NNNN-KIND.xml */
    private synchronized void keep(String user, String kind, byte[] body) throws IOException
    {
        File dir = new File(outbox, user);
        dir.mkdirs();
        File f = new File(dir, String.format("%04d-%s.xml", dir.list().length + 1, kind));
        Files.write(f.toPath(), body);
    }

    /** GET /tmail/getversion?v : the version, ?an : the installer's name */
    private void getversion(HttpExchange ex) throws IOException
    {
        String query = ex.getRequestURI().getRawQuery();
        String key = "v".equals(query) ? "version" : "an".equals(query) ? "installer.name" : null;
        if (key == null)
        {
            reply(ex, 400, "text/plain", ("unknown query: " + query).getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, 200, "text/plain", settings.getProperty(key).getBytes(StandardCharsets.UTF_8));
    }

    /** GET /tmail/INSTALLER-NAME : the installer file */
    private void installer(HttpExchange ex) throws IOException
    {
        if (!ex.getRequestURI().getPath().equals("/tmail/" + settings.getProperty("installer.name")))
        {
            reply(ex, 404, "text/plain", ("not found: " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, 200, "application/octet-stream", Files.readAllBytes(file("installer.file").toPath()));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException
    {
        String user = ex.getPrincipal() != null ? ex.getPrincipal().getUsername() : "-";
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + user + " " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    private static String param(String query, String name)
    {
        if (query == null)
        {
            return null;
        }
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            if (pairs[i].startsWith(name + "="))
            {
                return URLDecoder.decode(pairs[i].substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }
}
