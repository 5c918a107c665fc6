<?xml version="1.0" encoding="UTF-8"?>
<!-- Trail page from a trail GPX (gpx/trk: name, extensions/text, extensions/gpxfile; named points). -->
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

  <xsl:template match="/">
    <xsl:variable name="trk" select="gpx/trk[1]"/>
    <xsl:variable name="name" select="$trk/name"/>
    <xsl:variable name="gpx" select="$trk/extensions/gpxfile"/>
    <xsl:variable name="title"><xsl:call-template name="js"><xsl:with-param name="s" select="$name"/></xsl:call-template></xsl:variable>
    <xsl:variable name="file"><xsl:call-template name="js"><xsl:with-param name="s" select="$gpx"/></xsl:call-template></xsl:variable>
    <html>
      <head>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <title><xsl:value-of select="$name"/></title>
        <link rel="stylesheet" type="text/css" href="../../css/style.css"/>
      </head>
      <body>
        <h1><xsl:value-of select="$name"/></h1>
        <p class="text"><xsl:value-of select="$trk/extensions/text"/></p>
        <xsl:if test="number($trk/extensions/dist) &gt; 0">
          <p class="info">
            <xsl:value-of select="format-number($trk/extensions/dist div 1000, '0.0')"/>
            <xsl:text> km</xsl:text>
            <xsl:if test="number($trk/extensions/ele) &gt; 0">
              <xsl:text>, climb </xsl:text>
              <xsl:value-of select="$trk/extensions/ele"/>
              <xsl:text> m</xsl:text>
            </xsl:if>
          </p>
        </xsl:if>
        <button class="map" onclick="Android.setTitle('{$title}'); Android.setGPX('{$file}'); Android.openMap('')">Show on map</button>
        <xsl:if test="gpx/trk/trkseg/trkpt[name != ''] | gpx/wpt[name != '']">
          <ul class="points">
            <xsl:apply-templates select="gpx/trk/trkseg/trkpt[name != '']">
              <xsl:with-param name="title" select="$title"/>
              <xsl:with-param name="file" select="$file"/>
            </xsl:apply-templates>
            <xsl:apply-templates select="gpx/wpt[name != '']">
              <xsl:with-param name="title" select="$title"/>
              <xsl:with-param name="file" select="$file"/>
            </xsl:apply-templates>
          </ul>
        </xsl:if>
        <p><a href="menu.html">Back to the menu</a></p>
      </body>
    </html>
  </xsl:template>

  <!-- a named point: its map button scrolls the map to it -->
  <xsl:template match="trkpt | wpt">
    <xsl:param name="title"/>
    <xsl:param name="file"/>
    <xsl:variable name="point"><xsl:call-template name="js"><xsl:with-param name="s" select="name"/></xsl:call-template></xsl:variable>
    <li>
      <button class="map" onclick="Android.setTitle('{$title}'); Android.setGPX('{$file}'); Android.openMap('{$point}')">Map</button>
      <xsl:text> </xsl:text>
      <b><xsl:value-of select="name"/></b>
      <xsl:if test="cmt != ''">
        <xsl:text>: </xsl:text>
        <xsl:value-of select="cmt"/>
      </xsl:if>
    </li>
  </xsl:template>
</xsl:stylesheet>
