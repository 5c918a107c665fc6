/*
 * Turns a track's point list into chart bitmaps. setData must be called first: it stores the
 * points and picks metric or imperial units, which toDist and both profile methods read. Each
 * profile method collects (distance, value) pairs and passes them to draw. draw scales them into a
 * fixed 600×200 bitmap with two axes, a coloured line and min/max labels, or returns null when
 * there are fewer than two pairs.
 */
package com.lorlenor.trackwork.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.lorlenor.trackwork.tools.GpxViewer.TrkGeoPoint;
import com.lorlenor.trackwork.utils.GpsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the speed and elevation profiles of a track over its distance.
 */
public class GpxDrawer {
    private static final int WIDTH = 600;
    private static final int HEIGHT = 200;
    private static final int MARGIN = 30;

    private List<TrkGeoPoint> mPoints;
    private boolean mIsMetric;

    public void setData(List<TrkGeoPoint> points, String units) {
        mPoints = points;
        // Any units string other than the metric constant counts as imperial; a null string throws
        // NullPointerException here.
        mIsMetric = units.equals(GpsUtils.UNITS_METRIC);
    }

    // Distance in km or miles
    private float toDist(int meters) {
        return mIsMetric ? 0.001f * meters : GpsUtils.mToMi(meters);
    }

    // Speed between points that both have a time, in km/h or mph
    public Bitmap drawSpeedProfile(Context context) {
        List<float[]> values = new ArrayList<>();
        for (int i = 1; i < mPoints.size(); i++) {
            TrkGeoPoint prev = mPoints.get(i - 1);
            TrkGeoPoint curr = mPoints.get(i);
            long time = curr.getTime() - prev.getTime();
            // A pair is skipped when the previous point has no time or the time does not advance,
            // which also keeps the hours divisor above zero; e.g. 0.5 km over 600000 ms is 0.1667
            // h, giving 3.0 km/h.
            if (prev.getTime() > 0 && time > 0) {
                float hours = time / 3600000f;
                values.add(new float[]{toDist(curr.getDistance()),
                        (toDist(curr.getDistance()) - toDist(prev.getDistance())) / hours});
            }
        }
        return draw(values, mIsMetric ? "km/h" : "mph", Color.BLUE);
    }

    // Altitude of the points that have one, in m or ft
    public Bitmap drawElevationProfile(Context context) {
        List<float[]> values = new ArrayList<>();
        for (TrkGeoPoint point : mPoints) {
            // An altitude of exactly zero is treated as missing, so points at sea level are left
            // out of the profile too.
            if (point.getAltitude() != 0) {
                values.add(new float[]{toDist(point.getDistance()),
                        mIsMetric ? (float) point.getAltitude() : GpsUtils.mToFt(point.getAltitude())});
            }
        }
        return draw(values, mIsMetric ? "m" : "ft", Color.rgb(0, 128, 0));
    }

    private Bitmap draw(List<float[]> values, String unit, int color) {
        if (values.size() < 2) {
            return null;
        }
        // The X range is taken from the first and last pairs, which relies on distances rising
        // along the list; the Y range needs a full scan.
        float minX = values.get(0)[0], maxX = values.get(values.size() - 1)[0];
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] value : values) {
            minY = Math.min(minY, value[1]);
            maxY = Math.max(maxY, value[1]);
        }
        // The floors keep the divisors above zero; e.g. a flat profile at 250 m gives rangeY 1,
        // and every point lands on the bottom axis.
        float rangeX = Math.max(maxX - minX, 0.001f), rangeY = Math.max(maxY - minY, 1f);

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        canvas.drawLine(MARGIN, HEIGHT - MARGIN, WIDTH, HEIGHT - MARGIN, paint);
        canvas.drawLine(MARGIN, 0, MARGIN, HEIGHT - MARGIN, paint);

        Path path = new Path();
        for (int i = 0; i < values.size(); i++) {
            // x maps minX..maxX onto pixels 30..599; y maps minY..maxY onto 170 up to 30, because
            // canvas y grows downward.
            float x = MARGIN + (values.get(i)[0] - minX) / rangeX * (WIDTH - MARGIN - 1);
            float y = HEIGHT - MARGIN - (values.get(i)[1] - minY) / rangeY * (HEIGHT - 2 * MARGIN);
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(18);
        // The highest value goes near the top left, the lowest just above the bottom axis, and the
        // last point's distance at the bottom right.
        canvas.drawText(String.format("%.0f %s", maxY, unit), MARGIN + 4, MARGIN - 8, paint);
        canvas.drawText(String.format("%.0f %s", minY, unit), MARGIN + 4, HEIGHT - MARGIN - 4, paint);
        canvas.drawText(String.format("%.1f %s", maxX, mIsMetric ? "km" : "mi"),
                WIDTH - 90, HEIGHT - 8, paint);
        return bitmap;
    }
}
