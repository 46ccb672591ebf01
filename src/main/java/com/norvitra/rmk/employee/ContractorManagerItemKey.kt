/*
 * Maps a list index to the key of the option there.
 */
package com.norvitra.rmk.employee

private class ContractorManagerItemKey(
    private val key: (ContractorManagerOption) -> Any?,
    private val items: List<ContractorManagerOption>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any?  = key(items[p1])
}
