/*
 * Pairs a metric's display text with its unit; the defaults show a bare dash.
 */
package com.lansaza.android

data class MetricValue(
    val text: String = "-",
    val unit: String = ""
)
