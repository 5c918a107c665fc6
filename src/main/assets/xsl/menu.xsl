<?xml version="1.0" encoding="UTF-8"?>
<!-- Menu page of a folder from its menu XML:
     <menu title="..." file="menu.xml" editable="true|false">
       <page name="about" title="About"/>            (static page html/about.html)
       <trail gpx="castle_walk" title="Castle walk"/> (trail page html/castle_walk.html, gpx gps/castle_walk.gpx)
     </menu> -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <!-- value for a JavaScript string in single quotes: ' becomes \' -->
  <xsl:template name="js">
    <xsl:param name="s"/>
    <xsl:choose>
      <xsl:when test="contains($s, &quot;'&quot;)">
        <xsl:value-of select="substring-before($s, &quot;'&quot;)"/>
        <xsl:text>\'</xsl:text>
        <xsl:call-template name="js">
          <xsl:with-param name="s" select="substring-after($s, &quot;'&quot;)"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="$s"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="/menu">
    <xsl:variable name="editable" select="@editable = 'true'"/>
    <xsl:variable name="menu"><xsl:call-template name="js"><xsl:with-param name="s" select="@file"/></xsl:call-template></xsl:variable>
    <xsl:variable name="menutitle"><xsl:call-template name="js"><xsl:with-param name="s" select="@title"/></xsl:call-template></xsl:variable>
    <html>
      <head>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <title><xsl:value-of select="@title"/></title>
        <link rel="stylesheet" type="text/css" href="../../css/style.css"/>
      </head>
      <body>
        <h1><xsl:value-of select="@title"/></h1>
        <ul class="menu">
          <xsl:for-each select="trail">
            <xsl:variable name="title"><xsl:call-template name="js"><xsl:with-param name="s" select="@title"/></xsl:call-template></xsl:variable>
            <xsl:variable name="gpx"><xsl:call-template name="js"><xsl:with-param name="s" select="@gpx"/></xsl:call-template></xsl:variable>
            <li>
              <a href="{@gpx}.html"><xsl:value-of select="@title"/></a>
              <xsl:text> </xsl:text>
              <button class="map" onclick="Android.setTitle('{$title}'); Android.setGPX('{$gpx}'); Android.openMap('')">Map</button>
              <xsl:if test="$editable">
                <xsl:text> </xsl:text>
                <button onclick="Android.editTrail('{$gpx}', '{$menu}')">Edit</button>
                <xsl:text> </xsl:text>
                <button onclick="Android.deleteTrail('{$gpx}', '{$menu}')">Delete</button>
              </xsl:if>
            </li>
          </xsl:for-each>
          <xsl:for-each select="page">
            <li><a href="{@name}.html"><xsl:value-of select="@title"/></a></li>
          </xsl:for-each>
        </ul>
        <xsl:if test="trail">
          <button class="map">
            <xsl:attribute name="onclick">
              <xsl:text>Android.setTitle('</xsl:text><xsl:value-of select="$menutitle"/><xsl:text>'); Android.setGPX('');</xsl:text>
              <xsl:for-each select="trail">
                <xsl:text> Android.addGPX('</xsl:text>
                <xsl:call-template name="js"><xsl:with-param name="s" select="@gpx"/></xsl:call-template>
                <xsl:text>');</xsl:text>
              </xsl:for-each>
              <xsl:text> Android.openMap('')</xsl:text>
            </xsl:attribute>
            <xsl:text>All on map</xsl:text>
          </button>
        </xsl:if>
        <xsl:if test="$editable">
          <p>
            <button onclick="Android.editTrail(null, '{$menu}')">New trail</button>
            <xsl:text> </xsl:text>
            <button onclick="Android.uploadFolder()">Upload</button>
          </p>
        </xsl:if>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
