<?xml version="1.0" encoding="UTF-8"?>
<!-- QuickBooks credit memo (CreditMemoRet with CompanyRet, as the socket service writes it to outbound/)
     to the intermediate Credit that txcxml_credit.xsl turns into cXML -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml"/>

  <xsl:template match="/CreditMemoRet">
    <Credit>
      <Number><xsl:value-of select="RefNumber"/></Number>
      <Date><xsl:value-of select="TxnDate"/></Date>
      <PONumber><xsl:value-of select="PONumber"/></PONumber>
      <From><xsl:apply-templates select="CompanyRet/Address"/></From>
      <To><xsl:apply-templates select="BillAddress"/></To>
      <xsl:for-each select="CreditMemoLineRet">
        <Line>
          <Number><xsl:value-of select="position()"/></Number>
          <Item><xsl:value-of select="ItemRef/FullName"/></Item>
          <Desc><xsl:value-of select="Desc"/></Desc>
          <Quantity><xsl:value-of select="Quantity"/></Quantity>
          <Rate><xsl:value-of select="Rate"/></Rate>
          <Amount><xsl:value-of select="Amount"/></Amount>
        </Line>
      </xsl:for-each>
      <Subtotal><xsl:value-of select="Subtotal"/></Subtotal>
      <Tax><xsl:value-of select="format-number(sum(SalesTaxTotal), '0.00')"/></Tax>
      <Total><xsl:value-of select="TotalAmount"/></Total>
    </Credit>
  </xsl:template>

  <xsl:template match="Address | BillAddress">
    <Name><xsl:value-of select="Addr1"/></Name>
    <Street><xsl:value-of select="Addr2"/></Street>
    <City><xsl:value-of select="City"/></City>
    <State><xsl:value-of select="State"/></State>
    <PostalCode><xsl:value-of select="PostalCode"/></PostalCode>
    <Country><xsl:value-of select="Country"/></Country>
  </xsl:template>
</xsl:stylesheet>
