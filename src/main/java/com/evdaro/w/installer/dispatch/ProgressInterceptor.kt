/*
 * Wraps HTTP response bodies so that reading them posts download-progress events on the shared
 * event bus. The interceptor lets the request proceed, reads a numeric content id from the
 * request's "x-content-id" header and, when both the id and a body exist, rebuilds the response
 * around a ProgressResponseBody and drops that header. The wrapper passes length and type through
 * from the original body, and on each read of its source it adds the bytes read to a running total
 * and posts that total with the id.
 */
package com.evdaro.w.installer.dispatch

import com.evdaro.w.installer.scheduling.DownloadProgress
import com.evdaro.w.installer.scheduling.EventBus
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import okio.Source

class ProgressInterceptor @Inject constructor(private val eventBus: EventBus) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalResponse: Response = chain.proceed(chain.request())
        var contentId: Long? = null

        // the ContentID is passed as an HTTP header, from there we make sure we actually have something to proxy as an event
        runCatching { contentId = originalResponse.request().header("x-content-id")?.toLong() }

        // If the header is missing or not a number (toLong throws, and runCatching swallows it),
        // or the body is null, the chain yields null and the original response is returned
        // unchanged.
        contentId
                ?.let { originalResponse.body() }
                ?.let {
                    originalResponse.newBuilder()
                            .body(ProgressResponseBody(it, contentId!!, this, originalResponse))
                            .removeHeader("x-content-id") // drop the tag for this header
                            .build()
                }
                ?.also {
                    return it
                }

        return originalResponse
    }

    class ProgressResponseBody(private val body: ResponseBody, private val contentId: Long, private val interceptor: ProgressInterceptor, private val response: Response) : ResponseBody() {
        override fun contentLength(): Long {
            return body.contentLength()
        }

        override fun contentType(): MediaType? {
            return body.contentType()
        }

        override fun source(): BufferedSource {
            return wrapSource(body.source()).buffer()
        }

        private fun wrapSource(source: Source): ForwardingSource {
            return object : ForwardingSource(source) {
                /**
                 * Each call to source() wraps a new forwarding source, so each one counts from
                 * zero.
                 */
                var bytesRead = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)

                    // At end of stream read is -1, which adds nothing, but an event is still
                    // posted with the same total.
                    bytesRead += if (read != -1L) read else 0L

                    interceptor.eventBus.postEvent(DownloadProgress(bytesRead, contentId))

                    return read
                }
            }
        }
    }
}
