/*
 * Holds one report being recorded and at most one completed report. begin() resets both; finish()
 * keeps the report only when the run failed. Lookups need a matching id, and completed reports
 * also need a matching account.
 */
package com.lansaza.android

class SupportReportCapture {
    private var recording: SupportReport? = null
    private var completed: SupportReport? = null

    fun begin(accountId: String?, id: String? = null): String? {
        completed = null
        return accountId?.let { account -> if (id == null) SupportReport(account) else SupportReport(account, id) }.also { recording = it }?.id
    }
    fun recording(id: String?) = recording?.takeIf { it.id == id }
    fun finish(id: String?, failed: Boolean): String? {
        val report = recording(id) ?: return null
        recording = null
        completed = if (failed) report else null
        return completed?.id
    }
    fun completed(id: String, accountId: String) = completed?.takeIf { it.id == id && it.accountId == accountId }
}
