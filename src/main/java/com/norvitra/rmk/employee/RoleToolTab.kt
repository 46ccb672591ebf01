package com.norvitra.rmk.employee

/**
 * The tools of the Tools overlay; title is the tab's label.
 */
enum class RoleToolTab(val title: String) {
    Kanban("Канбан"),
    Contractors("Контрагенты"),
    Catalog("Каталог"),
}
