/*
 * Creates the one AppRepository when the process starts and, as Coil's ImageLoaderFactory,
 * supplies the app-wide image loader with SVG decoding and crossfade.
 */
package com.zalvano.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import com.zalvano.app.data.AppRepository

class ZalvanoApplication : Application(), ImageLoaderFactory {

    /**
     * It is set in onCreate, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: AppRepository
        private set

    override fun onCreate() {
        super.onCreate()
        repository = AppRepository(this)
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .components { add(SvgDecoder.Factory()) }
            .crossfade(true)
            .build()
    }
}
