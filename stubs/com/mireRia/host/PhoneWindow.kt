// Part of the start (the host stands in for a phone): shows a ComponentActivity's Compose content
// in a desktop window and keeps the Android main looper running, all on Robolectric's main thread.
package com.mireRia.host

import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.Density
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import org.robolectric.Shadows.shadowOf

/**
 * A phone-sized window showing [activity]'s content ([ComponentActivity.Content]).
 *
 * Everything Android and Compose runs on Robolectric's main thread, as on a phone (and as in the
 * tests): Compose renders into an image there ([ImageComposeScene], its effects dispatched on
 * Dispatchers.Main, the main looper), and the window (Swing, its own thread) only shows the image
 * and queues the mouse and key input. The left mouse button acts as a finger (press, drag,
 * release), the wheel scrolls, keys type, and Escape is the back button.
 */
class PhoneWindow(
    private val activity: ComponentActivity,
    private val title: String,
    private val width: Int = 420,
    private val height: Int = 860,
) {
    private val input = LinkedBlockingQueue<() -> Unit>()
    @Volatile private var frame: BufferedImage? = null
    @Volatile private var closed = false

    /**
     * Opens the window and runs the main looper, input and rendering until the window is closed
     * or the activity finishes. Call on the main thread.
     */
    fun runUntilClosed() {
        check(Looper.getMainLooper().isCurrentThread) { "PhoneWindow runs on the main thread" }
        val scene = ImageComposeScene(width, height, Density(1f), Dispatchers.Main) { activity.Content() }
        lateinit var window: JFrame
        SwingUtilities.invokeAndWait { window = openWindow(scene) }
        val looper = shadowOf(Looper.getMainLooper())
        val realStart = System.nanoTime()
        val clockStart = SystemClock.uptimeMillis()
        var lastFrameMs = -FRAME_MS
        try {
            while (!closed) {
                input.poll(TICK_MS, TimeUnit.MILLISECONDS)?.let { first ->
                    runReporting(first)
                    while (true) runReporting(input.poll() ?: break)
                }
                val elapsedMs = (System.nanoTime() - realStart) / 1_000_000
                // Robolectric's clock stands still unless moved: keep it in step with real time, so
                // delayed work on the main looper comes due as on a phone.
                runReporting {
                    val behind = clockStart + elapsedMs - SystemClock.uptimeMillis()
                    if (behind > 0) looper.idleFor(Duration.ofMillis(behind)) else looper.idle()
                }
                if (activity.isFinishing) break
                if (frame == null || (elapsedMs - lastFrameMs >= FRAME_MS && scene.hasInvalidations())) {
                    runReporting {
                        val image = scene.render(System.nanoTime() - realStart)
                        frame = image.toComposeImageBitmap().toAwtImage()
                        image.close()
                    }
                    lastFrameMs = elapsedMs
                    window.repaint()
                }
            }
        } finally {
            scene.close()
            SwingUtilities.invokeLater { window.dispose() }
        }
    }

    private fun runReporting(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            System.err.println("MireRia host: uncaught on the main thread")
            e.printStackTrace()
        }
    }

    /** The Swing window: paints the latest frame and queues its input for the main thread. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun openWindow(scene: ImageComposeScene): JFrame {
        val panel = object : JPanel() {
            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                frame?.let { g.drawImage(it, 0, 0, null) }
            }
        }
        panel.preferredSize = Dimension(width, height)
        panel.isFocusable = true
        panel.focusTraversalKeysEnabled = false

        val mouse = object : MouseAdapter() {
            private var fingerDown = false

            private fun finger(type: PointerEventType, e: MouseEvent, down: Boolean) {
                val position = Offset(e.x.toFloat(), e.y.toFloat())
                val time = e.`when`
                input.add {
                    scene.sendPointerEvent(
                        type, position, timeMillis = time, type = PointerType.Touch,
                        buttons = PointerButtons(isPrimaryPressed = down),
                    )
                }
            }

            override fun mousePressed(e: MouseEvent) {
                panel.requestFocusInWindow()
                if (e.button != MouseEvent.BUTTON1) return
                fingerDown = true
                finger(PointerEventType.Press, e, true)
            }

            override fun mouseDragged(e: MouseEvent) {
                if (fingerDown) finger(PointerEventType.Move, e, true)
            }

            override fun mouseReleased(e: MouseEvent) {
                if (e.button != MouseEvent.BUTTON1 || !fingerDown) return
                fingerDown = false
                finger(PointerEventType.Release, e, false)
            }

            override fun mouseWheelMoved(e: MouseWheelEvent) {
                val position = Offset(e.x.toFloat(), e.y.toFloat())
                val delta = Offset(0f, e.preciseWheelRotation.toFloat())
                input.add {
                    scene.sendPointerEvent(PointerEventType.Scroll, position, scrollDelta = delta, type = PointerType.Mouse)
                }
            }
        }
        panel.addMouseListener(mouse)
        panel.addMouseMotionListener(mouse)
        panel.addMouseWheelListener(mouse)

        panel.addKeyListener(object : KeyListener {
            override fun keyPressed(e: KeyEvent) = key(e)
            override fun keyReleased(e: KeyEvent) = key(e)
            override fun keyTyped(e: KeyEvent) = key(e)

            private fun key(e: KeyEvent) {
                val event = composeKeyEvent(e)
                input.add {
                    val consumed = scene.sendKeyEvent(event)
                    // Escape is the phone's back button when the content doesn't use it itself.
                    if (!consumed && e.id == KeyEvent.KEY_PRESSED && e.keyCode == KeyEvent.VK_ESCAPE) {
                        @Suppress("DEPRECATION")
                        activity.onBackPressed()
                    }
                }
            }
        })

        return JFrame(title).apply {
            contentPane.add(panel)
            isResizable = false
            defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            addWindowListener(object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent) {
                    closed = true
                    input.add {}
                }
            })
            pack()
            setLocationRelativeTo(null)
            isVisible = true
            panel.requestFocusInWindow()
        }
    }

    private companion object {
        /** How long the main thread waits for input before running the looper again. */
        const val TICK_MS = 10L

        /** The shortest time between two frames. */
        const val FRAME_MS = 16L

        /** A Compose key event for an AWT one (as Compose's own desktop windows make them). */
        @OptIn(InternalComposeUiApi::class)
        fun composeKeyEvent(e: KeyEvent) = androidx.compose.ui.input.key.KeyEvent(
            key = Key(e.keyCode, e.keyLocation),
            type = when (e.id) {
                KeyEvent.KEY_PRESSED -> KeyEventType.KeyDown
                KeyEvent.KEY_RELEASED -> KeyEventType.KeyUp
                else -> KeyEventType.Unknown
            },
            codePoint = if (e.keyChar == KeyEvent.CHAR_UNDEFINED) 0 else e.keyChar.code,
            isCtrlPressed = e.isControlDown,
            isMetaPressed = e.isMetaDown,
            isAltPressed = e.isAltDown,
            isShiftPressed = e.isShiftDown,
            nativeEvent = e,
        )
    }
}
