/*
 * Gets an image either from content picked through the system chooser or from a camera capture
 * into a cache file, then reads its bytes, display name and MIME type and hands them to the
 * caller's callback. Both launcher results go through readPickedImage, and a failure becomes a
 * toast instead of a callback. openCamera must run before the camera result arrives, because it
 * stores the target file and Uri that the result handler reads and then clears.
 */
package com.norvitra.rmk.employee

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File

@Composable
internal fun rememberAttachmentPicker(
    onPicked: (PickedImage) -> Unit,
): AttachmentPickerHandle {
    val context = LocalContext.current
    // Launcher callbacks are registered once, so they read the latest onPicked through this state
    // instead of keeping the first lambda.
    val currentOnPicked by rememberUpdatedState(onPicked)

    // TakePicture reports only success, so the target Uri and file are kept here until the result
    // arrives, also over a recreated activity while the camera app is in front.
    val cameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val cameraFile = rememberSaveable { mutableStateOf<File?>(null) }

    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        if (uri != null) {
            // If reading fails (stream unreadable or over the size limit), onPicked is not called
            // and the error is shown.
            runCatching { readPickedImage(context, uri) }
                .onSuccess { currentOnPicked(it) }
                .onFailure { showPickError(context, it) }
        }
    }

    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        val uri = cameraUri.value
        // A cancelled capture or a lost Uri reports nothing to the caller.
        if (success && uri != null) {
            runCatching { readPickedImage(context, uri) }
                .onSuccess { currentOnPicked(it) }
                .onFailure { showPickError(context, it) }
        }
        // The temporary capture file is discarded whether or not the photo was taken
        cameraFile.value?.delete()
        cameraFile.value = null
        cameraUri.value = null
    }

    // Keyed on the launchers, so the handle and its lambdas are rebuilt only when a launcher
    // changes.
    return remember(galleryLauncher, cameraLauncher) {
        // openCamera creates an empty cache file and exposes it through the FileProvider
        // authority, which is the package name plus ".fileprovider", so the camera app can write
        // into it.
        AttachmentPickerHandle(
            openGallery = { galleryLauncher.launch("image/*") },
            openCamera = {
                val file = File.createTempFile("camera_", ".jpg", context.cacheDir)
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file,
                )
                cameraFile.value = file
                cameraUri.value = uri
                cameraLauncher.launch(uri)
            },
        )
    }
}

private fun showPickError(context: Context, error: Throwable) =
    Toast.makeText(context, error.message ?: "Не удалось прочитать изображение", Toast.LENGTH_LONG).show()

private fun readPickedImage(context: Context, uri: Uri): PickedImage {
    val resolver = context.contentResolver
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
        ?: error("Не удалось прочитать изображение")
    // The limit is 20 × 1024 × 1024 = 20,971,520 bytes, and it is checked only after the whole
    // stream is already in memory.
    require(bytes.size <= 20 * 1024 * 1024) { "Изображение больше 20 МБ" }

    // This timestamp default is kept when the query returns no cursor or no row, or when the
    // display name is null or blank.
    var fileName = "image_${System.currentTimeMillis()}.jpg"
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            fileName = cursor.getString(0)?.takeIf { it.isNotBlank() } ?: fileName
        }
    }
    val mimeType = resolver.getType(uri) ?: "image/jpeg"
    return PickedImage(bytes = bytes, fileName = fileName, mimeType = mimeType)
}
