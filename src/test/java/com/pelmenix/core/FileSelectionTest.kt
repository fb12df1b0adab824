/*
 * Robolectric tests for the photo-picking and compression code: FileSelector's gallery and camera
 * pickers, engine restore in a recreated PictureSelector activity, LubanCompressEngine and
 * ImageCompress. photo writes random-pixel JPEGs that are large for their sides, so compression
 * shrinks them. png cheaply writes blank one-bit PNGs at large sides. idleFor pumps the main
 * looper until a background result arrives, and picker results collect in picked through listener.
 */
package com.pelmenix.core

import android.content.*
import android.graphics.*
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.config.*
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.pelmenix.core.fileselector.*
import com.pelmenix.core.utils.ImageCompress
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.*
import java.nio.ByteBuffer
import java.time.Duration
import java.util.zip.*
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class FileSelectionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test gets a fresh host activity, since JUnit builds a new instance of the class per
     * test method.
     */
    private val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val picked = ArrayList<LocalMedia>()
    private val listener = object : OnResultCallbackListener<LocalMedia> {
        override fun onResult(result: ArrayList<LocalMedia>) { picked += result }
        override fun onCancel() {}
    }

    /** A noisy JPEG, worth compressing from 400x400 up. */
    private fun photo(name: String, side: Int) = File(app.cacheDir, name).apply {
        // Alpha is forced to 0xff so every pixel is opaque, while the random RGB keeps the
        // quality-95 JPEG large.
        val bmp = Bitmap.createBitmap(IntArray(side * side) { Random.nextInt() or (0xff shl 24) }, side, side, Bitmap.Config.ARGB_8888)
        outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }

    private fun idleFor(what: () -> Boolean) {
        // Runs up to 2000 rounds of 10 ms, about 20 seconds, draining the main looper before each
        // check.
        repeat(2000) { ShadowLooper.idleMainLooper(); if (what()) return; Thread.sleep(10) }
        fail("timed out")
    }

    @Test
    fun galleryAndCameraPickersReturnThePhoto() {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        ShadowSystemClock.advanceBy(Duration.ofHours(1)) // PictureSelector drops opens within 600 ms of the last
        FileSelector.openGallery(host).forResult(listener)
        val gallery = Robolectric.buildActivity(PictureSelectorSupporterActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, gallery.findViewById<View>(com.luck.picture.lib.R.id.tvCamera).visibility)
        val config = SelectorProviders.getInstance().selectorConfig
        assertTrue(config.selectionMode == SelectModeConfig.SINGLE && config.imageEngine === GlideEngine.getInstance() && config.compressEngine is LubanCompressEngine)
        // The camera app is the device's part: it writes the photo where the picker asked.
        val camera = ComponentName("camera.app", "camera.app.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // Advanced again so the camera open is not dropped as a repeat of the gallery open just
        // before it.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        FileSelector.openCamera(host).forResult(listener)
        ShadowLooper.idleMainLooper()
        // The picker's capture intent carries the output Uri; the fake camera's photo, the
        // 300-pixel JPEG, is then served from that Uri.
        val capture = shadowOf(host).nextStartedActivityForResult.intent
        val out = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val jpeg = photo("camera.jpg", 300)
        shadowOf(app.contentResolver).registerInputStreamSupplier(out) { jpeg.inputStream() }
        // The result has no data Intent, so the picker has to read the photo from the Uri it
        // passed in EXTRA_OUTPUT.
        shadowOf(host).receiveResult(capture, FragmentActivity.RESULT_OK, null)
        idleFor { picked.isNotEmpty() }
        // The chosen item keeps the output Uri as its path, and its width is 300, the photo's
        // side.
        assertTrue(picked.single().path == out.toString() && picked.single().width == 300)
    }

    @Test
    fun restoredSelectorTakesTheAppsEngines() {
        // A selector recreated with its process has lost its engines: the app's engine supplies them.
        val restored = SelectorConfig().apply { isCompressEngine = true; isInjectLayoutResource = true }
        SelectorProviders.getInstance().addSelectorConfigQueue(restored)
        Robolectric.buildActivity(PictureSelectorSupporterActivity::class.java).setup()
        assertTrue(restored.imageEngine === GlideEngine.getInstance() && restored.compressEngine is LubanCompressEngine)
        assertEquals(R.layout.ps_custom_preview_image, restored.onLayoutResourceListener.getLayoutResourceId(app, 7))
    }

    @Test
    fun lubanCompressesEachItemThenHandsTheListBack() {
        val none = ArrayList<LocalMedia>()
        var calls = 0
        // An empty list must still be handed back exactly once, as the same instance, and before
        // the call returns.
        LubanCompressEngine().onStartCompress(app, none) { assertSame(none, it); calls++ }
        assertEquals(1, calls)
        val big = photo("big.jpg", 600)
        // The second item points at a file that does not exist, so it stays uncompressed while the
        // first still completes.
        val items = arrayListOf(LocalMedia.generateLocalMedia(app, big.path), LocalMedia.generateLocalMedia(app, "${app.cacheDir}/gone.jpg"))
        LubanCompressEngine().onStartCompress(app, items) { assertSame(items, it); calls++ }
        idleFor { calls > 1 }
        val compressed = File(items[0].compressPath)
        assertTrue(items[0].isCompressed && compressed.name.startsWith("CMP_") && compressed.length() < big.length())
        // The compressed output is also recorded as the item's sandbox path.
        assertEquals(items[0].compressPath, items[0].sandboxPath)
        assertNull(items[1].compressPath)
    }

    /** A blank PNG of the given sides, cheap to write at any size. */
    private fun png(w: Int, h: Int) = File(app.cacheDir, "${w}x$h.png").apply {
        DataOutputStream(outputStream().buffered()).use { out ->
            fun chunk(type: String, data: ByteArray) {
                val crc = CRC32().apply { update(type.toByteArray()); update(data) }
                out.writeInt(data.size); out.writeBytes(type); out.write(data); out.writeInt(crc.value.toInt())
            }
            out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(1).array())
            val z = ByteArrayOutputStream()
            // Each row is one filter byte followed by one bit per pixel rounded up to whole bytes,
            // for example 1 + (1663 + 7) / 8 = 209 bytes for a width of 1663. The rows are all
            // zeros, so the deflated data stays tiny even at 10240x8000.
            DeflaterOutputStream(z).use { d -> val row = ByteArray(1 + (w + 7) / 8); repeat(h) { d.write(row) } }
            chunk("IDAT", z.toByteArray())
            chunk("IEND", ByteArray(0))
        }
    }.path

    @Test
    fun imageCompressSamplesBySidesToJpeg60() {
        // sides to sample size, a case per branch of the rule (odd sides round up)
        mapOf(1000 to 800 to 1, 1663 to 1000 to 2, 6000 to 4000 to 4, 10240 to 8000 to 8,
            3200 to 1800 to 2, 1000 to 562 to 1, 6000 to 2000 to 2).forEach { (sides, sample) ->
            val path = png(sides.first, sides.second)
            // The expected bytes come from decoding the same file with the sample size from the
            // map and encoding it as JPEG at quality 60, so the assertion checks ImageCompress's
            // sample size and quality together.
            val same = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            val expected = ByteArrayOutputStream().also { same.compress(Bitmap.CompressFormat.JPEG, 60, it) }.toByteArray()
            assertArrayEquals("$sides", expected, ImageCompress.compress(path).toByteArray())
        }
        val base64 = ImageCompress.compressToBase64(png(100, 80))
        // The Base64 text must have no line breaks and must decode to exactly the bytes that
        // compress produces for the same file.
        assertTrue('\n' !in base64)
        assertArrayEquals(ImageCompress.compress(png(100, 80)).toByteArray(), Base64.decode(base64, 0))
    }
}
