package com.privatra.privatra.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.content.FileProvider
import com.privatra.privatra.R
import com.privatra.privatra.data.MessageEntity
import java.io.File
import kotlinx.coroutines.launch

/**
 * What a message carries besides its text: an image that opens full screen, a recording that
 * plays, or a document's name.
 */
@Composable
fun MessageAttachment(message: MessageEntity) {
    val path = message.attachmentPath ?: return
    when (message.attachmentType) {
        "image" -> {
            var fullScreen by remember { mutableStateOf(false) }
            val bitmap = remember(path) { BitmapFactory.decodeFile(path)?.asImageBitmap() }
            if (bitmap != null) {
                Image(
                    bitmap,
                    contentDescription = stringResource(R.string.attached_image),
                    modifier = Modifier
                        .heightIn(max = 200.dp)
                        .clickable { fullScreen = true }
                )
            }
            if (fullScreen) FullScreenImageViewer(Uri.fromFile(File(path))) { fullScreen = false }
        }
        "audio" -> AudioMessageCard(path)
        else -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Description, contentDescription = null)
            Text(message.attachmentFileName ?: path)
        }
    }
}

@Composable
private fun AudioMessageCard(path: String) {
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    DisposableEffect(path) { AudioMessageCardDispose(player) }
    val playing = player.value != null
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = {
            if (playing) {
                player.value?.release()
                player.value = null
            } else {
                player.value = playAudio(path) { player.value = null }
            }
        }) {
            Icon(
                if (playing) Icons.Default.Stop else Icons.Default.PlayArrow,
                contentDescription = stringResource(if (playing) R.string.tap_to_stop else R.string.tap_to_play)
            )
        }
        Text(stringResource(R.string.audio_message))
    }
}

/**
 * Starts a player on the file; it releases itself at the end and tells the caller.
 */
internal fun playAudio(path: String, onEnd: () -> Unit): MediaPlayer =
    MediaPlayer().apply {
        setDataSource(path)
        setOnCompletionListener {
            it.release()
            onEnd()
        }
        prepare()
        start()
    }

@Composable
private fun FullScreenImageViewer(imageUri: Uri, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        LaunchedEffect(window) { applyFullScreenWindowLayout(window) }
        DisposableEffect(Unit) { FullScreenImageViewerDispose() }
        val bitmap = remember(imageUri) { BitmapFactory.decodeFile(imageUri.path)?.asImageBitmap() }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            if (bitmap != null) {
                Image(bitmap, stringResource(R.string.attached_image), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
                IconButton(onClick = {
                    scope.launch {
                        try {
                            copyFullScreenImage(context, imageUri)
                            notifyImageCopied(context)
                        } catch (e: Exception) {
                            notifyImageCopyFailed(context)
                        }
                    }
                }) { Icon(Icons.Default.ContentCopy, stringResource(R.string.copy), tint = Color.White) }
                IconButton(onClick = {
                    scope.launch {
                        val saved = runCatching { saveFullScreenImage(context, imageUri) }.isSuccess
                        Toast.makeText(context, if (saved) R.string.image_saved_to_gallery else R.string.failed_to_save_image, Toast.LENGTH_SHORT).show()
                    }
                }) { Icon(Icons.Default.Save, stringResource(R.string.save_image), tint = Color.White) }
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, stringResource(R.string.close), tint = Color.White) }
            }
        }
    }
}

/**
 * Puts the image on the clipboard through the app's FileProvider, as other apps can't read its
 * files directly.
 */
internal suspend fun copyImageToClipboard(context: Context, imageUri: Uri) {
    val shared = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(checkNotNull(imageUri.path)))
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newUri(context.contentResolver, "Image", shared))
}

internal suspend fun saveImageToGallery(context: Context, imageUri: Uri) {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "PrivaTra_${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
    }
    val target = checkNotNull(context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)) { "MediaStore refused the image" }
    checkNotNull(context.contentResolver.openOutputStream(target)).use { out ->
        File(checkNotNull(imageUri.path)).inputStream().use { it.copyTo(out) }
    }
}
