/*
 * Lists six fixed preview tabs; declaration order sets each entry's ordinal.
 */
package com.norvitra.rmk.employee

internal enum class EmployeePreviewTab {
    Deals,
    CompletedDeals,
    UnassignedLeads,
    AssignedLeads,
    FailedCases,
    DeferredCases,
}
