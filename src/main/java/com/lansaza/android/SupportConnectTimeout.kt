package com.lansaza.android

import java.io.IOException

/** A connect attempt that timed out, wrapping the underlying failure. */
internal class SupportConnectTimeout(cause: Exception) : IOException(cause)
