package com.zerog.lax;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LAXTest {
    public static class Recorder {
        static String[] args;
        static String greeting;

        public static void main(String[] a) {
            args = a;
            greeting = System.getProperty("laxtest.greeting");
        }
    }

    private static File writeLax(Path dir, String mainClass) throws Exception {
        Path lax = dir.resolve("test.lax");
        Files.writeString(lax, "lax.main.class=" + mainClass + "\nlax.main.method=main\n"
                + "lax.command.line.args=first $CMD_LINE_ARGUMENTS$ \"last one\"\n"
                + "lax.stdin.redirect=console\nlax.stdout.redirect=console\nlax.stderr.redirect=console\n"
                + "laxtest.greeting=h\\u00e9llo\n");
        return lax.toFile();
    }

    @Test
    void launchesMainClassWithArgumentsAndProperties(@TempDir Path dir) throws Exception {
        Properties saved = (Properties) System.getProperties().clone();
        try {
            LAX.main(new String[] {writeLax(dir, Recorder.class.getName()).getPath(),
                    "lax_no_temp_file", "a", "b c", "d\\u0041"});
        } finally {
            System.setProperties(saved);
        }
        assertArrayEquals(new String[] {"first", "a", "b c", "dA", "last one"}, Recorder.args);
        assertEquals("h\u00e9llo", Recorder.greeting);
    }

    @Test
    void missingMainClassExitsWithError(@TempDir Path dir) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                LAX.class.getName(), writeLax(dir, "NoSuchMain").getPath(), "lax_no_temp_file")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(255, p.waitFor());
        assertTrue(out.contains("Unable to locate the application's 'main' class"), out);
    }
}
