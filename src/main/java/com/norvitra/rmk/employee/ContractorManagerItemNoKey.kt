/*
 * Ignores its argument and always returns null, whatever it receives.
 */
package com.norvitra.rmk.employee

private object ContractorManagerItemNoKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any?  = null
}
