package app.talrerio.drift

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import androidx.core.graphics.PathParser
import kotlin.math.sin
import kotlin.random.Random
import org.json.JSONObject

/**
 * One island character: a pill with a rig-drawn head that looks around,
 * blinks, and folds open to speak a line. The head geometry comes from
 * `rigs.json`, with a plain round head when that can't be read.
 */
internal class IslandView(
    context: Context,
    /** Character kind; picks the rig and its accent. */
    private val kind: String,
    private val name: String,
    private val onTap: () -> Unit,
) : View(context) {

    private val density = resources.displayMetrics.density
    private fun dp(v: Float) = v * density
    private fun sp(v: Float) = TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)

    private val rig = Rig.load(context, kind)

    // Sizes in pixels; the open pill is capped by the screen width.
    private val pillH = dp(36f)
    private val headBox = dp(30f)
    private val peek = dp(6f)        // how far the head pokes out below the pill
    private val sinkRoom = dp(4f)    // extra room below for [sink]
    private val pad = dp(8f)         // face inset when the pill is open
    private val compactW = dp(96f)
    private val wideW = minOf(resources.displayMetrics.widthPixels - dp(24f), dp(340f))
    private val textX = pad + headBox + dp(10f)
    /**
     * Text starts right of the head and keeps 14 dp on the right: at 340 dp wide that is 340 − 48
     * − 14 = 278 dp.
     */
    private val textW = (wideW - textX - dp(14f)).toInt()
    // Vertical padding around the text when it sets the pill height.
    private val textPadY = dp(9f)

    /** A character's head: filled shapes, two eyes and optional brows. */
    private class Rig(
        val shapes: List<Pair<Path, Int>>,
        val eyes: List<FloatArray>,      // cx, cy, rx, ry
        val brows: List<FloatArray>,     // x1, y1, x2, y2
        val accent: Int,
        val bounds: RectF,
    ) {
        companion object {
            fun load(ctx: Context, kind: String): Rig {
                // Unknown kinds take kade's accent.
                val accent = ACCENTS[kind] ?: ACCENTS.getValue("kade")
                // A rig file the shipped code can't read must not take the
                // island down with it: fall back to a plain round head.
                val rig = try {
                    parse(ctx, kind, accent)
                } catch (e: Exception) {
                    null
                }
                // Both a throwing parse and a rejected rig end here.
                return rig ?: fallback(accent)
            }

            private fun parse(ctx: Context, kind: String, fallbackAccent: Int): Rig? {
                val rigs = ctx.assets.open("public/rigs.json").bufferedReader()
                    .use { it.readText() }
                // A kind absent from the file yields null and the fallback head.
                val rig = JSONObject(rigs).optJSONObject(kind)
                    ?: return null
                val accent = color(rig.optString("accent"), fallbackAccent)
                val head = rig.getJSONObject("head")

                val shapes = head.getJSONArray("paths").let { arr ->
                    (0 until arr.length()).map {
                        val o = arr.getJSONObject(it)
                        // A shape without its own fill takes the rig's accent.
                        PathParser.createPathFromPathData(o.getString("d")) to color(o.optString("fill"), accent)
                    }
                }
                val eyes = head.getJSONArray("eyes").let { arr ->
                    (0 until arr.length()).map {
                        val o = arr.getJSONObject(it)
                        floatArrayOf(
                            o.getDouble("cx").toFloat(), o.getDouble("cy").toFloat(),
                            o.getDouble("rx").toFloat(), o.getDouble("ry").toFloat(),
                        )
                    }
                }
                val brows = head.optJSONArray("brows")?.let { arr ->
                    (0 until arr.length()).map {
                        val o = arr.getJSONObject(it)
                        floatArrayOf(
                            o.getDouble("x1").toFloat(), o.getDouble("y1").toFloat(),
                            o.getDouble("x2").toFloat(), o.getDouble("y2").toFloat(),
                        )
                    }
                } ?: emptyList()

                // A usable rig has at least one shape and exactly two eyes.
                if (shapes.isEmpty() || eyes.size != 2) return null

                // Frame the whole face: shapes, eyes and brows.
                val bounds = RectF()
                val tmp = RectF()
                shapes.forEachIndexed { i, (p, _) ->
                    p.computeBounds(tmp, true)
                    // The first shape seeds the bounds; later parts only widen them.
                    if (i == 0) bounds.set(tmp) else bounds.union(tmp)
                }
                for (e in eyes) {
                    bounds.union(e[0] - e[2], e[1] - e[3], e[0] + e[2], e[1] + e[3])
                }
                for (b in brows) {
                    bounds.union(
                        minOf(b[0], b[2]), minOf(b[1], b[3]),
                        maxOf(b[0], b[2]), maxOf(b[1], b[3]),
                    )
                }
                // A zero-width or zero-height face would make the scale in [drawHead] divide by
                // zero, so such a rig falls back.
                if (bounds.width() > 0 && bounds.height() > 0) {
                    return Rig(shapes, eyes, brows, accent, bounds)
                }
                return null
            }

            /**
             * Drawn in a 0–100 unit box; the bounds match the circle, 50 ± 45.
             */
            private fun fallback(accent: Int) = Rig(
                shapes = listOf(Path().apply { addCircle(50f, 50f, 45f, Path.Direction.CW) } to accent),
                eyes = listOf(
                    floatArrayOf(35f, 48f, 8f, 12f),
                    floatArrayOf(65f, 48f, 8f, 12f),
                ),
                brows = listOf(
                    floatArrayOf(26f, 29f, 43f, 29f),
                    floatArrayOf(57f, 29f, 74f, 29f),
                ),
                accent = accent,
                bounds = RectF(5f, 5f, 95f, 95f),
            )

            /** A palette key or any colour string Color.parseColor reads. */
            private fun color(value: String?, fallback: Int): Int {
                if (value.isNullOrBlank()) return fallback
                // Palette names match case-insensitively and win over colour strings.
                PALETTE[value.trim().lowercase()]?.let { return it }
                return try {
                    Color.parseColor(value.trim())
                } catch (e: IllegalArgumentException) {
                    // Unreadable colour strings keep the fallback instead of throwing.
                    fallback
                }
            }
        }
    }

    private companion object {
        const val HOLD_MS = 4_200L       // read time before the pill folds
        /**
         * Used as the wait before [then] and, less 20 ms, before the height resets.
         */
        const val FOLD_MS = 460L         // matches the fold transition
        const val LEAVE_HOLD_MS = 4_200L

        // Pill fill, and the light pupils and text set on it.
        val INK = 0xFF0A0A0A.toInt()
        val RAISED = 0xFFFBFAF6.toInt()

        /** Named colours a rig may use instead of a colour string. */
        val PALETTE = mapOf(
            "ink" to INK, "paper" to 0xFFF2F1EC.toInt(),
            "paper-raised" to RAISED, "night" to 0xFF1B1B18.toInt(),
            "cobalt" to 0xFF2038E8.toInt(), "cobalt-deep" to 0xFF1B30C9.toInt(),
            "cobalt-tint" to 0xFFDEE3FC.toInt(), "vermilion" to 0xFFE8542F.toInt(),
            "mint" to 0xFF35E39B.toInt(), "sun" to 0xFFF2B418.toInt(),
            "orchid" to 0xFF8C63E8.toInt(),
        )

        /** Default accent per character kind; a rig's own accent overrides it. */
        val ACCENTS = mapOf(
            "kade" to PALETTE.getValue("vermilion"),
            "juno" to PALETTE.getValue("sun"),
            "orin" to PALETTE.getValue("mint"),
            "nori" to PALETTE.getValue("orchid"),
        )

        // Faces picked by [poseFor].
        val WATCH = Pose(gx = 0f, gy = 0.15f, lid = 0.15f, brow = 0f, sink = 0f)
        val SIDEEYE = Pose(gx = 0.95f, gy = 0.1f, lid = 0.5f, brow = 6f, sink = 0f)
        val ANGRY = Pose(gx = 0f, gy = 0f, lid = 0.30f, brow = 18f, sink = 0f)
        val DISAPPOINTED = Pose(gx = 0f, gy = 0.60f, lid = 0.60f, brow = -14f, sink = 4f)

        fun font(context: Context): Typeface {
            val fallback = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            return try {
                Typeface.createFromAsset(context.assets, "public/fonts/space-grotesk.woff2")
                    .takeIf { it != Typeface.DEFAULT && it != Typeface.SANS_SERIF } ?: fallback
            } catch (e: Exception) {
                fallback
            }
        }
    }

    // Current pill height; grows to fit the spoken line.
    private var pillNow = pillH

    // Per-view state — everything a running motion has to be able to stop.
    private var released = false
    var appeared = false
        private set
    private val animators = mutableListOf<ValueAnimator>()
    private var poseAnimator: ValueAnimator? = null
    private val timers = mutableListOf<Runnable>()
    private var blink = 0f

    // Motion the draw reads every frame.
    private var gx = WATCH.gx; private var gy = WATCH.gy
    private var lid = WATCH.lid; private var brow = WATCH.brow
    /** How far the head sinks into the pill, in dp. */
    private var sink = WATCH.sink
    private var expand = 0f          // 0 folded … 1 speaking
    private var textAlpha = 0f
    /** 1 lifted out of view above the top edge, 0 fully shown. */
    private var leave = 1f

    private var shake = 0f

    /** The pose right now, so a new one can ease out of it. */
    private var pose: Pose = WATCH

    /**
     * A face and where the eyes look. Lids and brows ease toward the pose's
     * values rather than jumping, so a turn reads as attention arriving
     * instead of a mask changing.
     */
    private class Pose(
        val gx: Float, val gy: Float,
        val lid: Float,            // 0 open … 1 shut
        val brow: Float,           // degrees toward the middle
        val sink: Float,           // dp, downward
    )

    private var words: StaticLayout? = null
    private val inkFill = paint(INK)
    private val pupilFill = paint(RAISED)
    private val shapeFill = paint(rig.accent)
    private val lidFill = paint(rig.accent)
    private val browLine = paint(INK, Paint.Style.STROKE).apply {
        strokeCap = Paint.Cap.ROUND
    }
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = RAISED
        textSize = sp(14f)
        typeface = font(context)
    }

    init {
        isClickable = true
        setOnClickListener { onTap() }
        contentDescription = name
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /** Slides the pill in, then starts the gaze and blink loops. */
    fun appear(stage: Int) {
        if (appeared) return
        appeared = true
        express(poseFor(stage), 0)
        tween(1f, 0f, 420, OvershootInterpolator(1.2f)) { leave = it }
        later(1_200) { wander() }
        later(3_000 + Random.nextLong(3_000)) { blinkLoop() }
    }

    /** Speak: fold open and hold the line, then fold away, then [then]. */
    fun say(line: String, stage: Int, hold: Long = HOLD_MS, then: (() -> Unit)? = null) {
        words = StaticLayout.Builder.obtain(line, 0, line.length, textPaint, textW)
            .setMaxLines(2)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
        // Up to two lines plus padding, never below the resting height.
        words?.let { pillNow = maxOf(pillH, it.height + 2 * textPadY) }
        requestLayout()
        // Keeps the spoken line available to accessibility after the announcement.
        contentDescription = "$name. $line"

        // Take the stage's pose before opening.
        express(poseFor(stage), 260)
        // Relayout every frame so the measured width follows the opening pill.
        tween(expand, 1f, 340, OvershootInterpolator(1.1f), relayout = true) { expand = it }
        tween(0f, 1f, 220, delay = 200) { textAlpha = it }
        // Identity check against the pose [express] just set: only stage 3 for kinds other than
        // "nori".
        if (pose === ANGRY) shake()

        announceForAccessibility("$name. $line")
        later(hold) {
            fold()
            // [then] runs FOLD_MS after the fold starts; the fold itself takes 120 ms delay plus
            // 300 ms, so the pill is narrow by then.
            then?.let { later(FOLD_MS, it) }
        }
    }

    /**
     * Leaves the screen and calls [gone] once out of view. With a [line] it
     * is spoken first; without one the face turns disappointed and holds
     * before going.
     */
    fun leaveWith(line: String?, gone: () -> Unit) {
        val off = {
            tween(leave, 1f, 420, AccelerateInterpolator()) {
                leave = it
                // Fires once the lift completes, or at once when [tween] applies the end value
                // directly.
                if (leave >= 1f) gone()
            }
        }
        if (line == null) {
            express(DISAPPOINTED, 260)
            later(LEAVE_HOLD_MS) { off() }
        } else {
            // Stage 4 falls through to DISAPPOINTED in [poseFor].
            say(line, 4, hold = LEAVE_HOLD_MS) { off() }
        }
    }

    /** Stops all motion and pending timers; also called on detach. */
    fun release() {
        released = true
        poseAnimator?.cancel()
        // Iterates a copy because cancelling fires onAnimationEnd, which removes the animator from
        // [animators] mid-loop.
        animators.toList().forEach { it.cancel() }
        timers.forEach { removeCallbacks(it) }
        timers.clear()
    }

    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }

    // One face per stage; at stage 3 Nori side-eyes where the others get angry.
    private fun poseFor(stage: Int) = when (stage) {
        0, 1 -> WATCH
        2 -> SIDEEYE
        3 -> if (kind == "nori") SIDEEYE else ANGRY
        else -> DISAPPOINTED
    }

    /** Eases the face from where it is now to [p] over [dur] ms. */
    private fun express(p: Pose, dur: Long) {
        pose = p
        poseAnimator?.cancel()
        val fx = gx; val fy = gy; val fl = lid; val fb = brow; val fs = sink
        // Starts from the values captured above, so a pose interrupted halfway eases on from where
        // the face actually is; the previous pose animator is cancelled first so two never write
        // the same fields.
        poseAnimator = tween(0f, 1f, dur) { v ->
            gx = fx + (p.gx - fx) * v
            gy = fy + (p.gy - fy) * v
            lid = fl + (p.lid - fl) * v
            brow = fb + (p.brow - fb) * v
            sink = fs + (p.sink - fs) * v
        }
    }

    private fun wander() {
        if (pose === WATCH) {
            express(
                Pose(
                    gx = (Random.nextFloat() * 1.6f - 0.8f),
                    gy = (Random.nextFloat() * 0.6f - 0.15f),
                    lid = WATCH.lid, brow = WATCH.brow, sink = WATCH.sink,
                ),
                380,
            )
            // Still watching, so the next wander keeps glancing around.
            pose = WATCH
        }
        later(1_500 + Random.nextLong(1_500)) { wander() }
    }

    private fun blinkLoop() {
        // Shut, reopen, then schedule the next blink 3–6 s later.
        tween(0f, 1f, 70) { blink = it }
        // Reopening starts 20 ms after the 70 ms close finishes.
        later(90) { tween(1f, 0f, 110) { blink = it } }
        later(3_000 + Random.nextLong(3_000)) { blinkLoop() }
    }

    /** Fades the words, narrows the pill, then drops back to the resting height. */
    private fun fold() {
        // Words first, then the pill.
        tween(textAlpha, 0f, 160) { textAlpha = it }
        tween(expand, 0f, 300, DecelerateInterpolator(), delay = 120, relayout = true) { expand = it }
        later(FOLD_MS - 20) {
            // A [say] arriving during the fold raises [textAlpha] again, so the height is only
            // reset when the words really are gone.
            if (textAlpha < 0.01f) {
                pillNow = pillH
                requestLayout()
                invalidate()
            }
        }
    }

    /** A damped side-to-side shake. */
    private fun shake() {
        val amp = dp(6f)
        tween(0f, 1f, 420, LinearInterpolator()) { v ->
            shake = (sin(2.0 * v * Math.PI * 3.0) * amp * (1.0 - v)).toFloat()
        }
    }

    /**
     * One animator, one source of frames: every motion above reads the same
     * eased fraction, so nothing drifts against anything else. Returns the
     * animator so a new pose can cancel it before it finishes, and keeps
     * every one it started so [release] can stop them all. Applies [to] at
     * once and returns null when released, instant or animations are off.
     */
    private fun tween(
        from: Float, to: Float, ms: Long,
        ease: TimeInterpolator = DecelerateInterpolator(),
        delay: Long = 0,
        relayout: Boolean = false,
        apply: (Float) -> Unit,
    ): ValueAnimator? {
        // Released views, zero durations and system-disabled animations all jump straight to the
        // end value, so callbacks such as the one in [leaveWith] still run, just synchronously.
        if (released || ms == 0L || !ValueAnimator.areAnimatorsEnabled()) {
            apply(to); if (relayout) requestLayout(); invalidate(); return null
        }
        // The end listener needs its own animator to drop it from [animators]; onAnimationEnd also
        // fires on cancel, so cancelled animators leave the list too.
        lateinit var a: ValueAnimator
        a = ValueAnimator.ofFloat(from, to).apply {
            duration = ms; startDelay = delay; interpolator = ease
            addUpdateListener { apply(it.animatedValue as Float); if (relayout) requestLayout(); invalidate() }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) { animators.remove(a) }
            })
        }
        animators.add(a); a.start(); return a
    }

    private fun later(ms: Long, block: () -> Unit) {
        val r = object : Runnable {
            // A timer drops itself once run, so [release] only has pending ones left to remove;
            // the flag also stops a block that runs after release.
            override fun run() { timers.remove(this); if (!released) block() }
        }
        timers.add(r); postDelayed(r, ms)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = compactW + (wideW - compactW) * expand
        // The +1 covers what toInt() truncates, so the anti-aliased edge and the peeking head
        // aren't clipped.
        setMeasuredDimension(w.toInt() + 1, (pillNow + peek + sinkRoom).toInt() + 1)
    }

    override fun onDraw(canvas: Canvas) {
        val w = compactW + (wideW - compactW) * expand
        canvas.save()
        // [shake] is 0 while settled; [leave] lifts the pill off the top edge.
        canvas.translate(shake, -(pillNow + peek + sinkRoom) * 1.2f * leave)
        rect.set(0f, 0f, w, pillNow)
        canvas.drawRoundRect(rect, pillH / 2f, pillH / 2f, inkFill)

        // The face sits centred in the folded pill and slides left to the
        // padding as the pill widens.
        val foldedLeft = (compactW - headBox) / 2f
        // Head bottom sits [peek] below the pill: with a 36 dp pill and 30 dp head, top is 12 dp
        // and bottom 42 dp. Folded, left is (96 − 30) / 2 = 33 dp; fully open it is 8 dp.
        drawHead(canvas, foldedLeft + (pad - foldedLeft) * expand, pillNow - headBox + peek + dp(sink))

        words?.let { layout ->
            if (textAlpha > 0.01f) {
                canvas.save()
                canvas.clipRect(0f, 0f, w, pillNow)
                canvas.translate(textX, (pillNow - layout.height) / 2f)
                textPaint.alpha = (textAlpha * 255).toInt()
                layout.draw(canvas)
                canvas.restore()
            }
        }
        canvas.restore()
    }

    private fun drawHead(canvas: Canvas, left: Float, top: Float) {
        val b = rig.bounds
        // Scales by the longer side so the face keeps its aspect ratio inside [headBox]; the
        // translate below centres the shorter axis. The fallback's 90-unit bounds give s = 30 dp /
        // 90.
        val s = headBox / maxOf(b.width(), b.height())
        canvas.save()
        canvas.translate(
            left + (headBox - b.width() * s) / 2f,
            top + (headBox - b.height() * s) / 2f,
        )
        canvas.scale(s, s)
        // Moves the rig's own coordinates so bounds.left/top land on the head box corner.
        canvas.translate(-b.left, -b.top)

        for ((path, color) in rig.shapes) {
            shapeFill.color = color
            canvas.drawPath(path, shapeFill)
        }

        // A blink can only close the eye further than the pose's lid, never open it.
        val shut = minOf(1f, maxOf(lid, blink))
        rig.eyes.forEachIndexed { i, (cx, cy, rx, ry) ->
            val eyeLeft = cx - rx; val eyeTop = cy - ry
            val eyeRight = cx + rx
            rect.set(eyeLeft, eyeTop, eyeRight, cy + ry)
            canvas.drawOval(rect, inkFill)

            // The pupil travels within the eye's own shape, so the look holds
            // when the eye is lidded instead of sliding out of the socket.
            val pupil = minOf(rx, ry) * 0.42f
            // Example with the fallback eye (rx 8, ry 12): pupil 3.36, so gx = 1 moves it (8 −
            // 3.36) × 0.8 ≈ 3.7 units right.
            val px = cx + gx * (rx - pupil) * 0.8f
            val py = cy + gy * (ry - pupil) * 0.8f
            canvas.drawCircle(px, py, pupil, pupilFill)

            if (shut > 0.01f) {
                canvas.save()
                eyeClip.reset()
                eyeClip.addOval(rect, Path.Direction.CW)
                canvas.clipPath(eyeClip)
                // The lid drops from the top of the eye.
                canvas.drawRect(eyeLeft, eyeTop, eyeRight, eyeTop + ry * 2f * shut, lidFill)
                canvas.restore()
            }

            // Brows pair with eyes by index; a missing brow is skipped and extras are never drawn.
            rig.brows.getOrNull(i)?.let { (ax, ay, bx, by) ->
                val leftEye = cx < b.centerX()
                // The brow's weight follows the eye it sits over.
                browLine.strokeWidth = maxOf(rx, ry) * 0.38f
                canvas.save()
                // Frowns slant up toward the middle, on both sides.
                val mx = (ax + bx) / 2f; val my = (ay + by) / 2f
                // The angle is mirrored on the right side so both brows tilt symmetrically about
                // the face centre.
                canvas.rotate(if (leftEye) brow else -brow, mx, my)
                canvas.drawLine(ax, ay, bx, by, browLine)
                canvas.restore()
            }
        }

        canvas.restore()
    }

    private val rect = RectF()
    private val eyeClip = Path()

    private fun paint(color: Int, style: Paint.Style = Paint.Style.FILL) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; this.style = style }
}
