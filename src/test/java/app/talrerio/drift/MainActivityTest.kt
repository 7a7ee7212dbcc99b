/*
 * Robolectric tests start MainActivity with chosen extras, find its island and advance the paused
 * main looper to drive the island's timed changes. They check the spoken line's description and
 * size, the two-line cap, the back-then-finish order and a leave dropped on destroy. They also
 * check each kind's head, found in a drawn bitmap by its saturated pixels.
 */
package app.talrerio.drift

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Extras left null are not put at all, so the activity's own fallbacks apply.
     */
    private fun launch(kind: String? = null, name: String? = null, line: String? = null): ActivityController<MainActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        kind?.let { intent.putExtra("kind", it) }
        name?.let { intent.putExtra("name", it) }
        line?.let { intent.putExtra("line", it) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * This depends on onCreate's layout: the content root's first child is the FrameLayout, and
     * its first child is the island.
     */
    private fun island(controller: ActivityController<MainActivity>) =
        (controller.get().requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
            .getChildAt(0) as IslandView

    /**
     * Moves the main looper's clock forward, running every posted callback that falls due within
     * `ms`.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The island's height once a tap has opened it to speak [line]. */
    private fun openHeight(line: String): Int {
        // A fresh activity for each call keeps heights from one open island apart from another's.
        val island = island(launch(line = line))
        island.performClick()
        pass(600)
        return island.height
    }

    @Test
    fun startShowsTheIslandAppearedUnderItsName() {
        val island = island(launch(name = "Kade"))
        assertTrue(island.isShown && island.appeared)
        assertEquals("Kade", island.contentDescription)
    }

    @Test
    fun tapSpeaksTheLineThenFoldsBack() {
        val island = island(launch(name = "Kade", line = "Hello there"))
        val rest = island.width
        island.performClick()
        pass(600)
        assertEquals("Kade. Hello there", island.contentDescription)
        // While speaking, the island widens past its resting width.
        assertTrue(island.width > rest)
        // After the speaking and folding spans, the width returns exactly to rest.
        pass(4_200 + 460)
        assertEquals(rest, island.width)
    }

    @Test
    fun lineTooLongForTwoLinesIsCutToTwo() {
        val rest = island(launch()).height
        val two = openHeight("one two three four five six seven eight nine ten")
        assertTrue(two > rest)
        // Six repeats of the line open to the same height as the ten-word line, so wrapping stops
        // at two lines. This assumes the ten-word line already fills two.
        assertEquals(two, openHeight("one two three four five six seven eight nine ten ".repeat(6)))
    }

    @Test
    fun backLeavesThenFinishes() {
        // Both a line and no line must go through the leave before finishing.
        for (line in listOf("Bye", null)) {
            val activity = launch(line = line).get()
            pass(600)
            @Suppress("DEPRECATION") activity.onBackPressed()
            // Back alone does not finish; only the leave's callback does.
            assertFalse(activity.isFinishing)
            pass(4_200 + 460 + 420 + 200)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun destroyDropsAPendingLeave() {
        val controller = launch(line = "Bye")
        var gone = false
        // `leaveWith` is called directly so the callback is this test's flag. Destroying mid-leave
        // must keep the flag false even after six seconds.
        island(controller).leaveWith("Bye") { gone = true }
        // Destroyed while the island lifts off, after the line and the fold.
        Handler(Looper.getMainLooper()).postDelayed({ controller.pause().stop().destroy() }, 4_200 + 460 + 100)
        pass(6_000)
        assertFalse(gone)
    }

    /** The bounds of the head: the only saturated pixels on the island, the rest being ink and light grey. */
    private fun head(bitmap: Bitmap): Rect {
        // The bounds start inverted, so accent pixels pull the edges in. A bitmap with none
        // returns an inverted rect.
        val r = Rect(bitmap.width, bitmap.height, 0, 0)
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
            if (accent(bitmap, x, y)) r.union(x, y)
        }
        return r
    }

    private fun accent(bitmap: Bitmap, x: Int, y: Int): Boolean {
        val c = bitmap.getPixel(x, y)
        val rgb = listOf(Color.red(c), Color.green(c), Color.blue(c))
        // Ink and grey have near-equal channels. For example, (200,200,200) has a spread of 0 and
        // fails, while an accent colour's channels differ by more than 60.
        return Color.alpha(c) > 200 && rgb.max() - rgb.min() > 60
    }

    /** Draws the island of [kind] as MainActivity shows it; returns it with its head's bounds and which of their corners are filled. */
    private fun draw(kind: String): Triple<Bitmap, Rect, List<Boolean>> {
        val island = island(launch(kind = kind))
        pass(600)
        val bitmap = Bitmap.createBitmap(island.width, island.height, Bitmap.Config.ARGB_8888)
        island.draw(Canvas(bitmap))
        val h = head(bitmap)
        // Samples sit a tenth of the way in from each corner. For a round head 100 px wide, the
        // sample at (10,10) lies about 57 px from the centre, outside its 50 px radius, so it
        // stays empty.
        val dx = h.width() / 10; val dy = h.height() / 10
        val corners = listOf(
            accent(bitmap, h.left + dx, h.top + dy), accent(bitmap, h.right - dx, h.top + dy),
            accent(bitmap, h.left + dx, h.bottom - dy), accent(bitmap, h.right - dx, h.bottom - dy),
        )
        return Triple(bitmap, h, corners)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun eachKindDrawsItsOwnRig() {
        // The round fallback leaves every corner of its bounds empty; each rig fills at least one.
        for (kind in listOf("kade", "juno", "orin", "nori")) {
            assertTrue(kind, draw(kind).third.any { it })
        }
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun unknownKindDrawsTheRoundHeadInKadesAccent() {
        val (bitmap, h, corners) = draw("zed")
        assertTrue(corners.none { it })
        // Width and height within one pixel of each other mark the head as round.
        assertTrue(Math.abs(h.width() - h.height()) <= 1)
        // A pixel a tenth in from the left on the centre row must be exactly this accent colour.
        assertEquals(0xFFE8542F.toInt(), bitmap.getPixel(h.left + h.width() / 10, h.centerY()))
    }
}
