/*
 * Wraps a MainActivity receiver as a String function whose invoke casts the receiver and calls
 * openLogin.
 */
package com.lansaza.android

import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenLoginRef2(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "openLogin",
    "openLogin(Ljava/lang/String;)V",
    0,
), Function1<String, Any?> {
    override fun invoke(p1: String) = (receiver as MainActivity).openLogin(p1)
}
