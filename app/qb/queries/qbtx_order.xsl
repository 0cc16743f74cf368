<?xml version="1.0" encoding="UTF-8"?>
<!-- QuickBooks purchase order (PurchaseOrderRet with CompanyRet, as the socket service writes it to
     outbound/) to the intermediate Order that txcxml_order.xsl turns into cXML; the order's own
     number is its PONumber -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml"/>

  <xsl:template match="/PurchaseOrderRet">
    <Order>
      <PONumber><xsl:value-of select="RefNumber"/></PONumber>
      <Date><xsl:value-of select="TxnDate"/></Date>
      <ExpectedDate><xsl:value-of select="ExpectedDate"/></ExpectedDate>
      <From><xsl:apply-templates select="CompanyRet/Address"/></From>
      <ShipTo><xsl:apply-templates select="ShipAddress"/></ShipTo>
      <xsl:for-each select="PurchaseOrderLineRet">
        <Line>
          <Number><xsl:value-of select="position()"/></Number>
          <Item><xsl:value-of select="ItemRef/FullName"/></Item>
          <Desc><xsl:value-of select="Desc"/></Desc>
          <Quantity><xsl:value-of select="Quantity"/></Quantity>
          <Rate><xsl:value-of select="Rate"/></Rate>
        </Line>
      </xsl:for-each>
      <Total><xsl:value-of select="TotalAmount"/></Total>
    </Order>
  </xsl:template>

  <xsl:template match="Address | ShipAddress">
    <Name><xsl:value-of select="Addr1"/></Name>
    <Street><xsl:value-of select="Addr2"/></Street>
    <City><xsl:value-of select="City"/></City>
    <State><xsl:value-of select="State"/></State>
    <PostalCode><xsl:value-of select="PostalCode"/></PostalCode>
    <Country><xsl:value-of select="Country"/></Country>
  </xsl:template>
</xsl:stylesheet>
