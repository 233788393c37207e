/*
 * Runs the main screen under Robolectric against a local MockWebServer that plays the backend. Its
 * base URL goes out through a system property set before any activity is built. /api/fetch returns
 * whatever JSON fetchAnswer holds, and /cover.png serves a drawable's bytes. Each test types a
 * link, clicks the download button and pumps the main looper with idleUntil while network and
 * image threads finish, then reads the result through the activity's binding. Together the tests
 * cover input validation, result rendering, proxied DownloadManager requests, the interstitial
 * cadence and cap, the consent-gated banner and the two screen links.
 */
package pro.taldavik.app

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.AdView
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val server = MockWebServer()
    private lateinit var base: String
    /**
     * Body served for /api/fetch. It is read at request time, so a test can swap it between two
     * fetches.
     */
    private var fetchAnswer = ""

    @Before
    fun startBackend() {
        // Answers by path alone; any other path gets a 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/api/fetch" -> MockResponse().setBody(fetchAnswer)
                "/cover.png" -> MockResponse().setBody(Buffer().write(File("src/main/res/drawable/bg_input.png").readBytes()))
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // Dropping the trailing slash lets paths such as /api/download append cleanly, as the
        // expected download URI shows.
        base = server.url("").toString().trimEnd('/')
        System.setProperty("taldavik.baseUrl", base)
        // The title holds a colon and a slash, which the download test expects cleaned to
        // My_trip_Paris_Rome. The numbers feed the stat formatting. The cover points back at this
        // server, so loading it is the second recorded request.
        fetchAnswer = """{"success":true,"data":{"title":"My trip: Paris/Rome","authorHandle":"ana",
            "cover":"$base/cover.png","views":1234567,"likes":45600,"duration":65,"downloads":{
            "videoHD":"https://cdn.example/hd.mp4?a=1","videoSD":"https://cdn.example/sd.mp4","audio":"https://cdn.example/a.mp3",
            "audioInfo":{"title":"Original sound","author":"ana"}}}}"""
    }

    @After
    fun stopBackend() {
        server.shutdown()
        // Clearing the property keeps later tests from inheriting the address of a server that is
        // already shut down.
        System.clearProperty("taldavik.baseUrl")
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper until [done] holds, while OkHttp's and Glide's threads answer. */
    private fun idleUntil(done: () -> Boolean) {
        // Up to 300 rounds, each a 10 ms real sleep plus 100 ms of virtual looper time, give
        // background threads about 3 s of wall time before the test fails.
        repeat(300) {
            if (done()) return
            // The real sleep lets other threads post their results, and idling the looper then
            // runs them.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        fail("timed out")
    }

    private fun fetch(main: MainActivity, text: String) {
        main.binding.etUrl.setText(text)
        main.binding.btnDownload.performClick()
    }

    private fun fetched(): MainActivity {
        val main = main()
        fetch(main, "https://www.tiktok.com/@ana/video/123")
        idleUntil { main.binding.cardResult.visibility == View.VISIBLE }
        return main
    }

    @Test
    fun fetchShowsProgressThenTheResultCard() {
        val main = main()
        fetch(main, "https://www.tiktok.com/@ana/video/123")
        // These are checked right after the click, before any idling, so the progress state must
        // be set synchronously by the click itself.
        assertEquals(View.VISIBLE, main.binding.layoutProgress.visibility)
        assertEquals(false, main.binding.btnDownload.isEnabled)

        idleUntil { main.binding.cardResult.visibility == View.VISIBLE }
        // The first recorded request is the fetch; the cover load comes after it.
        val request = server.takeRequest()
        assertEquals("POST /api/fetch HTTP/1.1", request.requestLine)
        assertEquals("https://www.tiktok.com/@ana/video/123", JSONObject(request.body.readUtf8()).getString("url"))
        assertEquals("My trip: Paris/Rome", main.binding.tvTitle.text.toString())
        assertEquals("@ana", main.binding.tvAuthor.text.toString())
        val stats = main.binding.layoutStats
        // 1234567 views shows as 1.2M, 45600 likes as 45.6K, and a duration of 65 seconds as 1:05.
        assertEquals(listOf("1.2M", "45.6K", "1:05"), (0 until stats.childCount).map { (stats.getChildAt(it) as TextView).text.toString() })
        val buttons = main.binding.layoutButtons
        // There is one button per download link. The audio button takes its label from the
        // audioInfo title, not a fixed word.
        assertEquals(listOf("HD Video", "SD Video", "Original sound"),
            (0 until buttons.childCount).map { buttons.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() })
        // This waits for the cover request and for the placeholder drawable to be replaced by the
        // loaded image.
        idleUntil { server.requestCount == 2 && shadowOf(main.binding.ivCover.drawable).createdFromResId != R.drawable.bg_cover_placeholder }
    }

    @Test
    fun fetchErrorsShowTheirMessage() {
        val main = main()
        // Empty input is rejected on the spot, with no request and no idling needed.
        fetch(main, "")
        assertEquals("Please paste a TikTok URL first.", main.binding.tvError.text.toString())

        fetchAnswer = """{"success":false,"error":"This video is private"}"""
        fetch(main, "https://www.tiktok.com/@ana/video/9")
        idleUntil { main.binding.tvError.visibility == View.VISIBLE }
        assertEquals("This video is private", main.binding.tvError.text.toString())
        assertEquals(View.GONE, main.binding.layoutProgress.visibility)

        // With the server down, the next fetch fails at connect time. The test expects a network
        // error message and the button enabled again.
        server.shutdown()
        fetch(main, "https://www.tiktok.com/@ana/video/9")
        idleUntil { main.binding.tvError.visibility == View.VISIBLE }
        assertTrue(main.binding.tvError.text.startsWith("Network error: "))
        assertTrue(main.binding.btnDownload.isEnabled)
    }

    @Test
    fun pastedTextBecomesTheBareLink() {
        val main = main()
        val field = main.binding.etUrl
        // The field keeps only the link: surrounding words and the trailing "!!" go, while the
        // query string stays.
        field.setText("Look at this https://www.tiktok.com/@ana/video/123?lang=en!! so good")
        assertEquals("https://www.tiktok.com/@ana/video/123?lang=en", field.text.toString())
        field.setText("see vm.tiktok.com/ZMabc12/.")
        assertEquals("https://vm.tiktok.com/ZMabc12/", field.text.toString())
        // A host that merely ends in the same name is left exactly as typed.
        field.setText("https://notiktok.com/v/1")
        assertEquals("https://notiktok.com/v/1", field.text.toString())

        // Plain words stay as typed and fail validation, so the server records no request at all.
        fetch(main, "hello there")
        assertEquals("hello there", main.binding.etUrl.text.toString())
        assertEquals("No valid TikTok link found.", main.binding.tvError.text.toString())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun downloadButtonsEnqueueProxiedDownloads() {
        val main = fetched()
        val downloads = shadowOf(main.getSystemService(DownloadManager::class.java))
        // The first child is HD and the third is audio, so the last two enqueued requests belong
        // to these clicks in that order.
        main.binding.layoutButtons.getChildAt(0).performClick()
        main.binding.layoutButtons.getChildAt(2).performClick()

        val video = shadowOf(downloads.getRequest(downloads.getRequestCount() - 2L))
        // The file link is URL-encoded into the proxy's url parameter, followed by the cleaned
        // filename and the media type.
        assertEquals("$base/api/download?url=${Uri.encode("https://cdn.example/hd.mp4?a=1")}&filename=My_trip_Paris_Rome&type=video",
            video.uri.toString())
        assertEquals("My_trip_Paris_Rome.mp4", video.title)
        assertTrue(video.destination.toString().endsWith("/Download/My_trip_Paris_Rome.mp4"))
        val audio = shadowOf(downloads.getRequest(downloads.getRequestCount() - 1L))
        assertTrue(audio.uri.toString().endsWith("&type=audio"))
        assertEquals("My_trip_Paris_Rome.mp3", audio.title)
        assertEquals("Download started — check notifications", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun everyThirdDownloadShowsTheInterstitialAtMostOncePerMinute() {
        val main = fetched()
        idleUntil { main.binding.bannerContainer.childCount == 1 }
        val prefs = main.getSharedPreferences("taldavik_ads", Context.MODE_PRIVATE)
        val hd = main.binding.layoutButtons.getChildAt(0)
        // Each of the six HD clicks records the stored interstitial timestamp right after it.
        val shown = (1..6).map {
            Thread.sleep(5)   // the cap reads the wall clock
            hd.performClick()
            prefs.getLong("last_interstitial", 0L)
        }
        // Clicks one and two show nothing. Click three shows the ad and stamps the time. Click six
        // is the next third click, but it falls inside the one-minute cap, so the stamp stays the
        // same through click six.
        assertEquals(listOf(0L, 0L), shown.take(2))
        assertNotEquals(0L, shown[2])
        assertEquals(List(4) { shown[2] }, shown.drop(2))
    }

    @Test
    fun adsStartAfterConsentWithABanner() {
        val main = main()
        // The banner is added only after the consent step completes, so the test waits for it.
        idleUntil { main.binding.bannerContainer.childCount == 1 }
        assertTrue(main.binding.bannerContainer.getChildAt(0) is AdView)
        assertEquals(View.VISIBLE, main.binding.bannerContainer.visibility)
    }

    @Test
    fun linksOpenPrivacyAndAbout() {
        val main = main()
        main.binding.tvPrivacy.performClick()
        assertEquals(PrivacyPolicyActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        main.binding.tvAbout.performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
