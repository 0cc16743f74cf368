/*
 * Stores an item distribution in the item cache from this JVM, then starts a second JVM with the
 * same configroot whose main prints the cached value for args[0]. The two strings matching shows
 * the cache is persisted to disk and not only held in memory.
 */
package com.elletra.mapservice.client.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elletra.mapservice.client.StandIns;

import org.junit.jupiter.api.Test;

class ItemCacheTest {
    public static void main(String[] args) {
        System.out.print(ItemCache.getItemCache(args[0]));
    }

    @Test
    void distributionStoredByOneProcessIsReadByAnother() throws Exception {
        String dist = "<Distribution>\n <Accounting name=\"GL\"><Segment id=\"4000\" type=\"Account\"/></Accounting>\n</Distribution>";
        ItemCache.updateItemCache("Widget: blue", dist);

        Process p = StandIns.java("-Dconfigroot=" + System.getProperty("configroot"),
                ItemCacheTest.class.getName(), "Widget: blue").start();
        String read = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        assertEquals(dist, read);
    }
}
