/*
 * Plain value types passed between image preparation, upload and message info: the picked input, a
 * JPEG result with its pixel size, the chat pair with an optional thumbnail, and the m.image info
 * blocks.
 */
package com.norvitra.shared.messenger

data class MatrixImageInput(val bytes: ByteArray, val fileName: String, val mimeType: String)

data class ProcessedMatrixImage(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String,
    val width: Int,
    val height: Int,
)

data class PreparedMatrixChatImage(
    val original: ProcessedMatrixImage,
    val thumbnail: ProcessedMatrixImage?,
    val blurHash: String?,
)

/**
 * The m.image info block.
 */
data class MatrixMediaInfo(
    val width: Int,
    val height: Int,
    val mimeType: String,
    val size: Long,
    val thumbnailUrl: String?,
    val thumbnailInfo: MatrixThumbnailInfo?,
    val blurHash: String?,
)

data class MatrixThumbnailInfo(val width: Int, val height: Int, val mimeType: String, val size: Int)
