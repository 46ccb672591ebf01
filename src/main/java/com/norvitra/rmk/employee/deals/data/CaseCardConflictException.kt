/*
 * Exception carrying a conflict detail, whose message becomes the exception message.
 */
package com.norvitra.rmk.employee.deals.data

class CaseCardConflictException(
    val detail: CaseCardConflictDetail,
) : IllegalStateException(detail.message)
