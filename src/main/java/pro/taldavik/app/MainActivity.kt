/*
 * Takes pasted text, pulls a tiktok.com link out of it, posts that link as JSON to the backend's
 * /api/fetch endpoint, and shows the returned title, author, stats and download buttons. The input
 * is cleaned twice: while the user types, by a text watcher, and again when a fetch starts. Both
 * paths share the isCleaningInput flag so that rewriting the field does not trigger itself again.
 * While the request is in flight, a timed progress bar runs on the main-thread handler. The OkHttp
 * callback posts back to that handler, which either finishes the bar and renders the result or
 * stops it and shows an error. Each download button passes a media URL through the backend's
 * /api/download proxy to the system DownloadManager, and lifecycle events are forwarded to
 * AdManager.
 */
package pro.taldavik.app

import android.animation.ObjectAnimator
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

import pro.taldavik.app.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or callback can read it, so every other method may
     * use it without a check.
     */
    lateinit var binding: ActivityMainBinding
    private val client   = OkHttpClient()
    /**
     * Every UI update is posted here, including the OkHttp callbacks that arrive on a worker
     * thread. Because progress steps, percent ticks and delayed renders all share this handler,
     * removeCallbacksAndMessages(null) cancels all of them at once.
     */
    val handler      = Handler(Looper.getMainLooper())
    private lateinit var adManager: AdManager

    /**
     * The server root is read from a JVM system property, with the literal as the fallback. Both
     * endpoints, /api/fetch and /api/download, are built from it.
     */
    private val BASE_URL = System.getProperty("taldavik.baseUrl", "https://www.downloader.example")

    /**
     * When this is false, progress steps that are still queued skip their update. finishProgress
     * and stopProgress rely on this.
     */
    private var progressRunning = false
    /**
     * Holds the last bar value sent to the animator, so the next animation starts where the
     * previous one ended.
     */
    private var currentProgress = 0

    /**
     * Pairs of a bar percentage and a label. The bar moves forward on a timer, not by real request
     * progress.
     */
    private val progressSteps = listOf(
        8  to "Analyzing link…",
        28 to "Fetching video info…",
        55 to "Extracting data…",
        78 to "Processing formats…",
        92 to "Almost ready…",
    )
    /**
     * Delays in milliseconds, all measured from startProgress, matched to progressSteps by index.
     * The two lists must stay the same length, or stepDelays[i] throws.
     */
    private val stepDelays = listOf(0L, 1800L, 4000L, 7000L, 10000L)

    // Prevent recursive text-change loops
    private var isCleaningInput = false

    // Matches any http/https URL in the text
    private val urlWithSchemeRegex = Regex(
        """https?://[^\s<>"']+""",
        RegexOption.IGNORE_CASE
    )

    // Matches a URL whose host is tiktok.com or one of its subdomains
    private val tiktokHostRegex = Regex(
        """^https?://([a-z0-9-]+\.)*tiktok\.com(/|\?|$)""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Fallback for links pasted without a scheme. It requires a slash right after tiktok.com, so a
     * bare "tiktok.com" with no path does not match.
     */
    private val urlWithoutSchemeRegex = Regex(
        """\b([a-z0-9-]+\.)*tiktok\.com/[^\s<>"']*""",
        RegexOption.IGNORE_CASE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupListeners()
        // Created after the views are bound, so start can receive the banner container.
        adManager = AdManager(this)
        adManager.start(binding.bannerContainer)
    }

    private fun setupListeners() {
        binding.etUrl.setHintTextColor(getColor(R.color.muted))

        // Fetch button
        binding.btnDownload.setOnClickListener { doFetch() }

        // Keyboard Done action
        binding.etUrl.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { doFetch(); true } else false
        }

        // Auto-clean pasted text
        binding.etUrl.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Set while this code, or doFetch, calls setText. Without the guard, setText would
                // re-enter this watcher.
                if (isCleaningInput) return
                val raw = s?.toString() ?: return
                if (raw.isBlank()) return
                val cleaned = extractTikTokUrl(raw)
                // The cleaned link is compared to the trimmed text, so text that differs only by
                // surrounding whitespace is left as typed.
                if (cleaned != null && cleaned != raw.trim()) {
                    isCleaningInput = true
                    binding.etUrl.setText(cleaned)
                    // After setText the cursor would otherwise jump to the start.
                    binding.etUrl.setSelection(cleaned.length)   // cursor to end
                    isCleaningInput = false
                }
            }
        })

        // Privacy
        binding.tvPrivacy.paintFlags = binding.tvPrivacy.paintFlags or
            android.graphics.Paint.UNDERLINE_TEXT_FLAG
        binding.tvPrivacy.setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }

        // About
        binding.tvAbout.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
    }

    // ── Extract a clean TikTok URL from messy pasted text ───────────────────
    private fun extractTikTokUrl(text: String): String? {

        // Pass 1 — look for a full https?:// URL that contains tiktok.com
        for (m in urlWithSchemeRegex.findAll(text)) {
            val url = cleanTrailing(m.value)
            // The first URL whose host passes is returned. Scheme URLs on other hosts are skipped,
            // not rejected.
            if (tiktokHostRegex.containsMatchIn(url)) return url
        }

        // Pass 2 — prepend https:// to a urlWithoutSchemeRegex match
        val bare = urlWithoutSchemeRegex.find(text)
        if (bare != null) return "https://${cleanTrailing(bare.value)}"

        // Nothing found
        return null
    }

    private fun cleanTrailing(url: String): String {
        return url.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}')
    }

    // ── Fetch & parse via the API ───────────────────────────────────────────
    private fun doFetch() {
        // Whitespace is trimmed before checking, so input made only of spaces counts as empty.
        val raw = binding.etUrl.text.toString().trim()
        if (raw.isEmpty()) {
            showError("Please paste a TikTok URL first."); return
        }
        val cleaned = extractTikTokUrl(raw)
        if (cleaned == null) {
            hideResult(); showError("No valid TikTok link found."); return
        }
        // Update field if it was dirty
        if (cleaned != raw) {
            isCleaningInput = true
            binding.etUrl.setText(cleaned)
            binding.etUrl.setSelection(cleaned.length)
            isCleaningInput = false
        }

        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(binding.etUrl.windowToken, 0)

        // The button is disabled to block a second request. Every callback path below turns it
        // back on.
        binding.btnDownload.isEnabled = false
        // startProgress also clears any delayed render or hide that a previous fetch still has
        // queued.
        hideError(); hideResult(); startProgress()

        val body = JSONObject().put("url", cleaned).toString()
            .toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("$BASE_URL/api/fetch")
            .post(body)
            .addHeader("Content-Type", "application/json")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post {
                    stopProgress()
                    showError("Network error: ${e.message}")
                    binding.btnDownload.isEnabled = true
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp worker thread, before posting, because string()
                // blocks. A missing body becomes "", which makes JSONObject throw and shows the
                // error path.
                val text = response.body?.string() ?: ""
                handler.post {
                    try {
                        val json = JSONObject(text)
                        // A false success flag is turned into an exception carrying the server's
                        // error text, so it takes the same UI path as bad JSON.
                        if (!json.getBoolean("success")) throw Exception(json.optString("error", "Unknown error"))
                        finishProgress()
                        // The 400 ms delay matches the final bar animation, so the card appears
                        // once the bar reaches 100%.
                        handler.postDelayed({ renderResult(json.getJSONObject("data")) }, 400)
                    } catch (e: Exception) {
                        stopProgress()
                        showError(e.message ?: "Something went wrong.")
                    } finally {
                        // Runs whether parsing succeeded or failed, so the button always comes
                        // back.
                        binding.btnDownload.isEnabled = true
                    }
                }
            }
        })
    }

    // ── Progress bar ─────────────────────────────────────────────────────────
    private fun startProgress() {
        // This clears every pending runnable on the shared handler, not only earlier progress
        // steps.
        handler.removeCallbacksAndMessages(null)
        progressRunning = true; currentProgress = 0
        binding.progressBar.progress = 0
        binding.tvProgressPct.text = "0%"
        binding.layoutProgress.visibility = View.VISIBLE
        binding.layoutFeatures.visibility = View.GONE
        // All steps are queued at once. For example, "Fetching video info…" and 28% fire 1.8 s
        // after the start, unless a stop or finish has come first.
        progressSteps.forEachIndexed { i, (pct, label) ->
            handler.postDelayed({
                if (progressRunning) {
                    binding.tvProgressLabel.text = label
                    animateProgress(pct)
                }
            }, stepDelays[i])
        }
    }

    private fun animateProgress(target: Int) {
        // The bar animates smoothly over 400 ms, while the percent text below counts separately.
        ObjectAnimator.ofInt(binding.progressBar, "progress", currentProgress, target)
            .apply { duration = 400; start() }
        currentProgress = target
        // The count starts from the number currently shown, not from currentProgress. For example,
        // going from 28 to 55 makes 28 ticks 10 ms apart and ends on "55%".
        val from  = binding.tvProgressPct.text.toString().replace("%","").toIntOrNull() ?: 0
        val steps = target - from
        var step  = 0
        val tick  = object : Runnable {
            override fun run() {
                if (step <= steps) { binding.tvProgressPct.text = "${from + step}%"; step++; handler.postDelayed(this,10) }
            }
        }
        handler.post(tick)
    }

    private fun finishProgress() {
        // Any step still queued becomes a no-op, so a late 92% step cannot pull the bar back from
        // 100%.
        progressRunning = false
        binding.tvProgressLabel.text = "Done!"
        animateProgress(100)
        // Hides the bar after the 400 ms animation and the 400 ms render delay have both passed.
        handler.postDelayed({ binding.layoutProgress.visibility = View.GONE }, 800)
    }

    private fun stopProgress() {
        // Clearing the handler also stops any percent counting in progress, so the text freezes
        // where it is.
        progressRunning = false; handler.removeCallbacksAndMessages(null)
        binding.layoutProgress.visibility = View.GONE
        binding.layoutFeatures.visibility = View.VISIBLE
    }

    // ── Result ────────────────────────────────────────────────────────────────
    private fun renderResult(data: JSONObject) {
        hideError()
        val title   = data.optString("title", "")
        // The author falls back from authorHandle to author, then to "Unknown".
        val author  = data.optString("authorHandle", data.optString("author","Unknown"))
        val cover   = data.optString("cover", "")
        val views   = data.optLong("views", 0)
        val likes   = data.optLong("likes", 0)
        val dur     = data.optInt("duration", 0)
        val dl      = data.optJSONObject("downloads")

        if (cover.isNotEmpty()) {
            Glide.with(this).load(cover)
                .apply(RequestOptions().transform(RoundedCorners(24)))
                .placeholder(R.drawable.bg_cover_placeholder)
                .into(binding.ivCover)
        }

        binding.tvTitle.text  = title
        binding.tvAuthor.text = "@$author"

        // Stats
        binding.layoutStats.removeAllViews()
        // A stat is only shown when its value is positive, so missing fields add no empty labels.
        if (views > 0) addStat(formatNum(views))
        if (likes > 0) addStat(formatNum(likes))
        if (dur   > 0) addStat(formatDuration(dur))

        // Download buttons — dynamically inflated layout
        binding.layoutButtons.removeAllViews()
        val videoHD = dl?.optString("videoHD","")
        val videoSD = dl?.optString("videoSD","")
        val audio   = dl?.optString("audio","")
        // If audioInfo or its fields are absent, these use "Original Audio" and the video's
        // author.
        val audioTitle  = dl?.optJSONObject("audioInfo")?.optString("title","Original Audio") ?: "Original Audio"
        val audioAuthor = dl?.optJSONObject("audioInfo")?.optString("author", author) ?: author

        // The literal "null" is rejected along with empty text, because optString can return it
        // when the JSON value is null.
        if (!videoHD.isNullOrEmpty() && videoHD != "null")
            addDownloadButton("", "HD Video", "1080p · No watermark", videoHD, title, "video", false)
        // The SD button is left out when it points to the same URL as HD.
        if (!videoSD.isNullOrEmpty() && videoSD != "null" && videoSD != videoHD)
            addDownloadButton("", "SD Video", "480p · Standard", videoSD, title, "video", false)
        if (!audio.isNullOrEmpty() && audio != "null")
            addDownloadButton("", audioTitle.take(26), audioAuthor.take(20), audio, title, "audio", true)

        // Animate in
        binding.cardResult.visibility = View.VISIBLE
        // The card is made visible at alpha 0 first, then faded in over 300 ms.
        binding.cardResult.alpha = 0f
        binding.cardResult.animate().alpha(1f).setDuration(300).start()
    }

    private fun addStat(text: String) {
        val tv = TextView(this).apply {
            this.text = text; textSize = 11f
            setTextColor(getColor(R.color.muted))
            setPadding(0,0,24,0)
        }
        binding.layoutStats.addView(tv)
    }

    /**
     * The title is used as the file name, and type picks both the file extension and the proxy's
     * type parameter.
     */
    private fun addDownloadButton(icon: String, name: String, desc: String, url: String, filename: String, type: String, isAudio: Boolean) {
        val v = layoutInflater.inflate(R.layout.item_download_button, binding.layoutButtons, false)
        v.findViewById<TextView>(R.id.tvIcon).text = icon
        v.findViewById<TextView>(R.id.tvName).text = name
        v.findViewById<TextView>(R.id.tvDesc).text = desc

        // Icon background depends on the media type
        val iconBg = v.findViewById<View>(R.id.iconBg)
        iconBg.setBackgroundResource(if (isAudio) R.drawable.bg_dl_icon_audio else R.drawable.bg_dl_icon_video)
        v.setBackgroundResource(R.drawable.bg_download_btn)

        v.setOnClickListener { startDownload(url, filename, type) }

        v.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = 10 }
        binding.layoutButtons.addView(v)
    }

    private fun startDownload(downloadUrl: String, filename: String, type: String) {
        val ext  = if (type == "audio") "mp3" else "mp4"
        val safe = buildSafeFileName(filename)
        // The media URL and the file name are percent-encoded. type is added as is, because
        // callers only pass "video" or "audio".
        val proxy = "$BASE_URL/api/download?" +
            "url="      + Uri.encode(downloadUrl) +
            "&filename=" + Uri.encode(safe) +
            "&type="    + type

        // The file is saved to the public Downloads folder under the cleaned title, and the system
        // notification stays after the download completes.
        val req = DownloadManager.Request(Uri.parse(proxy))
            .setTitle("$safe.$ext")
            .setDescription("Downloading via TaldaVik…")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$safe.$ext")
            .addRequestHeader("User-Agent", "TaldaVik Android")

        (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
        Toast.makeText(this, "Download started — check notifications", Toast.LENGTH_SHORT).show()
        adManager.onDownloadStarted()
    }

    private fun buildSafeFileName(title: String): String {
        // Characters not allowed in file names and control characters become spaces. For example,
        // "My video: part 1/2" becomes "My video  part 1 2".
        val cleaned = Regex("""[\\/:*?"<>|]""").replace(title, " ")
            .replace(Regex("""\p{Cntrl}"""), " ")
            .trim()
        // Runs of whitespace and underscores collapse into one underscore, so the example becomes
        // "My_video_part_1_2".
        val underscored = cleaned.replace(Regex("""\s+"""), "_")
            .replace(Regex("_+"), "_")
            .trim('_')
        // The name is cut to 60 characters and trimmed again in case the cut ends on an
        // underscore. If nothing is left, the current time in milliseconds is used as the name.
        return underscored.take(60).trim('_').ifEmpty { System.currentTimeMillis().toString() }
    }

    private fun showError(msg: String) {
        binding.tvError.text = msg
        binding.tvError.visibility = View.VISIBLE
        // The features panel is shown again, because startProgress hid it.
        binding.layoutFeatures.visibility = View.VISIBLE
    }
    private fun hideError()  { binding.tvError.visibility  = View.GONE }
    private fun hideResult() { binding.cardResult.visibility = View.GONE }

    private fun formatNum(n: Long) = when {
        // One decimal place is shown. For example, 1_234_567 gives "1.2M" and 4_560 gives "4.6K".
        n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0)
        n >= 1_000     -> "%.1fK".format(n / 1_000.0)
        else           -> n.toString()
    }
    /**
     * Seconds become minutes and zero-padded seconds, so 75 gives "1:15".
     */
    private fun formatDuration(s: Int) = "%d:%02d".format(s / 60, s % 60)

    // ── Ad lifecycle ──────────────────────────────────────────────────────────
    override fun onResume()  { super.onResume();  adManager.resume()  }
    /**
     * Ads are paused before the activity's own pause runs.
     */
    override fun onPause()   { adManager.pause();   super.onPause()   }
    /**
     * The handler is cleared last, so no delayed render or progress tick touches the views after
     * destruction.
     */
    override fun onDestroy() { adManager.destroy(); super.onDestroy(); handler.removeCallbacksAndMessages(null) }
}
