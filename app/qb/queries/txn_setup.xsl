<?xml version="1.0" encoding="UTF-8"?>
<!-- The account setup document (txncomm/AcctSetup): the preferences as TxnProps.toXml()
     renders them, made into an AcctSetup document of the shape SetupTab posts; param date. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="date"/>
  <xsl:template match="/TxnProps">
    <Document>
      <Header>
        <From><Name><xsl:value-of select="username"/></Name></From>
        <To><Name>AcctSetup</Name></To>
        <Sender><Name>TxnClient</Name></Sender>
        <Type>AcctSetup</Type>
        <Date><xsl:value-of select="$date"/></Date>
      </Header>
      <AcctSetup>
        <Date><xsl:value-of select="$date"/></Date>
        <Name><xsl:value-of select="username"/></Name>
        <Password><xsl:value-of select="password"/></Password>
        <Server><xsl:value-of select="server"/></Server>
        <xsl:copy-of select="Customer|Vendor"/>
      </AcctSetup>
    </Document>
  </xsl:template>
</xsl:stylesheet>
