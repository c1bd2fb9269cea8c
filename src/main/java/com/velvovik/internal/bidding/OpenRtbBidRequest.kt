/*
 * Builds the JSON body of an OpenRTB 2.x bid request for one ad slot and tags the HTTP request
 * with the matching version header. The bidBody getter writes the top-level fields in a fixed
 * order through one JsonWriter. It calls the open hooks (writeImpression, writeApp, writeUser,
 * writeRegsExtension, writeBlockLists) at set points, so subclasses can change single sections
 * without touching the order. Values come from the shared Services singletons and
 * CAS.targetingOptions, read at the moment the body is built. Every open call is paired with a
 * close using the same bracket before the next sibling field is named.
 */
package com.velvovik.internal.bidding

import android.os.Build
import android.util.Log

import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.mediation.SourceSettings
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

import sdk.CAS

import java.util.Calendar
import java.util.Locale

import okhttp3.Request

/**
 * Abstract base for OpenRTB bidders; minorVersion is used only to form the X-OpenRTB-Version
 * header in this class, and a subclass tweaks its payload by overriding the open hooks below.
 */
internal abstract class OpenRtbBidRequest(
    data: SourceSettings,
    request: ContentAdRequest,
    endpoint: String,
    val minorVersion: Int
) : HttpBid(data, request, endpoint) {

    open fun writeBannerSize(request: MediationBannerAdRequest, banner: JsonWriter) {
        // sizeType 0, 1 and 2 map to fixed 320x50, 728x90 and 300x250 slots; any other value falls
        // back to the request's own adSize, so custom sizes pass through unchanged.
        when (request.sizeType) {
            0 -> {
                banner.name("w").value(320)
                banner.name("h").value(50)
            }
            1 -> {
                banner.name("w").value(728)
                banner.name("h").value(90)
            }
            2 -> {
                banner.name("w").value(300)
                banner.name("h").value(250)
            }
            else -> {
                banner.name("w").value(request.adSize.width)
                banner.name("h").value(request.adSize.height)
            }
        }
    }

    open fun writeNativeRequest(request: MediationNativeAdRequest, imp: JsonWriter) {
        imp.name("native")
        imp.open(3, "{")
        imp.name("request")
        // The native request is sent as a JSON string value rather than a nested object, so the
        // writer escapes it and the buyer must parse it a second time.
        imp.value("{\"native\":{\"ver\":\"1.2\",\"context\":1,\"privacy\":1,\"eventtrackers\":[{\"event\":1,\"methods\":[1,2]}],\"assets\":[{\"id\":1,\"title\":{\"len\":140}},{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}},{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}},{\"id\":4,\"data\":{\"type\":1,\"len\":25}},{\"id\":5,\"data\":{\"type\":2,\"len\":140}},{\"id\":6,\"data\":{\"type\":3}},{\"id\":7,\"data\":{\"type\":4}},{\"id\":8,\"data\":{\"type\":6}},{\"id\":9,\"data\":{\"type\":11,\"len\":25}},{\"id\":10,\"data\":{\"type\":12,\"len\":25}},{\"id\":11,\"video\":{\"mimes\":[\"video\\/mp4\"],\"minduration\":0,\"maxduration\":60,\"protocols\":[2,3]}}]}}")
        imp.name("ver")
        imp.value("1.2")
        imp.close("}", 3, 5)
    }

    /**
     * Rebuilt on every read, so each access reflects the current privacy, geo and device state;
     * the order is id, at, tmax, cur, test, imp, app, user, regs, device, then block lists.
     */
    final override val bidBody: String get() {
        val body = JsonWriter()
        body.open(3, "{")

        body.name("id").value(auctionId)
        body.name("at").value(1)
        body.name("tmax").value(4000)
        body.name("cur")
        body.open(1, "[")
        body.value("USD")
        body.close("]", 1, 2)
        // test is added only in test mode; otherwise the field is absent rather than 0.
        if (Services.isTestMode()) {
            body.name("test").value(1)
        }
        body.name("imp")
        // imp is always an array with exactly one impression object, filled by writeImpression.
        body.open(1, "[")
        body.open(3, "{")
        writeImpression(body)
        body.close("}", 3, 5)
        body.close("]", 1, 2)

        val app = body.name("app")
        app.open(3, "{")
        writeApp(app)
        app.close("}", 3, 5)

        val user = body.name("user")
        user.open(3, "{")
        writeUser(user)
        user.close("}", 3, 5)

        val regs = body.name("regs")
        regs.open(3, "{")
        val privacySettings = Services.privacy
        val coppa = privacySettings.coppa
        // coppa is written only when the setting is known; a null value leaves the field out
        // instead of sending 0.
        if (coppa != null) {
            val value = if (coppa) 1 else 0
            regs.name("coppa").value(value)
        }
        // gdpr is computed once and written both at regs level and inside regs.ext, so both copies
        // always agree.
        val gdpr = if (privacySettings.isGdprRequired()) 1 else 0
        regs.name("gdpr").value(gdpr)

        val gppData = Services.gppData
        val gppString = gppData.gppString
        if (gppString != null) {
            regs.name("gpp").value(gppString)
            val sectionIds = gppData.gppSectionIds
            // gpp_sid is written only alongside a non-null gppString and only when the section
            // list is non-empty.
            if (sectionIds != null && sectionIds.isNotEmpty()) {
                regs.name("gpp_sid")
                regs.open(1, "[")
                for (sid in sectionIds)
                    regs.value(sid)
                regs.close("]", 1, 2)
            }
        }

        // us_privacy is kept only when hasUsPrivacy() is true; like gdpr it is written both at
        // regs level and inside ext.
        val usPrivacy = if (privacySettings.hasUsPrivacy()) privacySettings.usPrivacy else null
        if (usPrivacy != null) {
            regs.name("us_privacy").value(usPrivacy)
        }
        regs.name("ext")
        regs.open(3, "{")
        regs.name("gdpr").value(gdpr)
        if (usPrivacy != null) {
            regs.name("us_privacy").value(usPrivacy)
        }
        // Subclass hook runs inside regs.ext after gdpr and us_privacy and before ext is closed.
        writeRegsExtension(regs)
        regs.close("}", 3, 5)
        regs.close("}", 3, 5)

        val device = body.name("device")
        device.open(3, "{")
        val geo = device.name("geo")
        geo.open(3, "{")
        Services.geo.writeGeo(geo)
        geo.close("}", 3, 5)
        val appDeviceInfo = Services.appDeviceInfo
        device.name("ua").valueObject(appDeviceInfo.userAgent)
        device.name("dnt").value(0)
        // lmt is 0 only when adTrackingState is exactly 3; every other state reports 1.
        val lmt = if (appDeviceInfo.adTrackingState == 3) 0 else 1
        device.name("lmt").value(lmt)
        device.name("js").value(1)
        appDeviceInfo.ip?.let {
            device.name("ip").value(it)
        }
        appDeviceInfo.ipv6?.let {
            device.name("ipv6").value(it)
        }
        // ifa is sent only while isAdvertisingIdAllowed is true; ip and ipv6 are each added only
        // when non-null.
        if (isAdvertisingIdAllowed) {
            appDeviceInfo.ifa?.let {
                device.name("ifa").value(it)
            }
        }

        device.name("devicetype").value(appDeviceInfo.deviceType)
        device.name("make").value(Build.MANUFACTURER)
        device.name("model").value(Build.MODEL)
        device.name("os").value("Android")
        device.name("osv").value(Build.VERSION.RELEASE)
        device.name("language").value(Locale.getDefault().language)

        device.name("carrier").value(appDeviceInfo.carrier)
        appDeviceInfo.mccmnc?.let {
            device.name("mccmnc").value(it)
        }
        device.name("connectiontype").value(Services.network.getConnectionType())
        device.name("hwv").value(Build.DEVICE)

        // The !! throws if the context service has no context, which aborts building the whole
        // body.
        val displayMetrics = Services.contextService.getContext()!!.resources.displayMetrics
        device.name("w").value(displayMetrics.widthPixels)
        device.name("h").value(displayMetrics.heightPixels)
        device.name("pxratio").valueObject(displayMetrics.density)
        device.name("ppi").value(displayMetrics.densityDpi)

        val deviceExt = device.name("ext")
        deviceExt.open(3, "{")
        // The app set id is written under both ifv and appsetid, together with its scope, and the
        // three fields are skipped together when it is null.
        appDeviceInfo.appSetId?.let {
            deviceExt.name("ifv").value(it)
            deviceExt.name("appsetid").value(it)
            deviceExt.name("appsetidscope")
                .value(appDeviceInfo.appSetIdScope)
        }
        deviceExt.close("}", 3, 5)
        device.close("}", 3, 5)

        writeBlockLists(body)

        // Closing the root object returns the writer whose buffer holds the finished JSON text.
        return body.close("}", 3, 5).buffer.toString()
    }

    /**
     * Adds the version header to the parent's builder, so minorVersion 5 yields the header value
     * 2.5.
     */
    override fun buildRequest(url: String): Request.Builder {
        return super.buildRequest(url)
            .addHeader("X-OpenRTB-Version", "2.$minorVersion")
    }

    /**
     * False only when trackingStatus is 1; writeUser reuses this flag to decide whether androidId
     * may serve as the user id.
     */
    open val isAdvertisingIdAllowed: Boolean
        get() = Services.privacy.trackingStatus != 1

    open fun writeImpression(imp: JsonWriter) {
        // The impression id reuses auctionId.
        imp.name("id").value(auctionId)
        // An empty unitId is turned into null so tagid is left out rather than sent as an empty
        // string.
        unitId.ifEmpty { null }?.let {
            imp.name("tagid").value(it)
        }

        imp.name("bidfloor").decimal(bidFloor)
        imp.name("bidfloorcur").value("USD")
        imp.name("secure").value(Services.appDeviceInfo.secure)
        imp.name("exp").value(14400)

        // rwdd is 1 only for the REWARDED format.
        val rewarded = if (request.format == AdFormat.REWARDED) 1 else 0
        imp.name("rwdd").value(rewarded)

        when {
            // The banner branch requires the request to be a MediationBannerAdRequest, because it
            // is cast before the size is written.
            request.format.isBanner() -> {
                imp.name("instl").value(0)
                imp.name("banner")
                imp.open(3, "{")
                writeBannerSize(request as MediationBannerAdRequest, imp)
                imp.close("}", 3, 5)
            }

            request.format == AdFormat.NATIVE -> {
                imp.name("instl").value(0)
                writeNativeRequest(request as MediationNativeAdRequest, imp)
            }

            else -> {
                imp.name("instl").value(1)
                writeVideo(imp)
            }
        }
    }

    open fun writeVideo(imp: JsonWriter) {
        val video = imp.name("video")
        video.open(3, "{")
        video.name("mimes")
        video.open(1, "[")
        video.value("video/mp4")
        video.value("video/3gpp")
        video.close("]", 1, 2)
        video.name("pos").value(7)
        video.name("placement").value(5)
        video.name("minduration").value(5)
        video.name("maxduration").value(61)
        video.name("linearity").value(1)

        // Rewarded video is not skippable unless the tracking status is 1
        if (request.format == AdFormat.REWARDED
            && Services.privacy.trackingStatus != 1
        ) {
            video.name("skip").value(0)
        } else {
            // skipafter is written only together with skip 1, so a non-skippable ad carries no
            // skip delay.
            video.name("skip").value(1)
            video.name("skipafter").value(5)
        }
        video.close("}", 3, 5)
    }

    open fun writeRegsExtension(regsExt: JsonWriter) {
        // noop
    }

    /**
     * Each list is written only when non-null; an empty, non-null list still produces an empty
     * JSON array.
     */
    open fun writeBlockLists(body: JsonWriter) {
        val bcat = Services.appDeviceInfo.blockedCategories
        if (bcat != null) {
            body.name("bcat")
            body.open(1, "[")
            for (category in bcat)
                body.value(category)
            body.close("]", 1, 2)
        }
        val badv = Services.appDeviceInfo.blockedAdvertisers
        if (badv != null) {
            body.name("badv")
            body.open(1, "[")
            for (domain in badv)
                body.value(domain)
            body.close("]", 1, 2)
        }
        val bapp = Services.appDeviceInfo.blockedApps
        if (bapp != null) {
            body.name("bapp")
            body.open(1, "[")
            for (bundleId in bapp)
                body.value(bundleId)
            body.close("]", 1, 2)
        }
    }

    open fun writeUser(user: JsonWriter) {
        val userData = CAS.targetingOptions
        // The user id comes from the first non-null source in this order: the explicit targeting
        // userId, ifa, appSetId, androidId (only while isAdvertisingIdAllowed), then
        // Services.fallbackUserId; if all are null, id is omitted.
        val userId = userData.userId ?: Services.appDeviceInfo.run {
            ifa ?: appSetId
            ?: (if (isAdvertisingIdAllowed) androidId else null)
            ?: Services.fallbackUserId
        }
        if (userId != null)
            user.name("id").value(userId)
        user.name("geo")
        user.open(3, "{")
        Services.geo.writeGeo(user)
        user.close("}", 3, 5)

        // gender 1 maps to M and 2 maps to F; any other value leaves the field out.
        if (userData.gender == 1) {
            user.name("gender").value("M")
        } else if (userData.gender == 2) {
            user.name("gender").value("F")
        }
        // yob is the current calendar year minus age, so age 30 in year Y gives Y-30; an age of 0
        // or less skips it, and a failure only logs and omits yob.
        if (userData.age > 0) {
            try {
                val currentYear = Calendar.getInstance().get(Calendar.YEAR)
                user.name("yob").value(currentYear - userData.age)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI", logTag
                            + ": Calculate User year of birth failed"
                            + ExceptionUtils.describe(e, StringBuilder(": "))
                )
            }
        }
    }

    open fun writeApp(app: JsonWriter) {
        val packageName = Services.contextService.getContext()!!.applicationContext.packageName
        app.name("bundle").value(packageName)

        val appDeviceInfo = Services.appDeviceInfo
        appDeviceInfo.storeUrl?.let {
            app.name("storeurl").value(it)
        }

        // privacypolicy is always sent as 1; name, storeurl and keywords are added only when
        // present.
        app.name("privacypolicy").value(1)
        appDeviceInfo.appName?.let {
            app.name("name").value(it)
        }
        app.name("ver").value(appDeviceInfo.appVersion)

        CAS.targetingOptions.keywords?.let {
            // Keywords are joined with Kotlin's default ", " separator, so the list a, b becomes
            // "a, b".
            app.name("keywords").value(it.joinToString())
        }

        appDeviceInfo.categories?.let { categories ->
            app.name("cat")
            app.open(1, "[")
            for (category in categories)
                app.value(category)
            app.close("]", 1, 2)
        }
    }

    companion object {
        @JvmStatic
        fun putInterstitialSize(swapSize: Boolean, body: JsonWriter) {
            val (w, h) = when (Services.appDeviceInfo.deviceType) {
                1, 4 -> 320 to 480

                else -> 768 to 1024
            }

            if (swapSize) {
                body.name("w").value(w)
                body.name("h").value(h)
            } else {
                body.name("w").value(h)
                body.name("h").value(w)
            }
        }

        @JvmStatic
        fun isPortrait(): Boolean {
            val displayMetrics = Services.contextService.getContext()!!.resources.displayMetrics
            return displayMetrics.widthPixels < displayMetrics.heightPixels
        }
    }
}
