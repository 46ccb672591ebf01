/*
 * An IllegalStateException subtype carrying only a message, so session rejections can be caught on
 * their own.
 */
package com.norvitra.rmk.employee

class EmployeeSessionRejectedException(message: String) : IllegalStateException(message)
