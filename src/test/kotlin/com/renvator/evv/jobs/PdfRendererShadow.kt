/*
 * Lets PdfRenderer work under Robolectric by reading the PDF as text. The constructor indexes
 * every object body by number, follows the catalog's /Pages reference and walks the page tree
 * depth first, making one PdfPage per leaf in reading order. openPage builds a Page without its
 * real constructor and passes the index and PdfPage to its PageShadow through set, which must come
 * before that shadow's getters or render run. render paints the page white and draws its text
 * operators, flipped from PDF coordinates onto the bitmap.
 */
package com.renvator.evv.jobs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import java.io.FileInputStream
import java.io.IOException

/**
 * The device's PDF engine behind android.graphics.pdf.PdfRenderer (pdfium), which Robolectric does
 * not have: there PdfRenderer fails while opening the file. This host reads the document's page
 * tree (the pages in order, each one's MediaBox in points, inherited from its parents) and renders
 * a page as a white sheet with the text that its uncompressed content stream shows (BT, Tf, Td, Tj
 * and ET), as the simple documents of the stand-in server have. Register it with
 * @Config(shadows = [PdfRendererShadow::class, PdfRendererShadow.PageShadow::class]).
 */
@Implements(PdfRenderer::class)
class PdfRendererShadow {
    @RealObject private lateinit var real: PdfRenderer

    /** Each page's width and height in points, and its content stream. */
    class PdfPage(val width: Int, val height: Int, val content: String)

    private lateinit var pages: List<PdfPage>

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // read through the descriptor, which stays open: its owner closes it
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("not a PDF document")
        /**
         * The match is lazy, so each body stops at its own endobj; when an object number repeats,
         * associate keeps the last body.
         */
        val objects = Regex("""(?s)(\d+)\s+\d+\s+obj\b(.*?)endobj""").findAll(text)
            .associate { it.groupValues[1] to it.groupValues[2] }
        fun ref(dict: String, key: String) = Regex("""/$key\s+(\d+)\s+\d+\s+R""").find(dict)?.groupValues?.get(1)
        val found = mutableListOf<PdfPage>()
        fun walk(id: String, box: List<Double>?) {
            val obj = objects[id] ?: throw IOException("object $id missing")
            // A page's own MediaBox wins, else its nearest ancestor's: a Pages node with [0 0 612
            // 792] gives a page that has no box of its own a size of 612 by 792.
            val ownBox = Regex("""/MediaBox\s*\[([^\]]*)]""").find(obj)?.groupValues?.get(1)
                ?.trim()?.split(Regex("\\s+"))?.map { it.toDouble() } ?: box
            if (Regex("""/Type\s*/Pages\b""").containsMatchIn(obj)) {
                val kids = Regex("""/Kids\s*\[([^\]]*)]""").find(obj)?.groupValues?.get(1) ?: ""
                Regex("""(\d+)\s+\d+\s+R""").findAll(kids).forEach { walk(it.groupValues[1], ownBox) }
            } else {
                // The size is the box's x and y spans truncated to Int: [0 0 595.3 841.9] gives
                // 595 by 841.
                val b = ownBox ?: throw IOException("page $id has no MediaBox")
                // A page with no /Contents, or whose object has no stream, keeps empty content and
                // renders as a blank white sheet.
                val stream = ref(obj, "Contents")?.let { objects[it] }
                    ?.let { Regex("""(?s)stream\r?\n(.*?)endstream""").find(it)?.groupValues?.get(1) } ?: ""
                found += PdfPage((b[2] - b[0]).toInt(), (b[3] - b[1]).toInt(), stream)
            }
        }
        val catalog = Regex("""/Root\s+(\d+)\s+\d+\s+R""").find(text)?.groupValues?.get(1)?.let { objects[it] }
            ?: throw IOException("no document catalog")
        walk(ref(catalog, "Pages") ?: throw IOException("no page tree"), null)
        pages = found
    }

    @Implementation
    protected fun getPageCount(): Int = pages.size

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        if (index < 0 || index >= pages.size) throw IllegalArgumentException("Invalid page index")
        // No platform constructor runs, so this Page's data comes only from set.
        val page = Shadow.newInstanceOf(PdfRenderer.Page::class.java)
        Shadow.extract<PageShadow>(page).set(index, pages[index])
        return page
    }

    @Implementation
    protected fun close() {
    }

    @Implements(PdfRenderer.Page::class)
    class PageShadow {
        private var index = 0
        private lateinit var page: PdfPage

        fun set(index: Int, page: PdfPage) {
            this.index = index
            this.page = page
        }

        @Implementation protected fun getIndex(): Int = index
        @Implementation protected fun getWidth(): Int = page.width
        @Implementation protected fun getHeight(): Int = page.height

        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            val canvas = Canvas(destination)
            // The clip is applied before the transform, so destClip is in bitmap pixels.
            destClip?.let { canvas.clipRect(it) }
            // Without a transform the page fills the bitmap: 612 points drawn on 1224 pixels scale
            // by 2, so 12-point text draws 24 pixels tall.
            canvas.concat(transform ?: Matrix().apply {
                setScale(destination.width / page.width.toFloat(), destination.height / page.height.toFloat())
            })
            canvas.drawColor(Color.WHITE)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
            var x = 0f
            var y = 0f
            // The position restarts at the origin in each text object, while the font size carries
            // over from earlier blocks.
            Regex("""(?s)BT(.*?)ET""").findAll(page.content).forEach { block ->
                x = 0f; y = 0f
                Regex("""/\S+\s+([\d.]+)\s+Tf|([-\d.]+)\s+([-\d.]+)\s+Td|\((.*?)(?<!\\)\)\s*Tj""").findAll(block.groupValues[1]).forEach { op ->
                    val g = op.groupValues
                    when {
                        g[1].isNotEmpty() -> paint.textSize = g[1].toFloat()
                        // Td offsets add up within a block: 72 720 Td followed by 0 -14 Td puts
                        // the next line at 72, 706.
                        g[2].isNotEmpty() -> { x += g[2].toFloat(); y += g[3].toFloat() }
                        else -> canvas.drawText(g[4].replace("\\(", "(").replace("\\)", ")"), x, page.height - y, paint)
                    }
                }
            }
        }

        @Implementation
        protected fun close() {
        }
    }
}
