/*
 * Adapts a per-member content-type lambda into a lookup by index over the member list.
 */
package com.norvitra.rmk.employee

class EmployeeMemberContentType(
    private val contentType: (EmployeeGroupMember) -> Any?,
    private val items: List<EmployeeGroupMember>
): Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
