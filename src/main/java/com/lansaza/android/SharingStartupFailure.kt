/*
 * IOException that sharingStartupStep throws around the error that stopped a stage.
 */
package com.lansaza.android

import java.io.IOException

class SharingStartupFailure(cause: Exception) : IOException("Sharing startup failed", cause)
