/*
 * Pulls a JSON fragment out of page HTML with a regex and group index taken from a FilterPattern,
 * then deserializes it with Gson into one of several model shapes. The two graphql parsers return
 * the graphql object, from the page root or from the first post page. parseSharedDataV2 turns the
 * first item of the first post page into a list of IG_4_ShortcodeMedia, one per usable carousel
 * entry or a single media. A JsonSyntaxException is printed and yields null; each call builds its
 * own Gson, and no state is shared between calls.
 */
package lab.yahami.igetter.features.javascriptfetching

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlin.jvm.JvmStatic

import lab.yahami.igetter.database.model.igmodel.IGMediaJsonObj
import lab.yahami.igetter.database.model.igmodel.IG_2_PostPage
import lab.yahami.igetter.database.model.igmodel.IG_3_Graphql
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia
import lab.yahami.igetter.database.model.igmodel.v2.IGMediaJsonObj_V2
import lab.yahami.igetter.database.model.igmodel.v2.IG_3_PostPageItems_V2
import lab.yahami.igetter.support.firebase.remoteconfig.model.FilterPattern
import lab.yahami.igetter.utils.AppLog

object MediaFetchers {
    private val TAG_MEDIA_FETCHER = "webview MediaFetchers"

    // Returns the requested group of the last match, or "" when there is none
    private fun findString(html: String, stringPattern: String, groupMatchId: Int): String {
        // DOTALL lets the pattern span line breaks inside an embedded script block.
        val p: Pattern = Pattern.compile(stringPattern, Pattern.DOTALL)
        val m: Matcher = p.matcher(html)
        var result: String? = ""
        // Each find overwrites result, so with three matches only the third one's group is kept; a
        // group that did not take part gives null, which becomes "".
        while (m.find()) {
            result = m.group(groupMatchId)
        }
        return result ?: ""
    }

    @JvmStatic
    fun parseAdditionalDataForGraphql(html: String, filterPattern: FilterPattern): IG_3_Graphql? {
        val jsonString = findString(html, filterPattern.pattern, filterPattern.matchId)
        AppLog.w(TAG_MEDIA_FETCHER, "MyJavaScriptInterface parseAdditionalDataForGraphql $jsonString")
        return try {
            // Gson may return null here, so the safe call on this covers that case as well as a
            // missing graphql.
            with(Gson().fromJson(jsonString, IG_2_PostPage::class.java)) {
                this?.graphql
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun parseSharedDataForGraphql(html: String, filterPattern: FilterPattern): IG_3_Graphql? {
        val jsonString = findString(html, filterPattern.pattern, filterPattern.matchId)
        AppLog.w(TAG_MEDIA_FETCHER, "MyJavaScriptInterface parseSharedDataForGraphql $jsonString")
        try {
            with(Gson().fromJson(jsonString, IGMediaJsonObj::class.java)) {
                // Each step of the chain may be null; isNullOrEmpty handles a null chain and an
                // empty list alike, so first() runs only with at least one post page.
                with(this?.entryData) {
                    with(this?.postPage) {
                        if (!isNullOrEmpty()) {
                            with(first()) {
                                // with is inline, so this return leaves parseSharedDataForGraphql
                                // directly with the first post page's graphql.
                                return graphql
                            }
                        }
                    }
                }
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
        // Reached when any link in the chain is null, the list is empty, or parsing failed.
        return null
    }

    @JvmStatic
    fun parseSharedDataV2(html: String, filterPattern: FilterPattern): List<IG_4_ShortcodeMedia>? {
        val jsonString = findString(html, filterPattern.pattern, filterPattern.matchId)
        AppLog.w(TAG_MEDIA_FETCHER, "MyJavaScriptInterface parseSharedDataV2 $jsonString")
        try {
            with(Gson().fromJson(jsonString, IGMediaJsonObj_V2::class.java)) {
                with(this?.entrydataV2) {
                    with(this?.postpageV2) {
                        if (isNullOrEmpty()) {
                            return null
                        }
                        // Only the first post page is used, and below only the first of its items.
                        with(this[0].items) {
                            if (isNullOrEmpty()) {
                                return@parseSharedDataV2 null
                            }
                            with(this[0]) {
                                val result = ArrayList<IG_4_ShortcodeMedia>()
                                // Carousel case: each entry becomes one media, and entries that
                                // yield nothing are dropped, so a three-entry carousel with one
                                // unusable image entry gives two results.
                                if (carouselMedia.isNotEmpty()) {
                                    for (mediaV2 in carouselMedia) {
                                        if (mediaV2.videoVersions.isNotEmpty()) {
                                            result.add(IG_4_ShortcodeMedia().apply {
                                                // A video entry takes its id and URL from the first
                                                // video version, not from mediaV2.id.
                                                mediaV2.videoVersions[0].let { candidate ->
                                                    setId(candidate.id)
                                                    setIsVideo(true)
                                                    setVideoUrl(candidate.url)
                                                    // user belongs to the outer item, so every carousel
                                                    // entry gets the post's owner.
                                                    setOwner(user.toOwner())
                                                    // The cover image is optional; the video entry is
                                                    // added even with no image candidates.
                                                    mediaV2.imageVersions2?.candidates?.let {
                                                        if (it.isNotEmpty()) {
                                                            setImageUrl(it.first().url)
                                                        }
                                                    }
                                                }

                                            })
                                        } else {
                                            // Image entries are added only inside the non-empty
                                            // candidates check, so a null imageVersions2 or empty
                                            // candidates skips the entry.
                                            mediaV2.imageVersions2?.let {
                                                IG_4_ShortcodeMedia().apply {
                                                    setId(mediaV2.id)
                                                    setIsVideo(false)
                                                    setOwner(user.toOwner())
                                                    it.candidates.let { candidates ->
                                                        if (candidates.isNotEmpty()) {
                                                            setImageUrl(candidates.first().url)
                                                            result.add(this)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // May return an empty list when every carousel entry was
                                    // dropped.
                                    return result
                                }

                                // Single-media case: a null from parseSingleMedia becomes null
                                // here; otherwise a one-element list is returned.
                                return parseSingleMedia(this)?.let {
                                    result.add(it)
                                    result
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            AppLog.w(TAG_MEDIA_FETCHER, "MyJavaScriptInterface parseSharedDataV2 empty")
        }
        return null
    }

    /**
     * Builds one media from a non-carousel item: a video when videoVersions is non-empty,
     * otherwise an image that needs at least one candidate.
     */
    private fun parseSingleMedia(item: IG_3_PostPageItems_V2): IG_4_ShortcodeMedia? {
        if (item.videoVersions.isNotEmpty()) {
            return IG_4_ShortcodeMedia().apply {
                item.videoVersions[0].let { candidate ->
                    setId(item.id)
                    setIsVideo(true)
                    setVideoUrl(candidate.url)
                    setOwner(item.user.toOwner())
                    item.imageVersions2?.candidates?.let {
                        if (it.isNotEmpty()) {
                            setImageUrl(it.first().url)
                        }
                    }
                }

            }
        } else {
            item.imageVersions2?.let {
                IG_4_ShortcodeMedia().apply {
                    setId(item.id)
                    setIsVideo(false)
                    setOwner(item.user.toOwner())
                    it.candidates.let { candidates ->
                        if (candidates.isNotEmpty()) {
                            setImageUrl(candidates.first().url)
                            // apply is inline, so this return leaves parseSingleMedia; an image
                            // item without candidates falls through to the null below.
                            return this
                        }
                    }
                }
            }
        }
        return null
    }

}
