// Stand-in for the charting library's LineChart: a View that draws its LineData as polylines with
// point circles, y-axis labels, x labels, a legend and an optional description.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Draws its data afresh on each onDraw of a plain View; unlike the charting library's LineChart,
 * which handles touch gestures such as dragging, pinch zoom and tapping a point to highlight it,
 * this stub has no touch handling, so a tap on the chart does nothing and no value is ever
 * highlighted.
 */
public class LineChart extends View {

    /** Point values are only written when the chart has fewer points than this. */
    private static final int MAX_VALUE_LABELS = 100;

    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final XAxis xAxis = new XAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat defaultFormat = new DecimalFormat("0.#");
    private final float density;
    private LineData data;
    private String description = "";

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxis(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setScaleXEnabled(boolean enabled) {
        // the plain renderer does not zoom
    }

    public void setScaleYEnabled(boolean enabled) {
        // the plain renderer does not zoom
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** No animation: the chart is simply redrawn. */
    public void animateX(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    /** [min, max] of an axis: the values set on it, else the range of its data sets. */
    private float[] range(YAxis axis) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getAxisDependency() != axis.getAxisDependency()) continue;
            for (Entry e : set.getEntries()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        }
        if (min > max) {
            min = 0f;
            max = 1f;
        }
        if (axis.isStartAtZeroEnabled()) {
            min = Math.min(0f, min);
            max = Math.max(0f, max);
        }
        if (!Float.isNaN(axis.getAxisMinValue())) min = axis.getAxisMinValue();
        if (!Float.isNaN(axis.getAxisMaxValue())) max = axis.getAxisMaxValue();
        if (max <= min) max = min + 1f;
        return new float[]{min, max};
    }

    private String[] axisLabels(YAxis axis, float[] r) {
        int count = Math.max(2, axis.getLabelCount());
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            float value = r[0] + (r[1] - r[0]) * i / (count - 1);
            labels[i] = axis.getValueFormatter() != null
                    ? axis.getValueFormatter().getFormattedValue(value, axis)
                    : defaultFormat.format(value);
        }
        return labels;
    }

    private float widest(String[] labels) {
        float w = 0f;
        for (String s : labels) w = Math.max(w, paint.measureText(s));
        return w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = 8 * density;
        float textSize = 10 * density;
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);

        if (data == null) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }

        float[] leftRange = range(axisLeft);
        float[] rightRange = range(axisRight);
        String[] leftLabels = axisLabels(axisLeft, leftRange);
        String[] rightLabels = axisLabels(axisRight, rightRange);

        float legendHeight = data.getDataSetCount() > 0 ? textSize * 2 : 0f;
        float left = pad + (axisLeft.isEnabled() ? widest(leftLabels) + pad : 0f);
        float right = getWidth() - pad - (axisRight.isEnabled() ? widest(rightLabels) + pad : 0f);
        float top = pad + textSize
                + (xAxis.getPosition() == XAxis.XAxisPosition.TOP ? textSize + pad : 0f);
        float bottom = getHeight() - pad - legendHeight
                - (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? textSize + pad : 0f);
        if (right <= left || bottom <= top) return;

        // Horizontal grid lines at the left axis' label positions, then the enabled axes' labels
        paint.setStrokeWidth(density);
        paint.setColor(Color.LTGRAY);
        for (int i = 0; i < leftLabels.length; i++) {
            float y = bottom - (bottom - top) * i / (leftLabels.length - 1);
            canvas.drawLine(left, y, right, y, paint);
        }
        if (axisLeft.isEnabled()) {
            drawAxisLabels(canvas, leftLabels, top, bottom, left - pad / 2, Paint.Align.RIGHT);
        }
        if (axisRight.isEnabled()) {
            drawAxisLabels(canvas, rightLabels, top, bottom, right + pad / 2, Paint.Align.LEFT);
        }

        // X labels: up to five, spread evenly
        int xCount = data.getXValCount();
        float xStep = xCount > 1 ? (right - left) / (xCount - 1) : 0f;
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(textSize);
        float xLabelY = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? bottom + pad + textSize : top - pad;
        int shown = Math.min(xCount, 5);
        for (int k = 0; k < shown; k++) {
            int index = shown == 1 ? 0 : k * (xCount - 1) / (shown - 1);
            Paint.Align align = Paint.Align.CENTER;
            if (xAxis.isAvoidFirstLastClippingEnabled() && shown > 1) {
                if (k == 0) align = Paint.Align.LEFT;
                else if (k == shown - 1) align = Paint.Align.RIGHT;
            }
            paint.setTextAlign(align);
            canvas.drawText(data.getXVals().get(index), left + index * xStep, xLabelY, paint);
        }

        // Lines, circles and point values
        int points = 0;
        for (ILineDataSet set : data.getDataSets()) points += set.getEntryCount();
        List<ILineDataSet> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            ILineDataSet set = sets.get(s);
            float[] r = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? leftRange : rightRange;
            List<Entry> sorted = new ArrayList<>(set.getEntries());
            Collections.sort(sorted, new Comparator<Entry>() {
                @Override
                public int compare(Entry a, Entry b) {
                    return a.getXIndex() - b.getXIndex();
                }
            });

            Path path = new Path();
            for (int i = 0; i < sorted.size(); i++) {
                Entry e = sorted.get(i);
                float x = left + e.getXIndex() * xStep;
                float y = bottom - (e.getVal() - r[0]) / (r[1] - r[0]) * (bottom - top);
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * density);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);

            float radius = set.getCircleRadius() * density;
            ValueFormatter formatter = set.getValueFormatter();
            for (Entry e : set.getEntries()) {
                float x = left + e.getXIndex() * xStep;
                float y = bottom - (e.getVal() - r[0]) / (r[1] - r[0]) * (bottom - top);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, radius, paint);
                paint.setColor(set.getCircleColorHole());
                canvas.drawCircle(x, y, radius / 2, paint);
                if (points < MAX_VALUE_LABELS) {
                    String text = formatter != null
                            ? formatter.getFormattedValue(e.getVal(), e, s, viewPortHandler)
                            : defaultFormat.format(e.getVal());
                    paint.setColor(set.getColor());
                    paint.setTextSize(set.getValueTextSize() * density);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(text, x, y - radius - 2 * density, paint);
                }
            }
        }

        // Legend: a colour square and the label of each set
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        float lx = pad;
        float ly = getHeight() - pad - textSize / 2;
        for (ILineDataSet set : sets) {
            paint.setColor(set.getColor());
            canvas.drawRect(lx, ly - textSize, lx + textSize, ly, paint);
            lx += textSize + pad / 2;
            paint.setColor(Color.DKGRAY);
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, lx, ly, paint);
            lx += paint.measureText(label) + pad * 2;
        }

        if (description != null && description.length() > 0) {
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - pad, ly, paint);
        }
    }

    private void drawAxisLabels(Canvas canvas, String[] labels, float top, float bottom,
                                float x, Paint.Align align) {
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(align);
        for (int i = 0; i < labels.length; i++) {
            float y = bottom - (bottom - top) * i / (labels.length - 1);
            canvas.drawText(labels[i], x, y + paint.getTextSize() / 3, paint);
        }
    }
}
