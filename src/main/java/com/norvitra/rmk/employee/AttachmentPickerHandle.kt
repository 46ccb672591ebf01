/*
 * Holds two actions a screen calls to start picking an image.
 */
package com.norvitra.rmk.employee

internal class AttachmentPickerHandle(
    val openGallery: () -> Unit,
    val openCamera: () -> Unit,
)
