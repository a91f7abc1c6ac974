// Stand-in for the charting library's ViewPortHandler: the chart's plotting area, handed to value
// formatters.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
