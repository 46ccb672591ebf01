package com.norvitra.rmk.employee

// Default content type for member rows: always null.
object EmployeeMemberNullKey: Function1<EmployeeGroupMember, Nothing?> {

    /**
     * One shared object, so every member row reports the same content type.
     */
    override fun invoke(item: EmployeeGroupMember): Nothing? = null

}
