package lab.yahami.igetter.support.firebase.remoteconfig

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import lab.yahami.igetter.support.firebase.remoteconfig.model.ParsedPattern
import lab.yahami.igetter.utils.FileUtil
import java.lang.ref.WeakReference

class FirebaseConfigService {
    private var contextRef : WeakReference<Context>? = null
    companion object {
        private const val PARSED_PATTERN = "parsed_pattern"
        private var mInstance: FirebaseConfigService? = null

        @JvmStatic
        val instance: FirebaseConfigService
            get() {
                if (mInstance == null) {
                    mInstance = FirebaseConfigService()
                }
                return mInstance!!
            }
    }

    private val firebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    private val gson = Gson()
    fun fetch(context : Context, time : Long) {
        // Only a weak reference is held, so the asset fallback yields null once the context is
        // collected.
        contextRef = WeakReference(context)
        // The defaults are those FirebaseRemoteConfigInteractor set from R.xml (an empty map here
        // would replace them); parsed_pattern has none, so an unset one reads back as "".
        // Fetched values take effect only after a successful fetch and activate; until then reads
        // return defaults.
        firebaseRemoteConfig.fetch(time).addOnSuccessListener {
            firebaseRemoteConfig.activate()
        }
    }

    fun getParsedPatternConfig() : ParsedPattern {
        val remoteJson = firebaseRemoteConfig.getString(PARSED_PATTERN)
        // Falls back to the bundled asset when the remote value is empty
        val json = remoteJson.ifEmpty { contextRef?.get()?.let { FileUtil.getAssetJsonData(it,  "firebase_parsed_pattern", "{}") } }
        // Gson returns null for null or empty input, so an empty ParsedPattern is returned
        // instead.
        return gson.fromJson(json, ParsedPattern::class.java) ?: ParsedPattern()
    }
}
