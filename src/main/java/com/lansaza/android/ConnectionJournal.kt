package com.lansaza.android

/**
 * 24 × 1024 = 24,576 bytes.
 */
const val CONNECTION_JOURNAL_BYTES = 24 * 1024
