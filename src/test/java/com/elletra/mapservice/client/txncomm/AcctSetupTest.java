/*
 * Renders the account setup document from the current preferences and checks three things: its
 * header type, today's date in yyyyMMdd form in both the header and the body, and the stored name,
 * password and server. All whitespace is stripped first, so the printer's indentation does not
 * matter.
 */
package com.elletra.mapservice.client.txncomm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elletra.mapservice.client.tools.XmlPrinter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class AcctSetupTest {
    @Test
    void setupDocumentOfThePreferences() throws Exception {
        String doc = XmlPrinter.toString(AcctSetup.getAcctSetupDoc()).replaceAll("\\s", "");
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(doc.contains("<Type>AcctSetup</Type><Date>" + date + "</Date></Header><AcctSetup><Date>" + date), doc);
        assertTrue(doc.contains("<Name>demo</Name><Password>demo123</Password><Server>127.0.0.1</Server>"), doc);
    }
}
