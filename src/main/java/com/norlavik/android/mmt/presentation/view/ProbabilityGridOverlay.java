/*
 * Shades a grid of probability cells over the building map, darker where the value is lower.
 * setValues supplies the matrix and the cell size, and paint draws one rectangle per value; until
 * values are set, nothing is drawn.
 */
package com.norlavik.android.mmt.presentation.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.norlavik.surface.library.IndoorsSurfaceOverlay;
import com.norlavik.surface.library.IndoorsSurfaceOverlayUtil;
import com.norlavik.surface.library.SurfacePainterConfiguration;
import com.norlavik.surface.library.SurfaceState;

import java.util.Locale;

public class ProbabilityGridOverlay implements IndoorsSurfaceOverlay {

    private double[][] values;
    private double scale = 0;
    private boolean enabled = true;

    private Paint redPaint;
    private Paint blackPaint;


    /**
     * Values are indexed as [row][column], where the row gives y and the column gives x; rows may
     * differ in length.
     */
    public void setValues(double[][] values, double scale) {
        this.values = values;
        formatLabels();
        this.scale = scale;
    }

    @Override
    public void initialize(SurfacePainterConfiguration surfacePainterConfiguration) {
        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.FILL);
        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void paint(Canvas canvas, SurfaceState surfaceState) {

        if (!enabled)
            return;

        if (values == null)
            return;

        // A cell side in building units is scale times 1000; its canvas length sets the text size
        // to 0.375 of a cell, so a 40-pixel cell gives 15-pixel text.
        float scaleFactor = IndoorsSurfaceOverlayUtil.buildingDistanceToCanvasRelative(surfaceState, (float) (scale * 1000));
        redPaint.setTextSize(scaleFactor * 0.375f);

        int y = 0;
        for (double[] row : values) {
            int x = 0;
            for (double value : row) {

                IndoorsSurfaceOverlayUtil.CanvasCoordinate topLeft = IndoorsSurfaceOverlayUtil.buildingCoordinateToCanvasAbsolute(surfaceState, (float) (x * scale * 1000), (float) (y * scale * 1000));
                // ++x advances to the next column, so this call gives both the right edge of this
                // cell and the left edge of the next.
                IndoorsSurfaceOverlayUtil.CanvasCoordinate bottomRight = IndoorsSurfaceOverlayUtil.buildingCoordinateToCanvasAbsolute(surfaceState, (float) (++x * scale * 1000), (float) ((y + 1) * scale * 1000));
                // Alpha falls from 170 at value 0 to 0 at value 1; a value of 0.5 gives 85.
                blackPaint.setAlpha((int) ((1 - value) * 170));
                canvas.drawRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, blackPaint);

            }
            y++;
        }
    }


    private void formatLabels() {

        String[][] labels = new String[values.length][];
        for (int y = 0; y < values.length; y++) {
            double[] row = values[y];
            labels[y] = new String[row.length];
            for (int x = 0; x < row.length; x++) {
                double value = row[x];
                // Values of zero or less get no label; values below 1 show two decimals without
                // the leading zero, so 0.25 becomes .25, and values from 1 up show only the
                // integer part, so 3.7 becomes 3.
                if (value > 0) {
                    if (value < 1) {
                        labels[y][x] = String.format(Locale.getDefault(), "%.2f", value).replaceFirst("^0", "");
                    } else {
                        labels[y][x] = String.format(Locale.getDefault(), "%d", (int) value);
                    }
                }
            }
        }
    }

    @Override
    public void destroy() {

    }
}
