/*
 * Reads the launch extras once in onCreate, puts a single IslandView in a FrameLayout pinned
 * top-centre, and leaves the rest to the island. The activity finishes only when the island
 * reports that its leave has completed.
 */
package app.talrerio.drift

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout

/**
 * The app's start: one island, set going by the launch intent's extras `kind`, `name`, `stage`
 * and `line`. A tap says the line; back leaves with it.
 */
class MainActivity : Activity() {
    private lateinit var island: IslandView
    private var line: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val kind = intent.getStringExtra("kind") ?: "kade"
        val stage = intent.getIntExtra("stage", 0)
        line = intent.getStringExtra("line")
        // The click lambda reads `line` and `island` only when a tap happens, so `island` is
        // already assigned by then. With no `line` extra a tap does nothing. The name falls back
        // to the kind, which itself falls back to "kade".
        island = IslandView(this, kind, intent.getStringExtra("name") ?: kind) {
            line?.let { island.say(it, stage) }
        }
        val root = FrameLayout(this)
        root.addView(island, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        setContentView(root)
        island.appear(stage)
    }

    @Deprecated("Back leaves through the island before the activity finishes.")
    override fun onBackPressed() {
        // `finish` runs only from the island's completion callback, so the activity stays open
        // while the island leaves. `line` may be null here.
        island.leaveWith(line) { finish() }
    }
}
