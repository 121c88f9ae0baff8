/*
 * Lists the four states a preparation can be in: required, working, ready or failed.
 */
package com.lansaza.android

enum class Preparation {
    REQUIRED,
    WORKING,
    READY,
    FAILED
}
