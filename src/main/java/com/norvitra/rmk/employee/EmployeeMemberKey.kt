/*
 * Wraps a per-member key lambda so that keys can be looked up by index.
 */
package com.norvitra.rmk.employee

class EmployeeMemberKey(
    private val key: (EmployeeGroupMember) -> Any,
    private val items: List<EmployeeGroupMember>
): Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
