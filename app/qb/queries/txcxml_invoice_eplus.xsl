<?xml version="1.0" encoding="UTF-8"?>
<!-- intermediate Invoice (qbtx_invoice.xsl) to a cXML InvoiceDetailRequest. The desktop passes the
     ids of the order the invoice answers (transactions.dat) and fills each line's Distribution
     from its item cache -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml"/>
  <xsl:param name="ponum" select="/Invoice/PONumber"/>
  <xsl:param name="from_an"/>
  <xsl:param name="to_an"/>
  <xsl:param name="orderpayloadid"/>
  <xsl:param name="secret"/>
  <xsl:param name="timestamp"/>
  <xsl:param name="payloadid"/>

  <xsl:template match="/Invoice">
    <cXML payloadID="{$payloadid}" timestamp="{$timestamp}" xml:lang="en-US">
      <Header>
        <From><Credential domain="NetworkID"><Identity><xsl:value-of select="$from_an"/></Identity></Credential></From>
        <To><Credential domain="NetworkID"><Identity><xsl:value-of select="$to_an"/></Identity></Credential></To>
        <Sender>
          <Credential domain="NetworkID">
            <Identity><xsl:value-of select="$from_an"/></Identity>
            <SharedSecret><xsl:value-of select="$secret"/></SharedSecret>
          </Credential>
          <UserAgent>Elletra Desktop</UserAgent>
        </Sender>
      </Header>
      <Request>
        <InvoiceDetailRequest>
          <InvoiceDetailRequestHeader invoiceID="{Number}" purpose="standard" operation="new" invoiceDate="{Date}">
            <InvoiceDetailHeaderIndicator/>
            <InvoiceDetailLineIndicator/>
            <InvoicePartner><xsl:apply-templates select="From"><xsl:with-param name="role">remitTo</xsl:with-param></xsl:apply-templates></InvoicePartner>
            <InvoicePartner><xsl:apply-templates select="To"><xsl:with-param name="role">billTo</xsl:with-param></xsl:apply-templates></InvoicePartner>
            <InvoiceDetailShipping>
              <xsl:apply-templates select="From"><xsl:with-param name="role">shipFrom</xsl:with-param></xsl:apply-templates>
              <xsl:apply-templates select="ShipTo"><xsl:with-param name="role">shipTo</xsl:with-param></xsl:apply-templates>
            </InvoiceDetailShipping>
          </InvoiceDetailRequestHeader>
          <InvoiceDetailOrder>
            <InvoiceDetailOrderInfo>
              <OrderReference orderID="{$ponum}">
                <DocumentReference payloadID="{$orderpayloadid}"/>
              </OrderReference>
            </InvoiceDetailOrderInfo>
            <xsl:for-each select="Line">
              <InvoiceDetailItem invoiceLineNumber="{Number}" quantity="{Quantity}">
                <UnitOfMeasure>EA</UnitOfMeasure>
                <UnitPrice><Money currency="USD"><xsl:value-of select="Rate"/></Money></UnitPrice>
                <InvoiceDetailItemReference lineNumber="{Number}">
                  <ItemID><SupplierPartID><xsl:value-of select="Item"/></SupplierPartID></ItemID>
                  <Description xml:lang="en"><xsl:value-of select="Desc"/></Description>
                </InvoiceDetailItemReference>
                <SubtotalAmount><Money currency="USD"><xsl:value-of select="Amount"/></Money></SubtotalAmount>
                <Distribution>
                  <Accounting name="DistributionCharge">
                    <AccountingSegment id="{Item}">
                      <Name xml:lang="en">Item</Name>
                      <Description xml:lang="en"><xsl:value-of select="Desc"/></Description>
                    </AccountingSegment>
                  </Accounting>
                  <Charge><Money currency="USD"><xsl:value-of select="Amount"/></Money></Charge>
                </Distribution>
              </InvoiceDetailItem>
            </xsl:for-each>
          </InvoiceDetailOrder>
          <InvoiceDetailSummary>
            <SubtotalAmount><Money currency="USD"><xsl:value-of select="Subtotal"/></Money></SubtotalAmount>
            <Tax><Money currency="USD"><xsl:value-of select="Tax"/></Money><Description xml:lang="en">Sales tax</Description></Tax>
            <NetAmount><Money currency="USD"><xsl:value-of select="Total"/></Money></NetAmount>
            <DueAmount><Money currency="USD"><xsl:value-of select="Due"/></Money></DueAmount>
          </InvoiceDetailSummary>
        </InvoiceDetailRequest>
      </Request>
    </cXML>
  </xsl:template>

  <xsl:template match="From | To | ShipTo">
    <xsl:param name="role"/>
    <Contact role="{$role}">
      <Name xml:lang="en"><xsl:value-of select="Name"/></Name>
      <PostalAddress>
        <Street><xsl:value-of select="Street"/></Street>
        <City><xsl:value-of select="City"/></City>
        <State><xsl:value-of select="State"/></State>
        <PostalCode><xsl:value-of select="PostalCode"/></PostalCode>
        <Country isoCountryCode="{Country}"><xsl:value-of select="Country"/></Country>
      </PostalAddress>
    </Contact>
  </xsl:template>
</xsl:stylesheet>
