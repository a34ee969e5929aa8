package com.ixtafen.colorbynumber

import android.app.Application
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImageTranscoderType
import com.facebook.imagepipeline.core.MemoryChunkType
import com.zeus.core.api.ZeusPlatform

/**
 * The manifest's application: starts what the first screen needs, the image pipeline and the zeus
 * SDK with its remote config (the online parameters). The content sync is started by
 * SplashActivity, the other SDK stand-ins need no start.
 */
class App : Application() {

    companion object {
        lateinit var instance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Fresco without its native code (none is shipped for the host): Java memory chunks and
        // the Java transcoder.
        Fresco.initialize(
            this,
            ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build(),
            null,
            false
        )
        ZeusPlatform.getInstance().init(this)
    }
}
