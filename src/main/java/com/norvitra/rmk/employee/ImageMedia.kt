/*
 * Converts a picked image into the messenger's image input by copying its bytes, file name and
 * MIME type, and declares a fixed blurhash fallback string.
 */
package com.norvitra.rmk.employee

import com.norvitra.shared.messenger.MatrixImageInput

fun PickedImage.toMatrixImageInput(): MatrixImageInput =
    MatrixImageInput(
        bytes = bytes,
        fileName = fileName,
        mimeType = mimeType,
    )

const val MATRIX_IMAGE_BLURHASH_FALLBACK = "L5H2EC=PM+yV0g-mq.wG9c010J}I"
