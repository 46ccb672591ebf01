package com.norvitra.rmk.employee

/**
 * The CRM answered 404: no employee has that e-mail.
 */
class EmployeeNotRegisteredException(message: String) : Exception(message)
