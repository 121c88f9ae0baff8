/*
 * Restores the saved account through the model only when no gallery fixture is supplied.
 */
package com.lansaza.android

internal suspend fun restoreAccountIfNoFixture(
    fixture: GalleryFixture?,
    accountModel: AccountModel,
) {
    if (fixture == null) accountModel.restore()
}
