package com.elletra.mapservice.client.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlLiteTest {
    @Test
    void mainPrettyPrintsTheFileIntoOutputXml(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.xml");
        Files.writeString(in, "<a><b>1</b><c/></a>");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), XmlLite.class.getName(), in.toString())
                .directory(dir.toFile()).start();
        assertEquals(0, p.waitFor());

        String out = Files.readString(dir.resolve("output.xml"));
        assertTrue(out.matches("(?s).*<a>\\s*\n\\s*<b>1</b>\\s*\n\\s*<c/>\\s*\n\\s*</a>.*"), out);
    }
}
