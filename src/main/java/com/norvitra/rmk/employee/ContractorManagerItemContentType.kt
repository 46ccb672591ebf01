/*
 * Maps a list index to the content type of the option there.
 */
package com.norvitra.rmk.employee

private class ContractorManagerItemContentType(
    private val contentType: (ContractorManagerOption) -> Any?,
    private val items: List<ContractorManagerOption>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any?  = contentType(items[p1])
}
