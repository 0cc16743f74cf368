/*
 * Starts a separate JVM whose main prints Transactions.get for one number, with configroot
 * pointing at a temporary folder where transactions.dat is a directory. The test then checks that
 * the process exits normally and prints null.
 */
package com.elletra.mapservice.client.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elletra.mapservice.client.StandIns;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransactionsTest {
    public static void main(String[] args) {
        System.out.print(Transactions.get(args[0]));
    }

    @Test
    void transactionsFileThatCannotBeReadLeavesNoTransactions(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config/transactions.dat"));  // there, but no file to open
        Process p = StandIns.java("-Dconfigroot=" + dir, TransactionsTest.class.getName(), "4471").start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), new String(p.getErrorStream().readAllBytes()));
        // The process prints its log lines before the value, so only the tail is matched; print
        // adds no newline after null.
        assertTrue(out.endsWith("\nnull"), out);  // after its own log lines
    }
}
