package com.norvitra.rmk.employee

/**
 * Declaration order fixes ordinals and the order of entries.
 */
enum class EmployeeRootTab {
    RmkCrm,
    Organizer
}
