/*
 * Tests the rating dialog. It must not appear on the first HomeActivity launch, must appear on the
 * second, and must stay away once declined. Its positive button opens the store listing and leaves
 * launch_count at zero. Its message comes from the config's translations, with {{APP_NAME}} filled
 * in.
 */
import android.app.Activity
import android.content.DialogInterface
import com.qualaro.robin.activity.HomeActivity
import data.PageRepository
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import preferences.PreferenceStore
import rating.RatingPrompt

@RunWith(RobolectricTestRunner::class)
class RatingTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun setUp() {
        PreferenceStore.init(activity)
        // An empty config is saved first, so the prompt uses its default texts until a test saves
        // translations.
        PageRepository.saveConfig(JSONObject(), null)
    }

    /**
     * Returns null when no alert dialog has been shown yet.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun promptShowsFromTheSecondLaunchUntilDeclined() {
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertNull(dialog())
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // With a zero wait, this runs exactly one looper pass, which is enough to run the work the
        // click posted.
        idleUntil(0) { true }
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Across the three launches only one dialog was shown, the one from the second launch, so
        // after declining the third launch shows none.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun promptAtOnceTakesItsTextsAndRateOpensTheStoreListing() {
        RatingPrompt().onAppLaunch(false, activity)
        assertTrue(shadowOf(dialog()).message.startsWith("If you enjoy using Sth Sweet please"))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(0) { true }
        assertEquals("market://details?id=com.sthsweet", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(0, PreferenceStore.get("launch_count", 0))
        // The template "Love {{APP_NAME}}?" must come out as "Love Sth Sweet?".
        PageRepository.saveConfig(JSONObject("""{"translations": {"app_rating_msg": "Love {{APP_NAME}}?"}}"""), null)
        PreferenceStore.put("APP VERSION", "21")
        RatingPrompt().onAppLaunch(false, activity)
        assertEquals("Love Sth Sweet?", shadowOf(dialog()).message)
    }
}
