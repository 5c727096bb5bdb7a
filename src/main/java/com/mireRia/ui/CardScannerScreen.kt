package com.mireRia.ui

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.mireRia.util.CardFrame
import com.mireRia.util.ImageUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/**
 * Full-screen card camera: live preview with the card frame, front then back capture (each
 * cropped to the frame), the visit-recording toggle and the session count. Captured paths go up
 * through [onCapture]; the caller decides whether a capture was the front or the back.
 */
@Composable
fun CardScannerScreen(
    frontCaptured: Boolean,
    cardsCaptured: Int,
    frontPath: String?,
    lastCapturedPath: String?,
    visitRecording: Boolean,
    recordingElapsed: String,
    onToggleRecording: () -> Unit,
    onCapture: (String) -> Unit,
    onCaptureSingle: () -> Unit,
    onRetakeFront: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // A capture finishes after the screen may have recomposed with new callbacks.
    val latestOnCapture by rememberUpdatedState(onCapture)
    val previewView = remember { PreviewView(context) }
    val imageCapture = remember { ImageCapture.Builder().build() }
    val cameraState = remember { mutableStateOf<Camera?>(null) }
    val capturing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val viewSize = remember { mutableStateOf(IntSize.Zero) }

    DisposableEffect(lifecycleOwner) {
        val disposed = AtomicBoolean()
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            // The screen may have left before the provider became ready.
            if (disposed.get()) return@addListener
            runCatching {
                val provider = providerFuture.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                provider.unbindAll()
                cameraState.value = provider.bindToLifecycle(
                    lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture,
                )
            }.onFailure { error.value = "Camera unavailable: ${it.message}" }
        }, context.mainExecutor)
        CameraDisposeResult(disposed, providerFuture, cameraState)
    }

    fun capture() {
        if (capturing.value) return
        val (w, h) = viewSize.value
        // The frame is taken from the same view size that the overlay is drawn at.
        val frame = CardFrame.forView(w.toFloat(), h.toFloat(), vertical = true)
        val raw = ImageUtils.newImageFile(context, "raw")
        capturing.value = true
        error.value = null
        // Crops the saved raw to the frame (deleting the raw) and hands the card path up. If the
        // screen has gone before the crop ran, the raw is deleted here instead.
        fun cropSaved() = scope.launch {
            onImageSaved(
                raw, dest = ImageUtils.newImageFile(context, "card"), frame, w, h,
                capturing, error, latestOnCapture,
            )
        }.invokeOnCompletion { cause -> if (cause != null) raw.delete() }
        imageCapture.takePicture(
            ImageCapture.OutputFileOptions.Builder(raw).build(),
            context.mainExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    cropSaved()
                }

                override fun onError(exception: ImageCaptureException) {
                    raw.delete()
                    capturing.value = false
                    error.value = "Capture failed: ${exception.message}"
                }
            },
        )
    }

    // While the back is being taken, the thumbnail shows the front.
    val thumbPath = if (frontCaptured) frontPath else lastCapturedPath
    val thumb by produceState<ImageBitmap?>(null, thumbPath) {
        value = thumbPath?.let { decodeCapturedThumb(it) }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Box(
            Modifier
                .fillMaxSize()
                .onSizeChanged { viewSize.value = it }
                .pointerInput(Unit) { tapToFocus(previewView, cameraState) },
        ) {
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            CardFrameOverlay()
        }

        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, contentDescription = "Close scanner", tint = Color.White)
                }
                Text(
                    if (cardsCaptured == 1) "1 card this session" else "$cardsCaptured cards this session",
                    color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f),
                )
                RecordingToggle(visitRecording, recordingElapsed, onToggleRecording)
            }
            Text(
                if (frontCaptured) "Now the back of the card" else "Front of the card",
                color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp),
            )
            error.value?.let { message ->
                Surface(
                    color = Color(0xFFB3261E), shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp)
                        .clickable { error.value = null },
                ) {
                    Text(message, color = Color.White, fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
                }
            }
        }

        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (frontCaptured) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TextButton(onClick = onCaptureSingle) { Text("Single-sided", color = Color.White) }
                    TextButton(onClick = onRetakeFront) { Text("Retake front", color = Color.White) }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f)) {
                    thumb?.let {
                        Image(
                            it, contentDescription = "Last capture", contentScale = ContentScale.Crop,
                            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp))
                                .border(2.dp, Color.White, RoundedCornerShape(8.dp)),
                        )
                    }
                }
                Box(
                    Modifier
                        .size(76.dp)
                        .border(4.dp, Color.White, CircleShape)
                        .padding(8.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .clickable(enabled = !capturing.value) { capture() }
                        .semantics { contentDescription = "Capture" },
                    contentAlignment = Alignment.Center,
                ) {
                    if (capturing.value) CircularProgressIndicator(Modifier.size(32.dp), color = Color.Black)
                }
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** Dims everything outside the card frame and outlines the frame. */
@Composable
private fun CardFrameOverlay() {
    Canvas(Modifier.fillMaxSize()) {
        val f = CardFrame.forView(size.width, size.height, vertical = true)
        val rect = Rect(
            Offset(f.left * size.width, f.top * size.height),
            Size((f.right - f.left) * size.width, (f.bottom - f.top) * size.height),
        )
        val corner = CornerRadius(16.dp.toPx())
        val outside = Path().apply {
            fillType = PathFillType.EvenOdd
            addRect(Rect(Offset.Zero, size))
            addRoundRect(RoundRect(rect, corner))
        }
        drawPath(outside, Color.Black.copy(alpha = 0.55f))
        drawRoundRect(Color.White, rect.topLeft, rect.size, corner, style = Stroke(3.dp.toPx()))
    }
}

/** "Record visit" with a mic, or a red dot and the elapsed time while recording. */
@Composable
private fun RecordingToggle(recording: Boolean, elapsed: String, onToggle: () -> Unit) {
    Surface(
        color = Color.White.copy(alpha = 0.15f), shape = RoundedCornerShape(50),
        modifier = Modifier.clip(RoundedCornerShape(50)).clickable(onClick = onToggle),
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (recording) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(Color(0xFFE53935)))
                Spacer(Modifier.width(8.dp))
                Text(elapsed, color = Color.White, fontSize = 14.sp)
            } else {
                Icon(Icons.Filled.Mic, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Record visit", color = Color.White, fontSize = 14.sp)
            }
        }
    }
}
