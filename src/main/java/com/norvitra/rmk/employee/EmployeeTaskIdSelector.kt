/*
 * Exposes EmployeeTask's taskId getter as a reusable selector function.
 */
package com.norvitra.rmk.employee

private val employeeTaskIdSelector = EmployeeTask::taskId
