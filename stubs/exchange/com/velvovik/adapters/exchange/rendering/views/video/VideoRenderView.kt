// Stand-in for the exchange's rendering library: VideoRenderView, VideoModel and
// VideoMetadata, the player of a VAST media file and what was read from the VAST.
package com.velvovik.adapters.exchange.rendering.views.video

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Xml
import android.widget.VideoView
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.lang.ref.WeakReference

/**
 * Size of a media file as the VAST gives it.
 */
class VideoMetadata(val width: Int, val height: Int)

/**
 * The media file picked from a VAST document.
 * metadata is null when the file has no width or height.
 */
class VideoModel(val url: String, val metadata: VideoMetadata?) {

    internal companion object {
        /**
         * The first MediaFile with a URL inside a VAST element,
         * or null if there is none. Throws on malformed XML.
         */
        fun fromVast(xml: String): VideoModel? {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            var inVast = false
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name) {
                    "VAST" -> inVast = true
                    "MediaFile" -> {
                        val width = parser.getAttributeValue(null, "width")?.trim()?.toIntOrNull()
                        val height = parser.getAttributeValue(null, "height")?.trim()?.toIntOrNull()
                        val url = parser.nextText().trim()
                        if (inVast && url.isNotEmpty()) {
                            val metadata = if (width != null && height != null) {
                                VideoMetadata(width, height)
                            } else null
                            return VideoModel(url, metadata)
                        }
                    }
                }
            }
            return null
        }
    }
}

/**
 * Plays the model's media file.
 */
class VideoRenderView(context: Context, val videoModel: VideoModel?) : VideoView(context) {

    private var activity: WeakReference<Activity>? = null

    init {
        videoModel?.let { setVideoURI(Uri.parse(it.url)) }
    }

    /**
     * The activity the player belongs to; only kept here.
     */
    fun bindActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }
}
