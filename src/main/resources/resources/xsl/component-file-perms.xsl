<?xml version="1.0" encoding="UTF-8"?>
<!-- File access permissions fix of a component definition: every mode loses the access of others
     (e.g. 755 becomes 750, 644 becomes 640); everything else is copied unchanged. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>
  <xsl:template match="@mode[string-length(.) = 3]">
    <xsl:attribute name="mode">
      <xsl:value-of select="concat(substring(., 1, 2), '0')"/>
    </xsl:attribute>
  </xsl:template>
</xsl:stylesheet>
