/*
 * Lists the two modes of a contract editor: Template and Values.
 */
package com.norvitra.rmk.employee

enum class ContractEditorMode { Template, Values }
