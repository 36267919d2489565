/*
 * Loads an image URL into a CircleImageView through Glide, sending an HTTP Basic Authorization
 * header taken from KeyStor and showing the launcher icon on error.
 */
package com.evdaro.installer.module

import android.content.Context
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.evdaro.w.installer.R
import com.evdaro.w.installer.security.KeyStor
import de.hdodenhof.circleimageview.CircleImageView
import javax.inject.Inject

class ImageLoader @Inject constructor(
        val contextID: Context,
        val keyStor: KeyStor
) {

    var glideUrl: GlideUrl? = null

    fun loadImage(imageName: String?, source: CircleImageView?) {
        // The reset keeps a null name from reusing the previous URL. After each call, glideUrl
        // holds the value that call passed to Glide.
        glideUrl = null
        imageName?.run {
            val headers = LazyHeaders.Builder()
                    .addHeader("Authorization", "Basic ${keyStor.getBasicAuth()}")
                    .build()
            glideUrl = GlideUrl(this, headers)
        }

        GlideUtils.requestManager(contextID)
                .load(glideUrl)
                .withError(R.drawable.ic_launcher)
                .into(source!!)
    }
}
