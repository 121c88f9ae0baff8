package com.lansaza.android

class BrokerProbeFailure(val stage: Int, val code: Int) : Exception() {
    /**
     * Other values throw IllegalArgumentException at construction.
     */
    init { require(stage in 1..7 && code in 1..8) }
}
