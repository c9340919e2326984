/*
 * Reads a stream fully into bytes and decodes them as text, and copies one stream to another with
 * a progress callback that can cancel. readString goes through readAll, which closes the input
 * unless asked to keep it open.
 */
package com.renvator.core.kotlin.net.datacontract

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.concurrent.CancellationException

internal object Utility {

    fun readString(
        streamIn: InputStream,
        encoding: String?,
        estimatedSize: Int = 0
    ): String {
        val result = readAll(streamIn, estimatedSize.toLong(), false)
        // A null encoding falls back to UTF-8.
        return String(result, Charset.forName(encoding ?: "UTF-8"))
    }

    private fun readAll(streamIn: InputStream, estimatedSize: Long, keepStreamOpen: Boolean): ByteArray {
        // The estimate only sizes the buffer: 0 or a negative value gives 1024 bytes.
        val bufferSize = if (estimatedSize > 0) estimatedSize.toInt() else 1024
        val buffer = ByteArray(bufferSize)
        val dest = ByteArrayOutputStream()
        try {
            while (true) {
                val bytes = streamIn.read(buffer, 0, bufferSize)
                if (bytes <= 0) {
                    break
                }
                dest.write(buffer, 0, bytes)
            }
            return dest.toByteArray()
        } finally {
            // readString passes false, so its stream is closed even when reading throws.
            if (!keepStreamOpen) {
                streamIn.close()
            }
        }
    }

    fun copyStream(ins: InputStream, out: OutputStream, estimatedSize: Long, listener: ((read: Long, size: Long, isFinished: Boolean) -> Boolean)?) {
        var len = 0
        var totalRead = 0L
        val buffer = ByteArray(1024)
        while (true) {
            len = ins.read(buffer, 0, buffer.size)
            if (len <= 0) {
                break
            }
            totalRead += len
            // Returning true cancels before this chunk is written.
            if (listener?.invoke(totalRead, estimatedSize, false) == true) {
                throw CancellationException()
            }
            out.write(buffer, 0, len)
        }
        // Skipped on cancellation; its return value is ignored.
        listener?.invoke(totalRead, estimatedSize, true)
    }

}
