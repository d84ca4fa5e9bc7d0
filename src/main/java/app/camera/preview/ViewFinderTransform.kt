/*
 * Keeps a TextureView showing a CameraX Preview stream rotated and scaled to match the current
 * display. The init block feeds three event sources into applyTransform: the preview output
 * listener, the view's layout changes and display-change events from DisplayManager.
 * applyTransform compares each call's rotation and sizes with the cached rotation, viewSize and
 * textureSize, and rebuilds the view's matrix only when something changed and every value is
 * usable. Only a WeakReference to the view is held, so the callbacks do nothing once it is gone.
 */
package app.camera.preview

import android.content.Context
import android.graphics.Matrix
import android.hardware.display.DisplayManager
import android.util.Size
import android.view.Display
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import java.lang.ref.WeakReference

/**
 *  Internal helper class used for updating the TextureView displaying the viewfinder.
 */
internal class ViewFinderTransform private constructor(
    config: PreviewConfig,
    viewFinderRef: WeakReference<TextureView>
) {

    private var rotation = 0
    /**
     * Last sizes that applyTransform accepted; (0,0) means none yet, and a size with a zero side
     * is never stored.
     */
    private var viewSize = Size(0, 0)
    private var textureSize = Size(0, 0)

    /**
     * The display the view was on at construction; display-change events for any other id are
     * ignored.
     */
    private var displayId = -1
    /**
     * Rotation in degrees that the current matrix was built for.
     */
    private var displayRotation: Int? = null
    private lateinit var displayManager: DisplayManager
    private val displayListener: DisplayManager.DisplayListener

    /** Public instance of preview building object.  */
    val preview: Preview

    companion object {
        /**
         * Maps a Surface rotation constant to degrees, e.g. ROTATION_90 gives 90; a null display
         * or an unknown value gives null, which applyTransform treats as a reason to stop.
         */
        fun rotationToDegrees(display: Display?): Int? {
            return when (display?.rotation) {
                Surface.ROTATION_0 -> 0
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> null
            }
        }

        /**
         * Connects the [Preview] class with a [TextureView] in order to display it on the
         * viewfinder.
         */
        internal fun createPreview(config: PreviewConfig, viewFinder: TextureView) =
            ViewFinderTransform(config, WeakReference(viewFinder)).preview

    }

    init {
        displayListener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(id: Int) {}
            override fun onDisplayRemoved(id: Int) {}
            // Re-runs the transform with the display's new rotation and the cached sizes.
            override fun onDisplayChanged(id: Int) {
                val view = viewFinderRef.get()
                if (view != null) {
                    if (id == displayId) applyTransform(
                        view, rotationToDegrees(displayManager.getDisplay(id)), viewSize, textureSize)
                }
            }
        }
        // The view must still be reachable here because its display and context are needed to set
        // up the listeners.
        val view = viewFinderRef.get() ?: throw IllegalArgumentException(
            "Invalid reference to view finder used")

        displayId = view.display.displayId
        // Falls back to 0 degrees so the first comparison in applyTransform has a value.
        displayRotation = rotationToDegrees(view.display) ?: 0

        preview = Preview(config).also { e ->

            e.setOnPreviewOutputUpdateListener {
                val view = viewFinderRef.get()
                if (view != null) {
                    (view.parent as ViewGroup).run {
                        removeView(view)
                        addView(view, 0)
                    }
                    view.setSurfaceTexture(it.surfaceTexture)
                    rotation = it.rotationDegrees
                    val rotationDegrees = rotationToDegrees(view.display)
                    // The output's texture size goes in as the first size argument, which
                    // applyTransform stores as viewSize, with the cached textureSize as the
                    // second.
                    applyTransform(view, rotationDegrees, it.textureSize, textureSize)
                }
            }
        }
        // On each layout pass the new bounds, e.g. right-left by bottom-top giving 1080x1920, go
        // in as the second size argument alongside the cached viewSize.
        view.addOnLayoutChangeListener { v: View, left: Int, top: Int, right: Int, bottom: Int, _: Int, _: Int, _: Int, _: Int ->
            val textureView = v as TextureView
            val _textureSize = Size(right - left, bottom - top)
            val rotationDegrees = rotationToDegrees(textureView.display)
            applyTransform(textureView, rotationDegrees, viewSize, _textureSize)
        }
        displayManager = view.context
            .getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Registered here as well as on attach, since the view may already be attached; with a
        // null handler, events arrive on the calling thread's looper.
        displayManager.registerDisplayListener(displayListener, null)
        view.addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                displayManager.registerDisplayListener(displayListener, null)
            }

            override fun onViewDetachedFromWindow(v: View) {
                displayManager.unregisterDisplayListener(displayListener)
            }
        })
    }

    /**
     * Returns early when nothing differs from the cache; a null rotation stops before anything is
     * cached, and a zero side in a size stops after the earlier values are cached, so a later call
     * with complete data can still apply.
     */
    private fun applyTransform(textureView: TextureView?, rotationDegrees: Int?,
                               _viewSize: Size, _textureSize: Size) {

        if (textureView == null) return

        if (rotationDegrees == displayRotation && _viewSize == viewSize &&
            _textureSize == textureSize) return

        if (rotationDegrees == null) return

        displayRotation = rotationDegrees

        if (_viewSize.width == 0 || _viewSize.height == 0) return

        viewSize = _viewSize

        if (_textureSize.width == 0 || _textureSize.height == 0) return

        textureSize = _textureSize

        val matrix = Matrix()

        val centerX = textureSize.width / 2f
        val centerY = textureSize.height / 2f


        // Rotates by the negative display rotation about the texture center, e.g. -90 when the
        // display is at 90 degrees.
        matrix.postRotate(-displayRotation!!.toFloat(), centerX, centerY)

        val scaledWidth: Int
        val scaledHeight: Int
        // Example: viewSize 1080x1920 gives ratio 1.7778; texture 1920x1080 is wider, so
        // scaledHeight = round(1920 * 1.7778) = 3413 and scaledWidth = 1920.
        val ratio = viewSize.height.toFloat() / viewSize.width.toFloat()
        if (textureSize.width > textureSize.height) {
            scaledHeight = Math.round(textureSize.width * ratio)
            scaledWidth = textureSize.width
        } else {
            scaledHeight = Math.round(textureSize.height * ratio)
            scaledWidth = textureSize.height
        }

        // Continuing the example, xScale = 3413 / 1920 ≈ 1.778 and yScale = 1920 / 1080 ≈ 1.778.
        val xScale = scaledHeight.toFloat() / textureSize.width.toFloat()
        val yScale = scaledWidth.toFloat() / textureSize.height.toFloat()

        // preScale takes effect before the rotation, so the scale acts in unrotated texture
        // coordinates about the same center.
        matrix.preScale(xScale, yScale, centerX, centerY)

        textureView.setTransform(matrix)


    }
}
