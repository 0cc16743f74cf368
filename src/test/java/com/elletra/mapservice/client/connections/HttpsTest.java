/*
 * Tests the HTTPS client against a stub map service started once into target/mapservice-test. The
 * tests cover pack downloads into tpacks, document posts, the version and installer, host-name
 * checking and missing files. Tests that stop the server restart it in finally, so later tests
 * find it running. Order(1) runs the wrong-password test before the unordered ones.
 */
package com.elletra.mapservice.client.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elletra.mapservice.client.StandIns;
import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.client.tools.TxnProps;
import com.elletra.mapservice.client.tools.XmlLite;
import com.elletra.mapservice.common.TransPac;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The JVM keeps the credentials of a good post for the realm: the wrong password goes first.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HttpsTest {
    static final Path RUN = StandIns.TOP.resolve("target/mapservice-test");
    /**
     * Local folder the client downloads into, taken from the configroot system property.
     */
    static final Path TPACKS = Path.of(System.getProperty("configroot"), "tpacks");

    @BeforeAll
    static void start() throws Exception {
        StandIns.startMapService(RUN);
    }

    @AfterAll
    static void stop() throws Exception {
        StandIns.stop(RUN);
    }

    @Test
    void downloadWritesEachPackAndItsFilesOnce() throws Exception {
        ArrayList packs = new Https().getTpacks();

        assertEquals(3, packs.size());
        for (Object o : packs) {
            TransPac tp = (TransPac) o;
            assertTrue(Files.exists(TPACKS.resolve(tp.getDatafile())), tp.getDatafile());
        }
        assertTrue(Files.size(TPACKS.resolve("tpack_100101.pdf")) > 0);
        // A second call finds nothing, so the first call removed the packs from the server.
        assertEquals(0, new Https().getTpacks().size());
    }

    @Test
    @Order(1)
    void wrongPasswordAndServerDownAreErrors() throws Exception {
        String password = TxnProps.getPassword();
        TxnProps.setPassword("wrong");
        try {
            // The refused login surfaces as AuthenticationException, which is assignable to
            // ClientException, and carries the server's message.
            ClientException e = assertThrows(AuthenticationException.class, () -> new Https().getTpacks());
            assertEquals("Invalid user name or password", e.getMessage());
        } finally {
            TxnProps.setPassword(password);
        }
        // With the server stopped, the call must still fail as a ClientException. The server is
        // started again in finally.
        StandIns.stop(RUN);
        try {
            assertThrows(ClientException.class, () -> new Https().getTpacks());
        } finally {
            StandIns.startMapService(RUN);
        }
    }

    @Test
    void sendPostsTheDocumentOverHttpsAndAnswersTheStatus() throws Exception {
        String cxml = "<cXML payloadID='p1'><Request><InvoiceDetailRequest/></Request></cXML>";
        String reply = new Https().postForward(XmlLite.pString(cxml));

        // The reply must carry a 2xx status. The last file name in sorted order in outbox/demo
        // must hold the posted request.
        assertTrue(reply.matches(".*Status code='2..'.*"), reply);
        String[] kept = RUN.resolve("outbox/demo").toFile().list();
        Arrays.sort(kept);
        assertTrue(Files.readString(RUN.resolve("outbox/demo/" + kept[kept.length - 1])).contains("InvoiceDetailRequest"));
    }

    @Test
    void activationPostReachesTxncomm() throws Exception {
        String reply = new Https().postTxn("<AcctSetup><userid>demo</userid></AcctSetup>");
        assertTrue(reply.contains("200"), reply);
    }

    @Test
    void versionAndInstallerDownload() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            // main prints to System.out, so its output is captured in buf, and System.out is
            // restored in finally even if main throws.
            Https.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("version:1.1\ndownload:ElletraSetup-1-1.exe"), buf.toString());

        String installer = new Https().downloadInstaller("ElletraSetup-1-1.exe");
        // The returned path must resolve to the file inside the tpacks folder.
        assertEquals(TPACKS.resolve("ElletraSetup-1-1.exe").toAbsolutePath().toString(),
                new File(installer).getAbsolutePath());
        assertTrue(new File(installer).length() > 0);
    }

    // the stand-in with plain HTTP off port 80: what carries the credentials or the installer goes over HTTPS
    @Test
    void credentialsAndInstallerGoOverHttpsOnly() throws Exception {
        StandIns.stop(RUN);
        // Starts the stub by hand instead of through StandIns.run, so that MAPSERVICE_HTTP_PORT=0
        // can be added to its environment.
        ProcessBuilder pb = new ProcessBuilder("bash", StandIns.TOP.resolve("stubs/mapservice/start.sh").toString()).inheritIO();
        pb.environment().put("MAPSERVICE_RUN", RUN.toString());
        pb.environment().put("MAPSERVICE_HTTP_PORT", "0");
        assertEquals(0, pb.start().waitFor());
        try {
            // Each of these calls succeeding shows that none of them needed the plain-HTTP port.
            assertEquals(3, new Https().getTpacks().size());
            assertTrue(new Https().postTxn("<AcctSetup/>").contains("200"));
            assertTrue(new File(new Https().downloadInstaller("ElletraSetup-1-1.exe")).length() > 0);
        } finally {
            StandIns.startMapService(RUN);
        }
    }

    // asked by the JDK only for a host name that the certificate does not name
    @Test
    void hostNameNotInTheCertificateIsRefused() {
        // new Https() is called only for its effect on the JVM-wide default host name verifier
        // read next; null stands for the SSL session.
        new Https();
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("www.mapservice.example", null));
    }

    // a file the server no longer has (fetched meanwhile) gives no empty pack, pdf or installer
    @Test
    void fileTheServerLacksIsAnError() throws Exception {
        Https https = new Https();
        for (String[] call : new String[][] {{"getFile", "tpack_999.tp"}, {"writeFtpFile", "tpack_999.pdf"}}) {
            // getFile and writeFtpFile are private, so they are invoked by reflection, which wraps
            // their exception in InvocationTargetException. The cause must be a ClientException.
            Method m = Https.class.getDeclaredMethod(call[0], String.class);
            m.setAccessible(true);
            InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> m.invoke(https, call[1]));
            assertTrue(e.getCause() instanceof ClientException, call[0]);
        }
        // Asking for an installer version the server lacks must fail as well.
        assertThrows(ClientException.class, () -> https.downloadInstaller("ElletraSetup-9-9.exe"));
    }
}
