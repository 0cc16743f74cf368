<?xml version="1.0" encoding="UTF-8"?>
<!-- intermediate Order (qbtx_order.xsl) to a cXML OrderRequest for the vendor -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml"/>
  <xsl:param name="from_an"/>
  <xsl:param name="to_an"/>
  <xsl:param name="secret"/>
  <xsl:param name="timestamp"/>
  <xsl:param name="payloadid"/>

  <xsl:template match="/Order">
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
        <OrderRequest>
          <OrderRequestHeader orderID="{PONumber}" orderDate="{Date}" type="new">
            <Total><Money currency="USD"><xsl:value-of select="Total"/></Money></Total>
            <ShipTo><xsl:apply-templates select="ShipTo"/></ShipTo>
            <BillTo><xsl:apply-templates select="From"/></BillTo>
          </OrderRequestHeader>
          <xsl:for-each select="Line">
            <ItemOut quantity="{Quantity}" lineNumber="{Number}" requestedDeliveryDate="{../ExpectedDate}">
              <ItemID><SupplierPartID><xsl:value-of select="Item"/></SupplierPartID></ItemID>
              <ItemDetail>
                <UnitPrice><Money currency="USD"><xsl:value-of select="Rate"/></Money></UnitPrice>
                <Description xml:lang="en"><xsl:value-of select="Desc"/></Description>
                <UnitOfMeasure>EA</UnitOfMeasure>
              </ItemDetail>
            </ItemOut>
          </xsl:for-each>
        </OrderRequest>
      </Request>
    </cXML>
  </xsl:template>

  <xsl:template match="From | ShipTo">
    <Address>
      <Name xml:lang="en"><xsl:value-of select="Name"/></Name>
      <PostalAddress>
        <Street><xsl:value-of select="Street"/></Street>
        <City><xsl:value-of select="City"/></City>
        <State><xsl:value-of select="State"/></State>
        <PostalCode><xsl:value-of select="PostalCode"/></PostalCode>
        <Country isoCountryCode="{Country}"><xsl:value-of select="Country"/></Country>
      </PostalAddress>
    </Address>
  </xsl:template>
</xsl:stylesheet>
