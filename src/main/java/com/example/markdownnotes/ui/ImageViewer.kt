/*
 * Shows an image file of the open library full screen, for images opened from the file tree. The
 * image is read from the library's folder, or through its content Uri in an external library.
 */
package com.example.markdownnotes.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.markdownnotes.data.NoteRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * path is relative to the open library; the decoded bitmap is held in state and drawn once loaded,
 * and the area below the title stays empty while it loads or when loading fails.
 */
@Composable
internal fun ImageViewer(repository: NoteRepository, path: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // Keyed on path, so a new path starts from null and the previous image is not shown while the
    // next one loads.
    var bitmap by remember(path) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(path) {
        // Decoding runs on the IO dispatcher, and the effect starts over whenever path changes.
        bitmap = withContext(Dispatchers.IO) {
            // Any exception while opening or decoding yields null, as does a null stream or data
            // that BitmapFactory cannot decode, so every failure leaves the area empty.
            runCatching {
                // A non-null content Uri selects the resolver stream, which use closes after
                // decoding; otherwise the file is looked up under the notes folder of
                // currentLibrary as read at load time.
                val uri = repository.contentUriFor(path)
                if (uri != null) context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                else BitmapFactory.decodeFile(File(repository.notesDirFor(repository.currentLibrary), path).absolutePath)
            }.getOrNull()
        }
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    path.substringAfterLast('/'),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                TextButton(onClick = onClose) { Text(tr("关闭")) }
            }
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                bitmap?.let {
                    // ContentScale.Fit scales the whole image into the box keeping its
                    // proportions, and the path serves as the content description.
                    Image(it.asImageBitmap(), path, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
            }
        }
    }
}
