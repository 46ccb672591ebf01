/*
 * Property reference that reads ManagerCasePreviewItem.key from a receiver cast to that type.
 */
package com.norvitra.rmk.employee

import kotlin.jvm.internal.PropertyReference1Impl

internal object ManagerCaseItemKeyReference : PropertyReference1Impl(
    ManagerCasePreviewItem::class.java,
    "key",
    "getKey()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any = (receiver as ManagerCasePreviewItem).key
}
