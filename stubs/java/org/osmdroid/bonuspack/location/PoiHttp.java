// Part of the stand-in for OSMBonusPack's POI providers (served by no registry here), written from
// GpxProvider's calls: the plain HTTP GET the providers and road managers share.
package org.osmdroid.bonuspack.location;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PoiHttp {

    private PoiHttp() {
    }

    private static HttpURLConnection open(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", userAgent != null ? userAgent : "osmdroid");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection;
    }

    /** The answer's body as UTF-8 text; throws on a failure or a status other than 200. */
    public static String getText(String url, String userAgent) throws IOException {
        HttpURLConnection connection = open(url, userAgent);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The image at url, or null when it can't be fetched or decoded. */
    static Bitmap getBitmap(String url, String userAgent) {
        try {
            HttpURLConnection connection = open(url, userAgent);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
