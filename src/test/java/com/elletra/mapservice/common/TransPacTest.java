/*
 * Checks that a pack path under a folder that does not exist makes toFile return null and makes
 * TransPac.fromFile throw UncheckedIOException.
 */
package com.elletra.mapservice.common;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransPacTest {
    @Test
    void packThatCannotBeSavedOrReadIsReportedSo(@TempDir Path dir) {
        String pack = dir.resolve("no-such-folder/tpack_1.tp").toString();
        assertNull(new TransPac().toFile(pack));
        assertThrows(UncheckedIOException.class, () -> TransPac.fromFile(pack));
    }
}
