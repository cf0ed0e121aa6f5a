/*
 * Draws an input-method keyboard as a custom Android View and turns raw touches into key, glide,
 * candidate and layout callbacks. Keys of three shapes keep local coordinates and are shifted by
 * one offset pair: keyOxX() from unitX and keyOyY() from unitY. Drawing, hit testing, the
 * touchable region and the JSON dump all use that same pair. Candidate layout runs at the start of
 * each onDraw, is cached by a signature string, and refills candRects, which hit testing, the
 * touchable region and insetsTopY read. onTouchEvent picks one mode on ACTION_DOWN, advances it on
 * MOVE and resolves it on UP, while delayed actions share one main-looper Handler.
 */
package com.syririx.ime.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.syririx.ime.R
import com.syririx.ime.model.Hand
import com.syririx.ime.model.KeyModel
import com.syririx.ime.model.KeyType
import com.syririx.ime.pointer.PointerService
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * 键盘 View:六角/圆/矩形键、候选栏、滑行输入、拖动手柄与指针模式。
 */
class KeyboardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * CAND_GRID_COLS × CAND_GRID_ROWS caps the grid layout at 12 candidate cells; any candidates
     * past that are dropped from the grid.
     */
    companion object {
        const val CAND_GRID_COLS = 4
        const val CAND_GRID_ROWS = 3
        const val HANDLE_RATIO = 0.08f
        const val MOVE_RATIO = 0.2f
        /**
         * Shared by every instance, so each new view takes the next value as its instanceId, which
         * dumpLayoutJson reports to tell views apart.
         */
        private var nextInstanceId = 0
        /**
         * Each entry passes ten colors in Palette constructor order: three light tiers, three dark
         * tiers, then space, delete, function and accent. refreshPalette picks one by themeIndex,
         * clamped into range. The values carry no alpha byte; refreshPalette ORs one into the
         * accent, and keyFaceShader adds one to each key fill before lighten and darken, which leave
         * 0 alone.
         */
        private val PALETTES = arrayOf(
            Palette(0x4C7DFA, 0x7FA0FB, 0xB3C7FD, 0x3E67D6, 0x30509F, 0x243C77,
                    0x4C7DFA, 0xE0686C, 0x9AA5B1, 0x3A7AFE),
            Palette(0x5B6B7C, 0x8494A4, 0xB0BCC8, 0x4A5766, 0x38434F, 0x2A323C,
                    0x5B8BD0, 0xC06565, 0x8A939D, 0x5B8BD0),
            Palette(0xC98A54, 0xDDA874, 0xEDC69E, 0xA8703F, 0x85562F, 0x644024,
                    0xD89A5B, 0xCF7070, 0xA79E92, 0xD89A5B),
            Palette(0x8B62D6, 0xA986E4, 0xC9B2F0, 0x6E4CB0, 0x523A85, 0x3D2B64,
                    0x9A6ADE, 0xD96A8A, 0x7E7E9C, 0x9A6ADE),
            Palette(0x2F3542, 0x57606F, 0x8395A7, 0x3E4654, 0x2E3540, 0x222831,
                    0x2F3542, 0xCC5A5A, 0xB9C0C9, 0x4A90D9),
            Palette(0x33363B, 0x26282C, 0x1C1E21, 0x3A3E44, 0x2C2F34, 0x202226,
                    0x3A3E44, 0xB4484C, 0x6E7278, 0x4AC0E0),
            Palette(0x7E7168, 0x9C9087, 0xB9AEA5, 0x665C55, 0x4E4741, 0x3A3531,
                    0x8C7F75, 0xB57A72, 0xA79E96, 0x8C7F75),
            Palette(0x000000, 0x1F1F1F, 0x3D3D3D, 0x000000, 0x141414, 0x2A2A2A,
                    0x000000, 0xC00000, 0x808080, 0xC00000)
        )
    }

    /**
     * Assigning this directly skips the edge, bias and press-state reset that applyKeys performs,
     * so callers that replace the layout should go through applyKeys.
     */
    var keys: List<KeyModel> = emptyList()
    /**
     * Both the dark flag and the theme index rebuild every cached color through refreshPalette
     * before redrawing, so reading cCore and similar fields right after assignment gives the new
     * values.
     */
    var dark: Boolean = false
        set(value) { field = value; refreshPalette(); invalidate() }
    var themeIndex: Int = 0
        set(value) { field = value; refreshPalette(); invalidate() }

    /**
     * Called with the resolved key on release, and also for every step of long-press delete
     * repetition, so one physical press of delete can produce many calls.
     */
    var onKeyTap: ((KeyModel) -> Unit)? = null
    var onGlideStart: ((KeyModel) -> Unit)? = null
    var onGlideLetter: ((KeyModel) -> Unit)? = null
    /**
     * Receives the number of distinct letters collected in glidePath when the glide finishes.
     */
    var onGlideEnd: ((Int) -> Unit)? = null
    /**
     * Only gates the double-tap start of a glide in ACTION_DOWN; a glide that is already running
     * is not stopped when this becomes false.
     */
    var glideEnabled: Boolean = true
    /**
     * Read only by recomputeThumbBias, so a new value takes effect at the next applyKeys call or
     * gridMode assignment.
     */
    var hand: Hand = Hand.RIGHT
    /**
     * Enables the Log.i line in the pointer-mode release path that has no screen service, which
     * reports cursor position, key ranges and the nearest key.
     */
    var debugTouchLog: Boolean = false
    /** 最近一次点键是否来自副选上滑 */
    var lastTapAlt = false
    /** 空格横扫:false=向右扫一步 / true=向左扫一步 */
    var onSpaceSwipe: ((Boolean) -> Unit)? = null
    /**
     * Receives the dragged key's id and its displacement in pixels once a drag ends with more than
     * 2px of movement on either axis.
     */
    var onOffsetSaved: ((String, Float, Float) -> Unit)? = null
    /** 长按空格 */
    var onHandSwitch: (() -> Unit)? = null
    /**
     * Fires after 600ms on a key armed by armLetterLongPress, and only if the finger still rests
     * on that key.
     */
    var onLetterLongPress: ((KeyModel) -> Unit)? = null
    /**
     * Must be true for armLetterLongPress to schedule anything; when false, long presses on plain
     * keys do nothing.
     */
    var letterLongEnabled: Boolean = false
    var onSymNumLongPress: (() -> Unit)? = null
    var onCandidatePage: (() -> Unit)? = null
    /** 回车键面上的标签 */
    var enterLabel: String = "回车"
        set(value) { field = value; invalidate() }

    // ===== 候选栏 =====
    var candComposing: String = ""
    /**
     * Candidates in page order; the first sentenceCount entries are marked as sentences and drawn
     * with an accent underline.
     */
    var candList: List<String> = emptyList()
    var candAssoc: List<String> = emptyList()
    /**
     * Arguments are the candidate index (0 for associations and the composing zone), its text,
     * whether it is the composing zone, and whether it is an association.
     */
    var onCandidatePick: ((Int, String, Boolean, Boolean) -> Unit)? = null
    /**
     * Chooses whether the half-width grid column is anchored to the right or the left edge near
     * the key group. The setter redraws only on an actual change.
     */
    var candAlignEnd: Boolean = true
        set(value) { if (field != value) { field = value; invalidate() } }
    var onCandidatePrev: (() -> Unit)? = null
    /** +1 下翻 / -1 回翻 */
    var onCandidateScroll: ((Int) -> Unit)? = null
    /**
     * Reports expansion of the line-mode grid whenever a toggle tap or a swipe opens or closes it.
     */
    var onCandExpandedChanged: ((Boolean) -> Unit)? = null
    /**
     * Only meaningful when candAboveKeys is true. It is cleared by setCandidateData when the
     * composing text changes, and by layoutCandidatesLine when nothing overflows the line.
     */
    private var candExpanded = false
    private var candPageIdx = 0
    private var candPageCount = 1
    /**
     * Count of leading candList entries that are sentence candidates; both layouts compare each
     * index against it.
     */
    private var sentenceCount = 0
    /**
     * Candidate cell under the finger at ACTION_DOWN. A swipe clears it, so a swiped touch picks
     * nothing on release.
     */
    private var candPickCell: CandCell? = null
    /**
     * View-space rectangles of every candidate cell, badge and composing zone from the latest
     * layout, in drawing order. The first match wins in hitCandidate.
     */
    private val candRects = ArrayList<Pair<RectF, CandCell>>()
    /**
     * Set at ACTION_DOWN on a candidate cell or inside the candidate panel. It stops hover
     * tracking of keys while the touch stays there.
     */
    private var candSwipeActive = false      // 当前触摸在候选带内
    private var candSwipeDone = false        // 本轮已触发一次滑动动作
    private var candSwipeX = 0f
    private var candSwipeY = 0f
    /**
     * Signature of the layout held in candCacheVal. Any value that differs from the next computed
     * signature forces a rebuild.
     */
    private var candCacheKey: String? = null
    private var candCacheVal: CandLayout? = null
    /**
     * Concatenated cell texts from the last drawCandidates call. A change, or the clearing done
     * when candidates vanish, fires onCandDrawn once.
     */
    private var lastCandSig = ""
    /**
     * Top of the candidate area: in the grid a little above the composing row, in line mode the
     * row's top. insetsTopY and notifyBandGeometry read it.
     */
    private var lastBandTop = 0f
    /**
     * Last geometry sent through onBandToggled; notifyBandGeometry compares against these values
     * to avoid repeat calls.
     */
    private var lastReportedBandTop = 0f
    private var lastReportedBandActive = false

    /**
     * Stores a new candidate snapshot and redraws. The changed signature makes the next onDraw
     * rebuild the layout rather than reuse the cache.
     */
    fun setCandidateData(composing: String, list: List<String>, assoc: List<String>,
                         pageIdx: Int = 0, pageCount: Int = 1, sentenceCount: Int = 0) {
        // Expansion collapses only on a new composing string or an empty list. Paging with the
        // same composing text keeps the grid open.
        if (composing != candComposing || list.isEmpty()) candExpanded = false
        candComposing = composing
        candList = list
        candAssoc = assoc
        candPageIdx = pageIdx
        candPageCount = pageCount
        this.sentenceCount = sentenceCount
        invalidate()
    }

    var onCapsLock: (() -> Unit)? = null
    var onOpenSettings: (() -> Unit)? = null
    var onUndo: (() -> Unit)? = null
    /**
     * 0, 1 and 2 select the caps key labels in capsLabel. Any positive value uppercases letter
     * labels, using Locale.ROOT so the result does not depend on the device locale.
     */
    var capsState: Int = 0
        set(value) { field = value; invalidate() }
    var onAreaChanged: ((Int, Int) -> Unit)? = null
    /**
     * When true, pressing an ordinary key, space or a moved delete key lets the finger drag it to
     * a new position, reported through onOffsetSaved.
     */
    var adjustable: Boolean = true
    /**
     * Multiplies the candidate font size before clamping: 12–44px in the grid and 13–40px in the
     * line.
     */
    var candScale: Float = 1f
    var keyScale: Float = 1f
    /**
     * Pinch gestures write keyScale within 0.6–1.8 and report each change of at least 0.02 here.
     */
    var onKeyScaleChange: ((Float) -> Unit)? = null
    var onKeyboardMoved: ((Float) -> Unit)? = null
    var onKeyboardMovedX: ((Float) -> Unit)? = null
    /**
     * Subtracted from the view height by effH, so anchors, the candidate band and the expanded
     * grid all stay above it.
     */
    var bottomInsetPx = 0f
    /** 候选条位置:true=键组正上方的横排条,false=键组下方的网格 */
    var candAboveKeys: Boolean = false
    /**
     * Fires when the set of drawn candidate texts changes, including the change to no candidates
     * at all.
     */
    var onCandDrawn: (() -> Unit)? = null
    var onBandToggled: ((Boolean) -> Unit)? = null

    // ===== 调试计数(dumpLayoutJson 输出) =====
    var dbgInsetsCalls = 0
    /**
     * Debug counters and snapshots from here down are only written at various points and read back
     * by dumpLayoutJson.
     */
    var dbgLastInsetsTop = -1
    var dbgLastInsetsAt = 0L
    var dbgCandHits = 0
    var dbgLastPickAt = 0L
    var dbgBandNotifies = 0
    var dbgAccent = 0
    var dbgTheme = -1
    var dbgDark = -1
    var dbgCzPaintAlpha = -1
    var dbgCzTextAlpha = -1
    var dbgCzStrokeDrawn = 0
    var dbgClicks = 0
    var dbgEchoMarked = 0
    var dbgEchoDowns = 0
    var dbgKeyTaps = 0
    var dbgToggles = 0
    var dbgLastTapKey = ""
    var dbgClLo = 0f
    var dbgClTop = 0f
    var dbgClBot = 0f
    var dbgClAlpha = -1

    // ===== 滑行输入 =====
    private val glidePath: MutableList<KeyModel> = ArrayList()
    /**
     * True from the start of a glide until release or a pinch. While set, MOVE only collects
     * letters and onDraw recolors the path keys.
     */
    private var glideMode = false
    private var glideLastKey: KeyModel? = null
    /**
     * Double-tapped key that has an alternate label. Its fate waits for movement: an upward swipe
     * takes the alternate, a sideways or downward move starts a glide, and a release taps it.
     */
    private var glidePendingKey: KeyModel? = null
    /**
     * Last letter tapped and when, so a second press on the same letter within 650ms can start a
     * glide.
     */
    private var glideTapKey: KeyModel? = null
    private var glideTapAt = 0L
    /**
     * Letter with an alternate label pressed in this touch, measured against downX and downY for
     * the upward swipe that selects the alternate.
     */
    private var altBaseKey: KeyModel? = null
    /**
     * Touch-down point, used only by the alternate-label and pending-glide movement tests.
     */
    private var downX = 0f
    private var downY = 0f

    /** 拖拽微调:按键中心 + 偏移量 */
    private var dragging: KeyModel? = null
    /**
     * Finger position when the current drag, long-press candidate or delete press began; the 10px
     * and 14px movement thresholds are measured from it.
     */
    private var dragStartX = 0f; private var dragStartY = 0f
    /**
     * Key position before the drag, used to compute the saved offset and to put the key back if a
     * pinch or a space swipe cancels the drag.
     */
    private var keyOriginX = 0f; private var keyOriginY = 0f

    /**
     * Each flag guards its own delayed runnable. Clearing the flag makes the queued runnable do
     * nothing even if it still runs.
     */
    private var spaceLongPending = false
    private var capsLongPending = false
    private var cnenLongPending = false
    private var posLongPending = false
    private var setLongPending = false
    private var symLongPending = false
    private var letterLongPending = false
    /**
     * Space key held in this touch; stays set while the touch is still deciding between long
     * press, key drag and cursor swipe.
     */
    private var spaceTouchKey: KeyModel? = null
    /**
     * spaceSwipeRefX is the x at which the last swipe step was counted, advanced by whole steps.
     */
    private var spaceSwipeMode = false
    private var spaceSwipeRefX = 0f

    // 长按退格:连删
    private var longPressDelete: KeyModel? = null
    /**
     * True once the 500ms delete hold has started repeating. Release then does not add another
     * tap, and movement is ignored.
     */
    private var longDeleteFired = false
    private var deleteRepeatCount = 0
    private var lastRepeatAt = 0L

    /** 正在按压的键 */
    private var pressedId: String? = null

    // ===== 手柄拖动 =====
    private val CAND_BAND_RATIO = 0.20f
    /** 拖拽高度 0=上 1=下,写入时夹到 [0,1] */
    var unitY = 1f
        set(value) { field = value.coerceIn(0f, 1f); invalidate() }
    /** 水平拖动位置 0..1 */
    var unitX = 1f
    private var kbdDragging = false
    private var kbdDragStartY = 0f
    private var kbdDragStartUnitY = 1f
    private var kbdDragStartX = 0f
    private var kbdDragStartUnitX = 1f
    private var kbLeftEdge = 0f
    private var kbRightEdge = 0f

    // ===== 双指缩放 =====
    private var pinchActive = false
    private var pinchStartDist = 0f
    private var pinchStartScale = 1f

    // ===== 指针模式 =====
    var onPointerModeChanged: ((Boolean) -> Unit)? = null
    /**
     * Invoked at most once per entry into pointer mode, when no pointer service exists or an
     * injected gesture fails.
     */
    var onPointerGestureFailed: (() -> Unit)? = null
    /**
     * The setter only redraws; togglePointerMode also resets failure reporting and shows or hides
     * the cursor.
     */
    var pointerMode: Boolean = false
        set(value) { if (field != value) { field = value; invalidate() } }
    /**
     * Cleared when pointer mode turns on, so each session can report one failure.
     */
    private var pointerFailNotified = false
    /**
     * Deadline and view-local point of the last injected gesture. A new ACTION_DOWN within 24px
     * before the deadline is treated as that gesture coming back.
     */
    private var gestureEchoUntil = 0L
    private var gestureEchoX = 0f
    private var gestureEchoY = 0f
    /**
     * One-shot flag consumed by the next ACTION_DOWN, which then marks the whole touch as an echo
     * and bypasses cursor handling.
     */
    private var forceEchoTouch = false
    private var ptrSeq = 0                     // up/cancel 递增,让旧的长按计时失效
    private var touchIsEcho = false            // 本轮触摸是注入手势的回流
    /**
     * Set when the 550ms hold in pointer mode has injected a long press, so release does not also
     * inject a click.
     */
    private var longPressFired = false
    private var cursorX = 0f               // view 内光标(无服务时回退)
    private var cursorY = 0f
    private var cursorSX = 0f              // 屏幕坐标光标(由服务绘制)
    private var cursorSY = 0f
    /**
     * Finger position at the previous pointer-mode event; cursor motion is the difference times
     * PTR_GAIN.
     */
    private var ptrLastX = 0f
    private var ptrLastY = 0f
    /**
     * Set when a single MOVE step exceeds 14px on an axis; it is measured between events, not from
     * the down point.
     */
    private var ptrMoved = false
    private var ptrDownAt = 0L

    /**
     * The delayed ACTION_UP scheduled by tapKeyById; flushPendingUp runs it early.
     */
    private var pendingUpRunnable: Runnable? = null

    /* ===== 按压弹出预览 ===== */
    private var popupKeyId: String? = null
    /**
     * Preview stays visible while uptime is below this; release sets it to 0 to hide the preview
     * at once.
     */
    private var popupUntil = 0L

    /** 按左右手微调命中点;格子键盘不修正 */
    private var thumbBiasX = 0f; private var thumbBiasY = 0f
    /**
     * Grid layouts use no thumb bias, so the setter recomputes it right away.
     */
    var gridMode: Boolean = false
        set(value) { field = value; recomputeThumbBias() }

    private val instanceId = ++nextInstanceId
    /**
     * Screen location captured during the last draw while attached. dumpLayoutJson prefers its y
     * over a fresh lookup.
     */
    private val renderLoc = IntArray(2)
    private var renderLocValid = false
    /**
     * One handler holds every delayed action: popup expiry, long-press timers, delete repetition
     * and the synthetic up. removeCallbacksAndMessages(null) therefore cancels all of them
     * together.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * paint is shared by every draw routine and keeps its shader, path effect, style and alpha
     * between calls, which is why each routine resets them before use.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val hexPath = Path()
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Resolved colors for the current theme and dark flag, filled by refreshPalette; the draw code
     * reads only these fields, never the palette directly.
     */
    private var cBg = 0; private var cCore = 0; private var cCommon = 0; private var cLow = 0; private var cSpace = 0
    private var cDelete = 0; private var cFunc = 0; private var cText = 0; private var cTextOn = 0; private var cWhite = 0
    private var cAccent = 0; private var cCandText = 0

    /**
     * refreshPalette must run here, after the properties are set, so the colors are valid before
     * the first draw.
     */
    init {
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        badgePaint.textAlign = Paint.Align.CENTER
        badgePaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        refreshPalette()
    }

    /** 键体渐变 shader 缓存,按 (fill, a) 取 */
    private val shaderCache = HashMap<String, LinearGradient>()
    /** 指针模式下手指位移到光标位移的增益 */
    private var PTR_GAIN = 1.6f

    // palette(亮色三档 + 暗色三档 + 空格/退格/功能/强调)
    private class Palette(val core: Int, val common: Int, val low: Int,
                          val dark_core: Int, val dark_common: Int, val dark_low: Int,
                          val space: Int, val delete: Int, val func: Int, val accent: Int)

    /**
     * One candidate cell. index is the candList position, 0 for associations and composing, and -1
     * for the toggle. isPage marks the pager badges, and isPagePrev separates back from forward.
     */
    private class CandCell(
        val text: String, val isComposing: Boolean, val isAssoc: Boolean,
        val isPage: Boolean = false, val index: Int = -1, val isSentence: Boolean = false,
        val isPagePrev: Boolean = false, val isToggle: Boolean = false
    )

    /**
     * Result of one candidate layout. rows is every cell in drawing order; lo and hi bound the
     * background horizontally; areaTop and areaBottom bound it vertically; fs and cardH size text
     * and corner radii.
     */
    private class CandLayout(
        val rows: List<Pair<RectF, CandCell>>, val areaTop: Float, val areaBottom: Float,
        val fs: Float, val cardH: Float, val lo: Float, val hi: Float,
        val compZone: Pair<RectF, CandCell>?,
        val expanded: Boolean = false              // 横排条下方展开的候选网格
    ) {
        /** 整体沿 Y 平移 dy */
        fun shiftedBy(dy: Float): CandLayout = CandLayout(
            rows.map { (r, t) -> RectF(r.left, r.top + dy, r.right, r.bottom + dy) to t },
            areaTop + dy, areaBottom + dy, fs, cardH, lo, hi,
            compZone?.let { (r, t) -> RectF(r.left, r.top + dy, r.right, r.bottom + dy) to t },
            expanded)
    }

    /** 扣除底部 inset 后的可用高度 */
    private fun effH() = height.toFloat() - bottomInsetPx
    /**
     * Public view of effH: the view height minus bottomInsetPx.
     */
    fun effHeightPx(): Float = effH()

    /** 候选带高:可用高的 20%,横屏不低于 190、竖屏不低于 240,最高 280 */
    private fun candBandPx(): Float {
        // Band height is 20% of the usable height, raised to at least 190 (landscape) or 240
        // (portrait), then capped at 280. The cap wins: effH 1000 gives 200→240, and effH 1600
        // gives 320→280.
        val minPx = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 190f else 240f
        return (effH() * CAND_BAND_RATIO).coerceAtLeast(minPx).coerceAtMost(280f)
    }

    /**
     * Top and bottom of the key group in local coordinates. Hex keys use hexR and others use
     * radius as the half-height. An empty key list gives 0.
     */
    fun keysTopLocal(): Float = keys.minOfOrNull { it.cy - (if (it.hexR > 0f) it.hexR else it.radius) } ?: 0f
    fun keysBottomLocal(): Float = keys.maxOfOrNull { it.cy + (if (it.hexR > 0f) it.hexR else it.radius) } ?: 0f
    /**
     * Same 8%-of-height handle size that drawing, hit testing and the touchable region compute
     * inline.
     */
    fun handleHeightPx(): Float = height * HANDLE_RATIO
    fun candBandHeightPx(): Float = candBandPx()

    /** unitY=1 时键组的 Y 偏移 */
    private fun oyBottomAnchor(): Float =
        if (candAboveKeys) effH() - keysBottomLocal() - 2f
        else effH() - candBandPx() - 4f - keysBottomLocal()
    /** 位移总程:手柄顶贴 View 顶(下留 2px)到底部锚点 */
    private fun dragTravelPx(): Float {
        // t is the handle height plus 2px, the smallest keys offset that keeps the handle on
        // screen. Travel runs from there to the bottom anchor and never goes below 0. Example:
        // height 1000 gives t=82; with an anchor of 600 the travel is 518.
        val t = height * HANDLE_RATIO + 2f
        return (oyBottomAnchor() - t).coerceAtLeast(0f)
    }
    /**
     * Linear map from u to the keys' y offset: u=1 gives the bottom anchor and u=0 gives anchor
     * minus travel. Example: anchor 600, travel 518, u 0.5 → 600−259 = 341. Input is clamped, so
     * an out-of-range u cannot push the keys past either end.
     */
    private fun oyFor(u: Float): Float {
        val bottom = oyBottomAnchor()
        return bottom - dragTravelPx() * (1f - u.coerceIn(0f, 1f))
    }
    /**
     * The handle sits directly above the key offset, occupying [oy − 8% height, oy). At u=0 that
     * puts it 2px below the view top.
     */
    private fun handleTopY(): Float = oyFor(unitY) - height * HANDLE_RATIO
    private fun keyOyY(): Float = oyFor(unitY)

    /**
     * Free horizontal room: the gap right of the keys plus the gap left of them, with a negative
     * left edge counted as 0. Example: width 1080, keys spanning 100..900 → 180 + 100 = 280.
     */
    private fun hTravel(): Float = ((width - kbRightEdge) + kbLeftEdge.coerceAtLeast(0f)).coerceAtLeast(0f)
    /**
     * unitX 0 slides the keys left until their left edge is at x=0; unitX 1 moves their right edge
     * to the view's right edge. With the example above, 0 → −100 and 1 → −100 + 280 = 180.
     */
    private fun keyOxX(): Float {
        val t = hTravel()
        if (t <= 0f) return 0f
        return -kbLeftEdge.coerceAtLeast(0f) + unitX * t
    }

    /** 第二指落下:撤销本轮所有单指状态,转入缩放 */
    private fun cancelPendingForPinch() {
        // Clears every single-finger mode at once. The dragged key goes back to its origin, and
        // the handler is emptied so no queued long press or delete repetition fires during the
        // pinch.
        pressedId = null
        glidePendingKey = null
        altBaseKey = null
        glideMode = false
        glidePath.clear()
        spaceLongPending = false
        capsLongPending = false
        cnenLongPending = false
        posLongPending = false
        symLongPending = false
        letterLongPending = false
        setLongPending = false
        longPressDelete = null
        longDeleteFired = false
        candPickCell = null
        kbdDragging = false
        spaceTouchKey = null
        spaceSwipeMode = false
        // Restores the key coordinates that MOVE changed, because drags mutate the shared KeyModel
        // in place.
        dragging?.let { it.cx = keyOriginX; it.cy = keyOriginY }
        dragging = null
        handler.removeCallbacksAndMessages(null)
        invalidate()
    }

    /**
     * Top edge of what the view covers: the handle top, which lies above every key.
     */
    fun coveredTopY(): Float = handleTopY()

    /** 可触区:手柄条 + 各键外接框 + 候选格 */
    fun buildTouchableRegion(out: Region) {
        // Union of the handle strip, each key's bounding box shifted by the key offsets, and each
        // candidate rectangle padded by 3px. Candidate rectangles are already in view space. The
        // +1 on each far edge makes up for toInt truncation.
        out.setEmpty()
        val hH = height * HANDLE_RATIO; val ty = handleTopY()
        out.union(Rect(0, ty.toInt(), width, (ty + hH).toInt() + 1))
        val ox = keyOxX(); val oy = keyOyY()
        for (k in keys) {
            // Half-width: half of rectW for wide keys, hexR·√3/2 for hexagons, otherwise the
            // radius.
            val rx = if (k.rectW > 0f) k.rectW / 2f else if (k.hexR > 0f) k.hexR * 0.8660254f else k.radius
            val ry = if (k.hexR > 0f) k.hexR else k.radius
            out.union(Rect((k.cx + ox - rx).toInt(), (k.cy + oy - ry).toInt(), (k.cx + ox + rx).toInt() + 1, (k.cy + oy + ry).toInt() + 1))
        }
        if (candRects.isNotEmpty()) {
            // No offset is added here because candidate layouts compute rectangles from keyOxX and
            // keyOyY already.
            for ((r, _) in candRects) { val p = 3f; out.union(Rect((r.left - p).toInt(), (r.top - p).toInt(), (r.right + p).toInt() + 1, (r.bottom + p).toInt() + 1)) }
        }
    }

    /**
     * Without candidates this is the handle top, clamped at 0. With candidates it is the higher of
     * the handle top and lastBandTop, and a non-positive lastBandTop yields 0.
     */
    fun insetsTopY(): Int {
        val t = coveredTopY().toInt().coerceAtLeast(0)
        if (candRects.isEmpty()) return t
        return if (lastBandTop <= 0f) 0 else minOf(t, lastBandTop.toInt())
    }

    /**
     * Serializes screen positions of keys and candidate cells plus the debug counters into one
     * JSON object. Keys are shifted by screen left, the x offset and the y offset. Candidate
     * centers only get the screen origin added, since their rectangles already include the
     * offsets.
     */
    fun dumpLayoutJson(): String {
        val loc = IntArray(2)
        getLocationOnScreen(loc)
        // Uses the location stored at the last onDraw when available, so the reported y matches
        // what was actually drawn.
        val viewTop = if (renderLocValid) renderLoc[1] else loc[1]
        val viewLeft = loc[0].toFloat()
        val oy = viewTop + keyOyY()
        val ox = keyOxX()
        val sb = StringBuilder()
        sb.append("{\"view\":[${loc[0]},${loc[1]},$width,$height],\"keys\":[")
        var first = true
        for (k in keys) {
            if (!first) sb.append(',')
            first = false
            sb.append("{\"id\":").append(jstr(k.id)).append(",\"t\":").append(jstr(k.label)).append(",\"x\":")
                .append((viewLeft + ox + k.cx).toInt()).append(",\"y\":").append((k.cy + oy).toInt())
                .append(",\"r\":").append((if (k.hexR > 0f) k.hexR else k.radius).toInt())
                .append(",\"en\":").append(if (k.enabled) 1 else 0).append('}')
        }
        sb.append("],\"cands\":[")
        var firstCand = true
        for ((rect, t) in candRects) {
            if (!firstCand) sb.append(',')
            firstCand = false
            sb.append("{\"t\":").append(jstr(t.text)).append(",\"c\":").append(if (t.isComposing) 1 else 0)
                .append(",\"a\":").append(if (t.isAssoc) 1 else 0).append(",\"p\":").append(if (t.isPage) 1 else 0)
                .append(",\"s\":").append(if (t.isSentence) 1 else 0).append(",\"x\":")
                .append((rect.centerX() + viewLeft).toInt()).append(",\"y\":")
                .append((viewTop + rect.centerY()).toInt()).append('}')
        }
        // Copies the current accent, theme and dark state into the debug fields just before they
        // are written out.
        dbgAccent = cAccent
        dbgTheme = themeIndex
        dbgDark = if (dark) 1 else 0
        sb.append("],\"bandTop\":").append(lastBandTop.toInt()).append(",\"insetsTop\":")
            .append(insetsTopY()).append(",\"iid\":").append(instanceId).append(",\"dbgI\":").append(dbgInsetsCalls)
            .append(",\"dbgIt\":").append(dbgLastInsetsTop).append(",\"dbgIa\":").append(dbgLastInsetsAt)
            .append(",\"dbgCH\":").append(dbgCandHits).append(",\"dbgPa\":").append(dbgLastPickAt)
            .append(",\"dbgBN\":").append(dbgBandNotifies).append(",\"dbgAc\":").append(dbgAccent)
            .append(",\"dbgTh\":").append(dbgTheme).append(",\"dbgDk\":").append(dbgDark).append(",\"dbgPa2\":")
            .append(dbgCzPaintAlpha).append(",\"dbgTa\":").append(dbgCzTextAlpha).append(",\"dbgSd\":")
            .append(dbgCzStrokeDrawn).append(",\"dbgCl\":").append(dbgClicks).append(",\"dbgEm\":")
            .append(dbgEchoMarked).append(",\"dbgEd\":").append(dbgEchoDowns).append(",\"dbgKt\":")
            .append(dbgKeyTaps).append(",\"dbgTg\":").append(dbgToggles).append(",\"dbgTk\":")
            .append(jstr(dbgLastTapKey)).append(",\"dbgClo\":").append(dbgClLo.toInt()).append(",\"dbgNav\":")
            .append(bottomInsetPx.toInt()).append(",\"dbgEff\":").append(effH().toInt()).append(",\"dbgHt\":")
            .append(height).append(",\"dbgOy\":").append(keyOyY().toInt()).append(",\"dbgRt\":")
            .append(if (renderLocValid) renderLoc[1] else -1).append(",\"dbgUy\":").append(unitY).append(",\"dbgKS\":").append(keyScale)
            .append(",\"dbgCL\":").append(jstr(candComposing + "," + candList.joinToString(","))).append(",\"dbgUx\":").append(unitX)
            .append(",\"dbgCt\":").append(dbgClTop.toInt()).append(",\"dbgCb\":").append(dbgClBot.toInt())
            .append(",\"dbgCa\":").append(dbgClAlpha).append(",\"ptr\":").append(if (pointerMode) 1 else 0)
            .append(",\"ptrSvc\":").append(if (screenPointerSvc == null) 0 else 1).append('}')
        return sb.toString()
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes, newlines and tabs are not
     * doubled again.
     */
    private fun jstr(s: String): String {
        val e = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t")
        return "\"" + e + "\""
    }

    /**
     * Reports only when band activity or its top actually changes. It runs at the end of every
     * onDraw, after candRects and lastBandTop are current.
     */
    private fun notifyBandGeometry() {
        val active = candRects.isNotEmpty()
        val top = if (active) lastBandTop else 0f
        // Inactive bands always report top 0, so a stale lastBandTop does not cause repeated calls
        // while no candidates are shown.
        if (top == lastReportedBandTop && active == lastReportedBandActive) return
        lastReportedBandTop = top; lastReportedBandActive = active
        dbgBandNotifies++
        onBandToggled?.invoke(active)
    }

    /** 仿真拖手柄:注入 按下→移动→抬起 到目标 unitY */
    fun simulateHandleDrag(targetUnitY: Float) {
        // Injects down, move and up starting at the handle's middle, so onTouchEvent enters handle
        // dragging. MOVE maps dy back through the same travel, landing on u when travel is
        // positive. Example: unitY 1, target 0.5, travel 500 → dy −250.
        val u = targetUnitY.coerceIn(0f, 1f)
        val x = width * 0.5f; val hh = height * HANDLE_RATIO
        val ty = handleTopY(); val y0 = ty + hh * 0.5f
        // With zero travel the fallback distance still sends a move, but MOVE then leaves unitY
        // unchanged.
        val travel = dragTravelPx().let { if (it > 0f) it else height * CAND_BAND_RATIO }
        val dy = (u - unitY) * travel
        val t0 = SystemClock.uptimeMillis()
        val dn = MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y0, 0)
        val mv = MotionEvent.obtain(t0 + 30, t0 + 30, MotionEvent.ACTION_MOVE, x, y0 + dy, 0)
        val up = MotionEvent.obtain(t0 + 60, t0 + 60, MotionEvent.ACTION_UP, x, y0 + dy, 0)
        // Dispatch failures are swallowed, and all three events are recycled in finally either
        // way.
        try { dispatchTouchEvent(dn); dispatchTouchEvent(mv); dispatchTouchEvent(up) } catch (_: Exception) {} finally { dn.recycle(); mv.recycle(); up.recycle() }
    }

    /** 仿真双指缩放:注入双指事件序列,使缩放比例到达 target */
    fun simulatePinch(target: Float) {
        // Starts the two pointers 220px apart and ends at 220·target/from. MOVE scales by
        // dist/startDist from the current scale, so the result is target. Example: from 1.0,
        // target 1.5 → end 330. The 60–900 clamp limits how far a single call can go.
        val from = keyScale.coerceAtLeast(0.3f)
        val base = 220f
        // MOVE also clamps the scale to 0.6–1.8, so a target outside that range stops at the
        // bound.
        val end = (base * target / from).coerceIn(60f, 900f)
        val steps = 8
        val cx = width * 0.5f; val cy = height * 0.5f
        val pA = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }
        val pB = MotionEvent.PointerProperties().apply { id = 1; toolType = MotionEvent.TOOL_TYPE_FINGER }
        // The action code carries pointer index 1 in its index bits, so the second pointer goes
        // down and comes up while pointer 0 stays.
        val ACT_PD = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        val ACT_PU = MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        var t = SystemClock.uptimeMillis()
        // Pointer A goes down alone at the upper point, then B joins at the lower point, which
        // makes ACTION_POINTER_DOWN start the pinch.
        MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, arrayOf(pA), arrayOf(pinchCoords(cx, cy, base)[0]), 0, 0, 1f, 1f, 0, 0, 1, 0).let { try { dispatchTouchEvent(it) } finally { it.recycle() } }
        t = SystemClock.uptimeMillis()
        MotionEvent.obtain(t, t, ACT_PD, 2, arrayOf(pA, pB), pinchCoords(cx, cy, base), 0, 0, 1f, 1f, 0, 0, 1, 0).let { try { dispatchTouchEvent(it) } finally { it.recycle() } }
        // Eight moves 40ms apart, blocking the calling thread for about 320ms. Separation grows
        // linearly and reaches end at i=8.
        for (i in 1..steps) {
            try { Thread.sleep(40) } catch (_: InterruptedException) {}
            t = SystemClock.uptimeMillis()
            val sep = base + (end - base) * (i.toFloat() / steps)
            MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, arrayOf(pA, pB), pinchCoords(cx, cy, sep), 0, 0, 1f, 1f, 0, 0, 1, 0).let { try { dispatchTouchEvent(it) } finally { it.recycle() } }
        }
        t = SystemClock.uptimeMillis()
        // Pointer B lifts first, which ends the pinch, then pointer A's up finishes the sequence.
        MotionEvent.obtain(t, t, ACT_PU, 2, arrayOf(pA, pB), pinchCoords(cx, cy, end), 0, 0, 1f, 1f, 0, 0, 1, 0).let { try { dispatchTouchEvent(it) } finally { it.recycle() } }
        t = SystemClock.uptimeMillis()
        MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, arrayOf(pA), arrayOf(pinchCoords(cx, cy, end)[0]), 0, 0, 1f, 1f, 0, 0, 1, 0).let { try { dispatchTouchEvent(it) } finally { it.recycle() } }
    }

    /** 竖向分开 dist 的两个触点 */
    private fun pinchCoords(cx: Float, cy: Float, dist: Float): Array<MotionEvent.PointerCoords> = arrayOf(
        MotionEvent.PointerCoords().apply { x = cx; y = cy - dist / 2f; pressure = 1f; size = 1f },
        MotionEvent.PointerCoords().apply { x = cx; y = cy + dist / 2f; pressure = 1f; size = 1f })

    /**
     * Picks the color resources for the dark flag and the palette entry for themeIndex. Key tiers
     * switch between the light and dark sets, while space, delete, function and accent are shared
     * by both.
     */
    fun refreshPalette() {
        val r = context.resources
        cBg = r.getColor(if (dark) R.color.kbd_bg_dark else R.color.kbd_bg)
        val p = PALETTES[themeIndex.coerceIn(0, PALETTES.size - 1)]
        cCore = if (dark) p.dark_core else p.core
        cCommon = if (dark) p.dark_common else p.common
        cLow = if (dark) p.dark_low else p.low
        cSpace = p.space; cDelete = p.delete; cFunc = p.func
        cText = r.getColor(if (dark) R.color.key_text_dark else R.color.key_text)
        cTextOn = r.getColor(if (dark) R.color.cand_text_dark else R.color.cand_text)
        cWhite = 0xFFFFFFFF.toInt()
        // Only the accent is made opaque here; it is drawn directly as paint and text color.
        cAccent = p.accent or 0xFF000000.toInt()
        cCandText = r.getColor(if (dark) R.color.cand_text_dark else R.color.cand_text)
    }

    /**
     * Installs a new key layout and resets press and drag state. cancelLongDelete also empties the
     * handler, dropping any pending timers. It recomputes thumb bias, then the group's horizontal
     * edges that drive hTravel and keyOxX.
     */
    fun applyKeys(list: List<KeyModel>) {
        keys = list
        pressedId = null
        dragging = null
        cancelLongDelete()
        recomputeThumbBias()
        // Visible half-width per shape, the same rule the touchable region uses. An empty list
        // leaves the left edge at 0 and the right edge at the view width.
        val vis: (KeyModel) -> Float = { if (it.rectW > 0f) it.rectW / 2f else if (it.hexR > 0f) it.hexR * 0.8660254f else it.radius }
        kbLeftEdge = keys.minOfOrNull { it.cx - vis(it) } ?: 0f
        kbRightEdge = keys.maxOfOrNull { it.cx + vis(it) } ?: width.toFloat()
        invalidate()
    }

    /**
     * Offsets the hit-test point by 5% of the first hex radius, or the first key's radius, or 50.
     * X moves toward the hand's side and Y moves up by 80% of that. Example: hexR 60 → right hand
     * X −3, Y −2.4.
     */
    private fun recomputeThumbBias() {
        if (gridMode) { thumbBiasX = 0f; thumbBiasY = 0f; return }
        val hexR = keys.firstOrNull { it.hexR > 0f }?.hexR ?: (keys.firstOrNull()?.radius ?: 50f)
        val a0 = hexR * 0.05f
        // hitKey adds these to the touch point, so a right-hand touch is tested 3px further left
        // than it landed.
        thumbBiasX = if (hand == Hand.RIGHT) -a0 else a0
        thumbBiasY = -a0 * 0.8f
    }

    /**
     * Reports only non-empty sizes, so a collapsed view never sends 0×0.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) onAreaChanged?.invoke(w, h)
    }

    /**
     * Order matters: the candidate layout runs first because it refills candRects and lastBandTop.
     * Then come the handle, the keys and glide trail on an x-translated canvas, the candidates,
     * the popup and the fallback cursor. The band report comes last, so it sees current geometry.
     */
    override fun onDraw(canvas: Canvas) {
        // Records where the view was on screen when this frame was drawn, for dumpLayoutJson.
        if (isAttachedToWindow) { getLocationOnScreen(renderLoc); renderLocValid = true }
        val gcl = layoutCandidatesCached()
        val hH = height * HANDLE_RATIO
        val ty = handleTopY()
        val oy = keyOyY()
        drawHandle(canvas, ty, hH)

        // Largest inner radius among letter keys, 30 when there are none. Label sizes scale from
        // 86% of it, so all letters share one base size.
        val capR = keys.filter { it.type == KeyType.LETTER }
            .maxOfOrNull { if (it.hexR > 0f) it.hexR * 0.8660254f else it.radius } ?: 30f
        val baseFs = capR * 0.86f
        val kx = keyOxX()
        // Only x is translated; each key adds oy to its own cy, so py is the drawn center in view
        // space.
        canvas.save(); canvas.translate(kx, 0f)
        for (k in keys) {
            var fill = keyFill(k)
            // During a glide the first collected key and every later one get fixed override colors
            // in place of their tier fill.
            if (glideMode) {
                val gi = glidePath.indexOfFirst { it.id == k.id }
                if (gi == 0) fill = 0xFF1B4F8F.toInt()        // 滑行起点键
                else if (gi > 0) fill = 0xFFCFE3F7.toInt()    // 滑行经过的键
            }
            val py = k.cy + oy
            val pressed = k.id == pressedId
            // Scales about the key's drawn center so a pressed key shrinks in place; the matching
            // restore comes after the label.
            if (pressed) { canvas.save(); canvas.scale(0.9f, 0.9f, k.cx, py) }   // 按压缩到 90%
            drawKeyShape(canvas, k, py, fill, pressed)
            drawKeyLabel(canvas, k, py, baseFs)
            if (pressed) canvas.restore()
        }
        /* 滑行轨迹:至少两个键才画连线 */
        if (glideMode && glidePath.size > 1) {
            // Connects the centers of collected keys in collection order, drawn inside the x
            // translation with oy added by hand.
            val wp = Path()
            var first = true
            for (gk in glidePath) {
                if (first) { wp.moveTo(gk.cx, gk.cy + oy); first = false; continue }
                wp.lineTo(gk.cx, gk.cy + oy)
            }
            paint.shader = null; paint.pathEffect = null
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 0.16f * baseFs; paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
            paint.color = 0xFFE8853D.toInt()
            canvas.drawPath(wp, paint)
            paint.style = Paint.Style.FILL; paint.strokeCap = Paint.Cap.BUTT
        }
        canvas.restore()
        // Resets the shared paint after the key loop, since key faces leave a shader and a reduced
        // alpha behind.
        paint.alpha = 255; paint.shader = null; paint.pathEffect = null
        // Null when there is nothing to show; the layout already cleared candRects in that case.
        gcl?.let { drawCandidates(canvas, it) }
        drawPressPopup(canvas, oy, baseFs)
        /* 无指针服务时在 View 内画光标 */
        if (pointerMode && screenPointerSvc == null) drawPointerCursor(canvas)
        // Called after candidates are drawn so it reports the band as this frame left it.
        notifyBandGeometry()
    }

    /**
     * Shows the preview for 650ms. The check at 680ms redraws only if no later showPopup pushed
     * the deadline out. Example: taps at t and t+300 → the first check at t+680 sees t+950 and
     * skips; the second at t+980 clears it.
     */
    private fun showPopup(kid: String) {
        popupKeyId = kid; popupUntil = SystemClock.uptimeMillis() + 650
        invalidate()
        // Without this redraw the preview would stay on screen until something else invalidated
        // the view.
        handler.postDelayed({ if (SystemClock.uptimeMillis() >= popupUntil) invalidate() }, 680L)   // 过期后重绘以擦掉预览
    }

    /**
     * Draws an enlarged label bubble above the pressed key, kept inside the view with 4px margins.
     * Width is 0.9×font plus text width; height is 1.5×font.
     */
    private fun drawPressPopup(canvas: Canvas, oy: Float, baseFs: Float) {
        if (SystemClock.uptimeMillis() >= popupUntil) return
        val kid = popupKeyId ?: return
        val k = keys.firstOrNull { it.id == kid } ?: return
        val label = k.label
        // Labels longer than three characters, and empty ones, get no preview.
        if (label.isEmpty() || label.length > 3) return
        val cy = k.cy + oy
        val a = if (k.hexR > 0f) k.hexR else k.radius
        val bs = 1.9f * baseFs
        textPaint.textSize = bs
        val tw = textPaint.measureText(label)
        val w = 0.9f * bs + tw
        val h = 1.5f * bs
        val bx = (k.cx + keyOxX() - w / 2f).coerceIn(4f, width - w - 4f)
        val by = (cy - a - h - 8f).coerceAtLeast(4f)
        val pr = RectF(bx, by, bx + w, by + h)
        paint.shader = null; paint.pathEffect = null
        paint.color = if (dark) 0xF0163247.toInt() else 0xF01E3A5F.toInt()
        canvas.drawRoundRect(pr, h * 0.28f, h * 0.28f, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f
        paint.color = cAccent
        canvas.drawRoundRect(pr, h * 0.28f, h * 0.28f, paint)
        paint.style = Paint.Style.FILL
        textPaint.color = 0xFFFFFFFF.toInt()
        canvas.drawText(label, pr.centerX(), pr.centerY() + 0.35f * bs, textPaint)
    }

    private fun fsCandGap(cl: CandLayout): Float = cl.fs * 0.5f

    /**
     * Space, delete and every function type have fixed roles. Letters pick a tier color: tier 0
     * core, tier 1 common, anything else low.
     */
    private fun keyFill(k: KeyModel): Int = when (k.type) {
        KeyType.SPACE -> cSpace
        KeyType.DELETE -> cDelete
        KeyType.SWITCH_CN_EN, KeyType.SWITCH_SYM_NUM, KeyType.CAPS, KeyType.HANDSWITCH, KeyType.ENTER, KeyType.PUNCT, KeyType.CURSOR, KeyType.SYM, KeyType.PAGE_NEXT, KeyType.POSITION, KeyType.MOUSE, KeyType.HIDE, KeyType.SETTINGS -> cFunc
        KeyType.LETTER -> when (k.tier) { 0 -> cCore; 1 -> cCommon; else -> cLow }
    }

    /**
     * Vertical gradient from −a to +a, so it must be drawn with the canvas translated to the key
     * center, as drawKeyShape does. It is cached by fill color and integer radius, and the whole
     * cache is dropped past 256 entries.
     */
    private fun keyFaceShader(a: Float, fill: Int): LinearGradient {
        val ck = "$fill|${a.toInt()}"
        shaderCache[ck]?.let { return it }
        // The alpha byte is added first, so that black (0 without it) is shaded like any other fill.
        val opaque = fill or 0xFF000000.toInt()
        val g = LinearGradient(0f, -a, 0f, a, lighten(opaque, 0.10f), darken(opaque, 0.06f), Shader.TileMode.CLAMP)
        // Clearing rather than evicting keeps this simple; later keys just rebuild their
        // gradients.
        if (shaderCache.size > 256) shaderCache.clear()
        shaderCache[ck] = g
        return g
    }

    /**
     * Draws three layers: a drop shadow offset 0.14·a down, the gradient face, and, when pressed,
     * an accent outline 0.1·a thick. Disabled keys get a face alpha of 96 and half the shadow
     * alpha.
     */
    private fun drawKeyShape(canvas: Canvas, k: KeyModel, py: Float, fill: Int, pressed: Boolean) {
        val a = if (k.hexR > 0f) k.hexR else k.radius
        val fa = if (k.enabled) 255 else 96
        /* 底投影:向下偏 0.14*a */
        paint.shader = null; paint.pathEffect = null; paint.color = 0xFF000000.toInt(); paint.alpha = if (dark) 40 else 26; if (!k.enabled) paint.alpha = (paint.alpha * 0.5f).toInt()
        // Shadow shapes are drawn in view space at the offset center, while the face below is
        // drawn around the origin after a translate.
        if (k.hexR > 0f) { buildHexPath(k.cx, py + a * 0.14f, k.hexR, k.hexFlat); canvas.drawPath(hexPath, paint) }
        else if (k.rectW > 0f) { val hh = k.radius * 2f; canvas.drawRoundRect(RectF(k.cx - k.rectW / 2f, py - hh / 2f + a * 0.14f, k.cx + k.rectW / 2f, py + hh / 2f + a * 0.14f), hh * 0.24f, hh * 0.24f, paint) }
        else canvas.drawCircle(k.cx, py + a * 0.14f, k.radius, paint)
        paint.alpha = 255
        // The shader is set before the alpha so that the face opacity follows enabled state; the
        // shadow's color assignment left alpha at its own value.
        paint.shader = keyFaceShader(a, fill)   // 上浅下深的键面渐变
        paint.alpha = fa
        // Translating to the key center puts the cached gradient's −a..+a span over the key's
        // height.
        canvas.save(); canvas.translate(k.cx, py)
        // Corner rounding is 18% of hexR, and the effect is cleared at once because paint is
        // shared with flat shapes drawn later.
        if (k.hexR > 0f) { val cr = k.hexR * 0.18f; paint.pathEffect = CornerPathEffect(cr); buildHexPath(0f, 0f, k.hexR, k.hexFlat); canvas.drawPath(hexPath, paint); paint.pathEffect = null }
        else if (k.rectW > 0f) { val hh = k.radius * 2f; canvas.drawRoundRect(RectF(-k.rectW / 2f, -hh / 2f, k.rectW / 2f, hh / 2f), hh * 0.24f, hh * 0.24f, paint) }
        else canvas.drawCircle(0f, 0f, k.radius, paint)
        canvas.restore(); paint.shader = null; paint.alpha = 255
        // Pressed keys are already drawn at 90% scale by onDraw, so this outline follows the
        // shrunken shape.
        if (pressed) {
            /* 按压描边 */
            paint.style = Paint.Style.STROKE; paint.strokeWidth = a * 0.10f
            paint.color = cAccent; paint.alpha = 220
            if (k.hexR > 0f) { val cr = k.hexR * 0.18f; paint.pathEffect = CornerPathEffect(cr); buildHexPath(k.cx, py, k.hexR, k.hexFlat); canvas.drawPath(hexPath, paint); paint.pathEffect = null }
            else if (k.rectW > 0f) { val hh = k.radius * 2f; canvas.drawRoundRect(RectF(k.cx - k.rectW / 2f, py - hh / 2f, k.cx + k.rectW / 2f, py + hh / 2f), hh * 0.24f, hh * 0.24f, paint) }
            else canvas.drawCircle(k.cx, py, k.radius, paint)
            paint.style = Paint.Style.FILL; paint.alpha = 255
        }
    }

    /** 六边形路径:flat=平顶,否则尖顶 */
    private fun buildHexPath(cx: Float, cy: Float, rad: Float, flat: Boolean = false) {
        // Flat-top vertices lie at (±rad, 0) and (±rad/2, ±rad·√3/2); pointy-top at (0, ±rad) and
        // (±rad·√3/2, ±rad/2). The result goes into shared hexPath, so each caller must draw
        // before the next build.
        val hx = rad * 0.8660254f
        hexPath.reset()
        if (flat) {
            hexPath.moveTo(cx - rad, cy); hexPath.lineTo(cx - rad * 0.5f, cy - hx); hexPath.lineTo(cx + rad * 0.5f, cy - hx)
            hexPath.lineTo(cx + rad, cy); hexPath.lineTo(cx + rad * 0.5f, cy + hx); hexPath.lineTo(cx - rad * 0.5f, cy + hx)
        } else {
            hexPath.moveTo(cx, cy - rad); hexPath.lineTo(cx + hx, cy - rad * 0.5f); hexPath.lineTo(cx + hx, cy + rad * 0.5f)
            hexPath.lineTo(cx, cy + rad); hexPath.lineTo(cx - hx, cy + rad * 0.5f); hexPath.lineTo(cx - hx, cy - rad * 0.5f)
        }
        hexPath.close()
    }

    /**
     * Chooses among three label layouts: letters with a hint or alternate, keys with multi-line
     * labels, and a single label. r is the inner half-width (the apothem for hexagons) and bounds
     * text width. Disabled keys draw text at alpha 110.
     */
    private fun drawKeyLabel(canvas: Canvas, k: KeyModel, py: Float, baseFs: Float) {
        val r = if (k.hexR > 0f) k.hexR * 0.8660254f else k.radius
        val fa = if (k.enabled) 255 else 110
        // An alternate label takes priority over the hint. Only letters that have one of them use
        // the first layout.
        val hintTxt = if (k.altLabel.isEmpty()) k.hint else k.altLabel
        if (k.type == KeyType.LETTER && hintTxt.isNotEmpty()) {
            val en = k.altLabel.isNotEmpty()
            // Caps uppercases main and corner text only for keys with an alternate label;
            // hint-only keys keep their case.
            val main = if (capsState > 0 && en) k.label.uppercase(Locale.ROOT) else k.label
            val hint = if (capsState > 0 && en) hintTxt.uppercase(Locale.ROOT) else hintTxt
            textPaint.color = cText; textPaint.alpha = fa
            if (!en) {
                /* 只有提示:主字在上,提示在下并缩到键宽内 */
                val mainFs = baseFs * 0.80f; val hintFs = baseFs * 0.62f
                // The main character sits above the center and the hint below at py + 0.58r.
                textPaint.textSize = mainFs; textPaint.color = cText
                canvas.drawText(main, k.cx, py - hintFs * 0.72f + mainFs * 0.35f, textPaint)
                // The hint font shrinks in proportion until the text fits 1.72r. Example: hintFs
                // 20, measured width 50, r 25 → maxW 43 → font 17.2.
                var fsF = hintFs
                textPaint.textSize = fsF
                val tw0 = textPaint.measureText(hint)
                val maxW = r * 1.72f
                if (tw0 > maxW) { fsF = hintFs * maxW / tw0; textPaint.textSize = fsF }
                textPaint.color = 0xFF5FE8DD.toInt(); textPaint.alpha = (fa * 0.92f).toInt().coerceAtMost(255)
                canvas.drawText(hint, k.cx, py + r * 0.58f, textPaint)
                textPaint.alpha = 255
                return
            }
            /* 有副选:主字居中,副选小字在右上角 */
            textPaint.textSize = baseFs; canvas.drawText(main, k.cx, py + textPaint.textSize * 0.35f, textPaint)
            // The alternate goes in the upper right, at 46% of the base size, over a faint circle
            // behind it.
            val fsAlt = baseFs * 0.46f
            textPaint.textSize = fsAlt
            val hx = k.cx + r * 0.52f; val hy = py - r * 0.48f
            paint.shader = null; paint.style = Paint.Style.FILL
            paint.color = cText; paint.alpha = 40
            canvas.drawCircle(hx, hy - fsAlt * 0.32f, fsAlt * 0.78f, paint)
            paint.alpha = 255; canvas.drawText(hint, hx, hy, textPaint)
            textPaint.alpha = 255
            return
        }
        /* 多行标签:字号自适应进框 */
        if (k.labelLines.isNotEmpty()) {
            // Letters use the key text color and other keys the light-on-color text.
            textPaint.color = if (k.type == KeyType.LETTER) cText else cTextOn; textPaint.alpha = fa
            val fs = baseFs * 0.92f
            textPaint.textSize = fs
            val maxW = if (k.rectW > 0f) k.rectW * 0.9f else r * 1.72f
            var s = 1f
            // One scale for all lines, set by the widest line that overflows, so every line keeps
            // the same size.
            for (ln in k.labelLines) { val w = textPaint.measureText(ln); if (w > maxW) s = minOf(s, maxW / w) }
            var fs2 = fs * s
            val maxH = r * 1.5f
            // Then the stack is capped at 1.5r high with 1.12 line spacing. Example: three lines
            // at 20px need 67.2 > 60 (r=40), so fs2 = 60 / 3.36 ≈ 17.9.
            if (k.labelLines.size * fs2 * 1.12f > maxH) fs2 = maxH / (k.labelLines.size * 1.12f)
            textPaint.textSize = fs2
            val lh = fs2 * 1.12f
            // Starting half the stack height above center keeps the block vertically centered for
            // any line count.
            val start = py - (k.labelLines.size - 1) * lh / 2f   // 多行整体垂直居中
            for ((i, ln) in k.labelLines.withIndex()) canvas.drawText(ln, k.cx, i * lh + start + fs2 * 0.35f, textPaint)
            textPaint.alpha = 255
            return
        }
        // Caps uppercases letters; the keys with ids "caps" and "enter" take their text from
        // capsLabel and enterLabel, not from label.
        val label = if (k.type == KeyType.LETTER && capsState > 0) k.label.uppercase(Locale.ROOT)
            else if (k.id == "caps") capsLabel()
            else if (k.id == "enter") enterLabel
            else k.label
        textPaint.color = if (k.type == KeyType.LETTER) cText else cTextOn
        textPaint.alpha = fa
        val isWide = k.rectW > 0f
        // Multi-character labels start 15% larger and wide keys 20% smaller, capped at 0.92r.
        // Example: base 30, r 35, one character on a round key → min(30, 32.2) = 30.
        var fs = minOf((if (label.length > 1) 1.15f else 1f) * baseFs * (if (isWide) 0.8f else 1f), r * 0.92f)
        textPaint.textSize = fs
        val tw = textPaint.measureText(label)
        // Wide keys allow 76% of their width for one character and 90% for more. Round and hex
        // keys allow 1.1r or 1.7r.
        val maxW = if (isWide) k.rectW * (if (label.length <= 1) 0.76f else 0.9f)
            else r * (if (label.length > 1) 1.7f else 1.1f)
        if (tw > maxW) { fs *= maxW / tw; textPaint.textSize = fs }
        // A baseline 0.35×font below center roughly centers glyphs vertically; the same factor is
        // used throughout.
        val ty = py + textPaint.textSize * 0.35f
        canvas.drawText(label, k.cx, ty, textPaint)
        textPaint.alpha = 255
    }

    /** 拖动手柄:圆角条 + 三道横线,拖动时加深 */
    private fun drawHandle(canvas: Canvas, handleTop: Float, hH: Float) {
        // Pill is 20% of the width and half the handle height, centered. Its three lines sit at
        // 26%, 50% and 74% of the pill height. Both get darker while the handle is dragged.
        val pillW = width * 0.2f
        val pillH = hH * 0.5f
        val pillX = (width - pillW) / 2f
        val pillY = handleTop + (hH - pillH) / 2f
        paint.shader = null; paint.pathEffect = null
        paint.color = cFunc
        paint.alpha = if (kbdDragging) 200 else 80
        canvas.drawRoundRect(RectF(pillX, pillY, pillX + pillW, pillY + pillH), pillH / 2f, pillH / 2f, paint)
        val lineW = pillW * 0.5f
        val lx0 = (width - lineW) / 2f
        val ly0 = pillY + pillH * 0.26f
        paint.color = cTextOn
        paint.alpha = if (kbdDragging) 200 else 90
        paint.strokeWidth = maxOf(2f, pillH * 0.08f)
        paint.style = Paint.Style.STROKE
        for (i in 0 until 3) {
            val ly = ly0 + i * pillH * 0.24f
            canvas.drawLine(lx0, ly, lx0 + lineW, ly, paint)
        }
        paint.style = Paint.Style.FILL
        paint.alpha = 255
    }

    /** 候选布局缓存键 */
    private fun candSig(w: Int, h: Int): String = StringBuilder()
        .append(candComposing).append('|')
        .append(candList.joinToString(",")).append('|')
        .append(candAssoc.joinToString(",")).append('|')
        .append(candPageIdx).append('/').append(candPageCount).append('|')
        .append(sentenceCount).append('|').append(candExpanded).append('|')
        .append(w).append('x').append(h).append('|').append(keys.size).append('|').append(unitY)
        .append('|').append(keyOxX()).append('|').append(candAlignEnd).append('|').append(candAboveKeys)
        .toString()

    /**
     * Returns the cached layout when the signature matches, otherwise rebuilds it. The signature
     * covers candidate text, paging, sentence count, expansion, view size, key count, unitY, the
     * x offset, the column side and the candidate mode.
     * Callers that flip expansion set candCacheKey to "" to force a rebuild, since a real
     * signature always contains '|' separators.
     */
    private fun layoutCandidatesCached(): CandLayout? {
        val sig = candSig(width, height)
        if (sig == candCacheKey) {
            // layoutCandidates fills candRects only when it runs, so a cache hit must copy the
            // cached rows back in.
            candCacheVal?.let { candRects.clear(); candRects.addAll(it.rows) }
            return candCacheVal
        }
        val cl = layoutCandidates()
        candCacheKey = sig
        candCacheVal = cl
        return cl
    }

    /** 键组下方的 4×3 候选网格;candAboveKeys 时改走横排条 */
    private fun layoutCandidates(): CandLayout? {
        // Builds the grid below the keys: one row for the composing zone and pager badges, then up
        // to three rows of four cards. The stack is anchored to the bottom of the candidate band.
        // Line mode goes to layoutCandidatesLine.
        candRects.clear()
        val comp = candComposing
        val items = ArrayList<CandCell>()
        // Candidates keep their list index for the number badge and pick callback, and the first
        // sentenceCount are flagged as sentences. Associations follow with index 0.
        for ((i, w) in candList.withIndex()) items.add(CandCell(w, false, false, false, i, i < sentenceCount, false))
        for (a in candAssoc) items.add(CandCell(a, false, true, false, 0, false, false))
        // With no candidates and no composing text, onCandDrawn fires once on the transition,
        // because lastCandSig is cleared only when it was non-empty.
        if (items.isEmpty() && comp.isEmpty()) {
            if (lastCandSig.isNotEmpty()) { lastCandSig = ""; onCandDrawn?.invoke() }
            return null
        }
        // The empty check above runs first, so line mode shares the same empty handling before its
        // own check.
        if (candAboveKeys) return layoutCandidatesLine()
        val maxItems = CAND_GRID_COLS * CAND_GRID_ROWS
        // Extra items are dropped, not paged; paging is left to the host through candPageIdx and
        // candPageCount.
        if (items.size > maxItems) items.subList(maxItems, items.size).clear()
        val baseFs = keys.filter { it.type == KeyType.LETTER }
            .maxOfOrNull { if (it.hexR > 0f) it.hexR * 0.8660254f else it.radius } ?: 30f
        val band = candBandPx() - 10f
        // The stack is 1.65 + 0.35 + 3×1.9 + 2×0.35 = 8.4 font heights, so dividing the band by
        // 8.75 keeps it inside. Example: letter radius 40 → 28.8; band 240 − 10 = 230 → 26.3, so
        // fs = 26.3.
        val fs = minOf((baseFs * 0.72f * candScale).coerceIn(12f, 44f), band / 8.75f).coerceAtLeast(11f)
        val cardH = fs * 1.9f
        val pinyinH = fs * 1.65f
        val gap = fs * 0.35f
        val sidePad = 10f
        textPaint.textSize = fs
        val halfW = width * 0.5f
        val ox = keyOxX()
        val m = 6f
        var lo: Float
        var hi: Float
        // The column is half the view width, attached at the right end or left end and kept 6px
        // from the edges. Example: width 1080, ox 0 → hi 1074, lo 534; ox −100 → hi 980, lo 440.
        if (candAlignEnd) {
            hi = (width + ox).coerceAtMost(width - m)
            lo = hi - halfW
            if (lo < m) lo = m
        } else {
            lo = ox.coerceAtLeast(m)
            hi = lo + halfW
            if (hi > width - m) hi = width - m
        }
        // If clamping left less than 35% of the width, the grid falls back to the full width.
        if (hi - lo < width * 0.35f) { lo = m; hi = width - m }
        // The grid's bottom is the band height below the key group's bottom edge.
        val bandBottom = if (candAboveKeys) keyOyY() + keysTopLocal() - 2f
            else keyOyY() + keysBottomLocal() + candBandPx()
        // rowsBottom is the top of the first card row, with rows running downward from it; rowsTop
        // is the composing row above. Example: fs 26, bottom 1500 → rowsBottom 1500 − 148.2 − 18.2
        // = 1333.6, rowsTop 1333.6 − 9.1 − 42.9 = 1281.6.
        val rowsBottom = bandBottom - 3f * cardH - 2f * gap
        val rowsTop = rowsBottom - gap - pinyinH
        // Band top sits 0.4 gap above the composing row, and insetsTopY reports it.
        lastBandTop = rowsTop - gap * 0.4f
        val rows = ArrayList<Pair<RectF, CandCell>>()
        // Four equal columns inside 10px side padding, each card inset 3% of the cell on both
        // sides.
        val cellW = (hi - lo - 2 * sidePad) / 4f
        for (i in items.indices) {
            // Row-major placement: item 5 lands in row 1, column 1.
            val r = i / 4
            val c = i % 4
            val left = lo + sidePad + c * cellW + cellW * 0.03f
            val right = lo + sidePad + (c + 1) * cellW - cellW * 0.03f
            val top = rowsBottom + r * (cardH + gap)
            val rect = RectF(left, top, right, top + cardH)
            rows.add(rect to items[i])
            candRects.add(rect to items[i])
        }
        badgePaint.textSize = fs * 0.86f
        // The forward badge reads "page/count ›" and sits at the right; "‹" sits left of it. Both
        // only appear with more than one page.
        val multiPage = candPageCount > 1
        val pageLabel = "${candPageIdx + 1}/$candPageCount ›"
        val prevLabel = "‹"
        val wNext = maxOf(badgePaint.measureText(pageLabel) + fs * 1.2f, fs * 2.2f)
        val wPrev = maxOf(badgePaint.measureText(prevLabel) + fs * 1.2f, fs * 1.6f)
        // Width the pager badges take, subtracted from the composing zone so they do not overlap.
        val extra = if (multiPage) wNext + gap + wPrev else 0f
        var compZone: Pair<RectF, CandCell>? = null
        if (comp.isNotEmpty()) {
            // The composing zone spans from the left padding to the start of the badges on the
            // composing row.
            val rect = RectF(lo + sidePad, rowsTop, hi - sidePad - extra, rowsTop + pinyinH)
            val t = CandCell(comp, true, false, false, 0, false, false)
            rows.add(rect to t)
            candRects.add(rect to t)
            compZone = rect to t
        }
        if (multiPage) {
            val rectNext = RectF(hi - sidePad - wNext, rowsTop, hi - sidePad, rowsTop + pinyinH)
            val tNext = CandCell(pageLabel, false, false, true, 0, false, false)
            rows.add(rectNext to tNext)
            candRects.add(rectNext to tNext)
            val rectPrev = RectF(hi - sidePad - wNext - gap - wPrev, rowsTop, hi - sidePad - wNext - gap, rowsTop + pinyinH)
            val tPrev = CandCell(prevLabel, false, false, true, 0, false, true)
            rows.add(rectPrev to tPrev)
            candRects.add(rectPrev to tPrev)
        }
        // The background runs the full band height above bandBottom, which can extend above
        // rowsTop.
        val bandTop = bandBottom - candBandPx()
        return CandLayout(rows, bandTop, bandBottom, fs, cardH, lo, hi, compZone)
    }

    /** 键组正上方的单行候选条;展开时下方追加 5 列网格(最多 25 个) */
    private fun layoutCandidatesLine(): CandLayout? {
        // Lays out a single row 2px above the key group: the composing zone, candidates and
        // associations left to right while they fit, then the pager badges and an expand/collapse
        // toggle at the right end. When expanded, a five-column grid of up to 25 candidates fills
        // from the row down to the usable bottom.
        candRects.clear()
        val comp = candComposing
        if (candList.isEmpty() && candAssoc.isEmpty() && comp.isEmpty()) {
            if (lastCandSig.isNotEmpty()) { lastCandSig = ""; onCandDrawn?.invoke() }
            // Nothing to show also collapses the grid, so the next candidates start as a plain
            // row.
            candExpanded = false
            return null
        }
        val baseFs = keys.filter { it.type == KeyType.LETTER }
            .maxOfOrNull { if (it.hexR > 0f) it.hexR * 0.8660254f else it.radius } ?: 30f
        // Example: letter radius 40, candScale 1 → 26.4px, giving a 55.4px row.
        val fs = (baseFs * 0.66f * candScale).coerceIn(13f, 40f)
        val lineH = fs * 2.1f
        val lineBottom = keyOyY() + keysTopLocal() - 2f
        val lineTop = lineBottom - lineH
        lastBandTop = lineTop
        val m = 6f
        val lo = m
        val hi = width - m
        textPaint.textSize = fs
        val rows = ArrayList<Pair<RectF, CandCell>>()
        var x = lo
        var compZone: Pair<RectF, CandCell>? = null
        if (comp.isNotEmpty()) {
            // The composing zone is its text width plus padding, capped at 34% of the row.
            val cw = (textPaint.measureText(comp) + fs * 1.4f).coerceAtMost((hi - lo) * 0.34f)
            val rect = RectF(lo, lineTop, lo + cw, lineBottom)
            val t = CandCell(comp, true, false, false, 0, false, false)
            rows.add(rect to t)
            candRects.add(rect to t)
            compZone = rect to t
            // Candidates start just right of the composing zone, or at the left margin when there
            // is none.
            x = rect.right + fs * 0.3f
        }
        val multiPage = candPageCount > 1
        badgePaint.textSize = fs * 0.86f
        val pageLabel = "${candPageIdx + 1}/$candPageCount ›"
        val prevLabel = "‹"
        val wNext = if (multiPage) maxOf(badgePaint.measureText(pageLabel) + fs * 1.1f, fs * 2.4f) else 0f
        val wPrev = if (multiPage) maxOf(badgePaint.measureText(prevLabel) + fs * 0.9f, fs * 1.7f) else 0f
        val toggleW = fs * 3f
        // Room for the toggle is always reserved, whether or not it ends up shown.
        val rightReserve = toggleW + wNext + wPrev + fs * 0.4f
        var fitCount = 0
        val allItems = ArrayList<CandCell>()
        for ((i, w) in candList.withIndex()) allItems.add(CandCell(w, false, false, false, i, i < sentenceCount, false))
        for (a in candAssoc) allItems.add(CandCell(a, false, true, false, 0, false, false))
        // Stops at the first item that would cross the reserved area, so later shorter items are
        // not tried. Only non-association items count toward fitCount.
        for (t in allItems) {
            val w = textPaint.measureText(t.text) + fs * 1.3f
            if (x + w > hi - rightReserve) break
            val rect = RectF(x, lineTop, x + w, lineBottom)
            rows.add(rect to t)
            candRects.add(rect to t)
            x += w + fs * 0.15f
            if (!t.isAssoc) fitCount++
        }
        // Badges are placed leftward from the toggle slot: forward first, then back.
        if (multiPage) {
            val rectNext = RectF(hi - toggleW - wNext, lineTop, hi - toggleW, lineBottom)
            val tNext = CandCell(pageLabel, false, false, true, 0, false, false)
            rows.add(rectNext to tNext)
            candRects.add(rectNext to tNext)
            val rectPrev = RectF(hi - toggleW - wNext - wPrev, lineTop, hi - toggleW - wNext, lineBottom)
            val tPrev = CandCell(prevLabel, false, false, true, 0, false, true)
            rows.add(rectPrev to tPrev)
            candRects.add(rectPrev to tPrev)
        }
        /* 放不下全部候选(或已展开)时显示条尾的展开/收拢键 */
        val showToggle = candList.size > fitCount || candExpanded
        // Shown when some candidates did not fit or the grid is open. Its label switches between
        // the two texts by candExpanded, and its index −1 gives it no number badge.
        if (showToggle) {
            val rect = RectF(hi - toggleW, lineTop, hi, lineBottom)
            val t = CandCell(if (candExpanded) "收拢" else "下列", false, false, false, -1, false, false, true)
            rows.add(rect to t)
            candRects.add(rect to t)
        } else {
            // When everything fits, expansion is forced off, so the grid cannot stay open with
            // nothing to reveal.
            candExpanded = false
        }
        val areaTop = lineTop
        var areaBottom = lineBottom
        // The grid repeats candidates from index 0, including those already shown in the row.
        if (candExpanded && candList.isNotEmpty()) {
            val cols = 5
            val cellW = (hi - lo) / cols
            val gridTop = lineBottom + 2f
            // Ceiling division: 12 candidates → 3 rows, 25 or more → 5. Cells share the height
            // from the row bottom to effH − 2 equally, so fewer rows give taller cells.
            val nRows = (minOf(candList.size, 25) + cols - 1) / cols
            val gridBottom = effH() - 2f
            val cellH = (gridBottom - gridTop) / nRows
            for (i in 0 until minOf(candList.size, 25)) {
                val r = i / cols
                val c = i % cols
                val left = lo + c * cellW + cellW * 0.04f
                val right = lo + (c + 1) * cellW - cellW * 0.04f
                val top = gridTop + r * cellH
                val rect = RectF(left, top + cellH * 0.06f, right, top + cellH * 0.94f)
                val t = CandCell(candList[i], false, false, false, i, i < sentenceCount, false)
                rows.add(rect to t)
                candRects.add(rect to t)
            }
            areaBottom = gridBottom
        }
        // expanded is true only when a grid was added; drawCandidates uses it to pick an opaque
        // background.
        return CandLayout(rows, areaTop, areaBottom, fs, lineH, lo, hi, compZone,
            candExpanded && candList.isNotEmpty())
    }

    /**
     * Draws the background, each pager badge and card, then the composing zone on top. It finishes
     * by comparing the cell texts with lastCandSig so onCandDrawn fires only when the content
     * changes.
     */
    private fun drawCandidates(canvas: Canvas, cl: CandLayout) {
        val r0 = cl.cardH * 0.3f
        val fs = cl.fs
        paint.shader = null
        // The expanded grid gets an opaque background; the collapsed dark background uses color 0,
        // which draws nothing visible.
        paint.color = if (cl.expanded && dark) 0xFF1B2B40.toInt() else if (cl.expanded) 0xFFFFFFFF.toInt() else if (dark) 0 else 0xF7FFFFFF.toInt()
        dbgClLo = cl.lo
        dbgClTop = cl.areaTop
        dbgClBot = cl.areaBottom
        dbgClAlpha = paint.alpha
        // Corner radius follows card height, so the row and grid scale together.
        canvas.drawRoundRect(RectF(cl.lo, cl.areaTop, cl.hi, cl.areaBottom), cl.cardH * 0.35f, cl.cardH * 0.35f, paint)
        for ((rect, t) in cl.rows) {
            // Badges have their own transparent fill and accent text and skip the card styling
            // below.
            if (t.isPage) {
                paint.shader = null
                paint.color = if (dark) 0xFF163247.toInt() else 0x66FFFFFF
                canvas.drawRoundRect(rect, r0, r0, paint)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = fs * 0.1f
                paint.color = if (dark) 0 else cAccent
                paint.alpha = 255
                canvas.drawRoundRect(rect, r0, r0, paint)
                paint.style = Paint.Style.FILL
                badgePaint.color = cAccent
                badgePaint.alpha = 255
                canvas.drawText(t.text, rect.centerX(), rect.centerY() + fs * 0.3f, badgePaint)
                continue
            }
            // The first candidate's text is passed so drawCard can highlight matching cards.
            drawCard(canvas, rect, t, fs, r0, candList.firstOrNull())
        }
        paint.alpha = 255
        // Drawn after the cards so its border stays on top if it meets a card edge.
        cl.compZone?.let { (rect, t) ->
            /* 拼音编码区:左对齐,过长时逐步缩字号 */
            paint.shader = null; paint.pathEffect = null
            paint.color = if (dark) 0xFF0D2135.toInt() else 0xFFF2F5F9.toInt()
            canvas.drawRoundRect(rect, r0, r0, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = fs * 0.12f
            paint.color = if (dark) 0 else cAccent
            paint.alpha = 255
            dbgCzPaintAlpha = paint.alpha
            dbgCzStrokeDrawn++
            canvas.drawRoundRect(rect, r0, r0, paint)
            paint.style = Paint.Style.FILL
            // Starts at 1.3× the candidate size, capped at 46, and shrinks 1px at a time until the
            // text fits with half a font of padding, stopping at 11px.
            var ts = (fs * 1.3f).coerceAtMost(46f)
            textPaint.textSize = ts
            while (ts > 11f && textPaint.measureText(t.text) > rect.width() - ts * 0.6f) {
                ts -= 1f
                textPaint.textSize = ts
            }
            textPaint.alpha = 255
            dbgCzTextAlpha = textPaint.alpha
            textPaint.color = cAccent
            // textPaint is shared and every other caller expects centered text, so the left
            // alignment used here is put back afterward.
            val align = textPaint.textAlign
            textPaint.textAlign = Paint.Align.LEFT
            canvas.drawText(t.text, rect.left + ts * 0.5f, rect.centerY() + ts * 0.35f, textPaint)
            textPaint.textAlign = align
        }
        /* 候选内容变化时通知一次 */
        val sb = StringBuilder()
        // Signature is the cell texts in layout order, so a change in content or order fires
        // onCandDrawn.
        for ((_, t) in candRects) sb.append(t.text).append('|')
        val sig = sb.toString()
        if (sig != lastCandSig) {
            lastCandSig = sig
            onCandDrawn?.invoke()
        }
    }

    /**
     * Draws a card with a shadow offset 0.22 font down, a fill and stroke by kind, the truncated
     * text, a sentence underline, an association dot and a number badge.
     */
    private fun drawCard(canvas: Canvas, rect: RectF, t: CandCell, fs: Float, r0: Float, first: String?) {
        paint.shader = null
        paint.color = 0x33000000
        canvas.drawRoundRect(RectF(rect.left + 1f, rect.top + fs * 0.22f, rect.right + 1f, rect.bottom + fs * 0.22f), r0, r0, paint)
        // Any non-composing, non-association card whose text equals the first candidate is
        // highlighted, including its repeat in the expanded grid.
        val highlight = !t.isComposing && !t.isAssoc && t.text == first
        paint.color = when {
            t.isComposing -> if (dark) 0xFF0D2135.toInt() else 0xFFE8E8F0.toInt()
            highlight -> if (dark) 0xFF2C5F8F.toInt() else cWhite
            t.isAssoc -> if (dark) 0xFF1B3A56.toInt() else cWhite
            else -> if (dark) 0xFF163247.toInt() else cWhite
        }
        canvas.drawRoundRect(rect, r0, r0, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = (if (!highlight && !t.isAssoc) 0.08f else 0.13f) * fs
        // Composing cards get stroke color 0 and no outline.
        paint.color = if (highlight || t.isAssoc) cAccent
            else if (!t.isComposing) (if (dark) 0x40FFFFFF else 0x26C0C6D0)
            else 0
        paint.alpha = 255
        if (!t.isComposing) canvas.drawRoundRect(rect, r0, r0, paint)
        paint.style = Paint.Style.FILL
        textPaint.textSize = fs
        textPaint.color = if (!highlight && !t.isComposing) (if (dark) 0xFFFFFFFF.toInt() else cCandText) else cAccent
        textPaint.alpha = 255
        /* 超宽时截断并加省略号 */
        var text = t.text
        // Drops trailing characters until text plus ellipsis fits the card minus half a font,
        // keeping at least one character. The ellipsis is added only when something was dropped.
        while (text.length > 1 && textPaint.measureText(text + "…") > rect.width() - fs * 0.5f) text = text.dropLast(1)
        if (text != t.text) text += "…"
        canvas.drawText(text, rect.centerX(), rect.centerY() + fs * 0.35f, textPaint)
        // Sentence candidates get a thin accent bar near the bottom edge.
        if (t.isSentence) {
            paint.color = cAccent
            paint.alpha = 255
            canvas.drawRoundRect(RectF(rect.left + fs * 0.6f, rect.bottom - fs * 0.34f, rect.right - fs * 0.6f, rect.bottom - fs * 0.2f), fs * 0.07f, fs * 0.07f, paint)
        }
        if (t.isAssoc) {
            paint.color = cAccent
            paint.alpha = 255
            canvas.drawCircle(rect.left + fs * 0.45f, rect.top + fs * 0.55f, fs * 0.16f, paint)
        }
        if (!t.isComposing && !t.isAssoc) {
            // Badges show the 1-based list position, so index 0 shows "1". Entries with index −1
            // get 0 and no badge.
            val idx = candIndexFor(t)
            if (idx > 0) {
                /* 右上角序号徽标 */
                val bx = rect.right - fs * 0.52f
                val by = rect.top + fs * 0.52f
                paint.color = if (highlight) cAccent else 0x1F000000
                canvas.drawCircle(bx, by, fs * 0.34f, paint)
                badgePaint.textSize = fs * 0.48f
                badgePaint.color = cWhite
                canvas.drawText(idx.toString(), bx, by + fs * 0.17f, badgePaint)
            }
        }
    }

    /**
     * Converts a CandCell index to the number shown on its badge, with 0 meaning no badge.
     */
    private fun candIndexFor(t: CandCell): Int = if (t.index >= 0) t.index + 1 else 0

    /**
     * First match in candRects order wins, so row cells and badges beat grid cells that overlap
     * them.
     */
    private fun hitCandidate(x: Float, y: Float): CandCell? {
        for ((rect, t) in candRects) if (rect.contains(x, y)) return t
        return null
    }

    /**
     * 1 and 2 have their own labels; 0 and any other value show the default.
     */
    private fun capsLabel(): String = when (capsState) { 1 -> "A"; 2 -> "⇧A"; else -> "Aa" }

    /** 记下注入手势的落点,窗口期内同位置的触摸视为回流 */
    private fun markGestureEcho(x: Float, y: Float, windowMs: Long) {
        // Injected gestures come in screen coordinates; subtracting the view's on-screen origin
        // makes them comparable with event.x and event.y.
        val loc = IntArray(2)
        getLocationOnScreen(loc)
        gestureEchoX = x - loc[0]
        gestureEchoY = y - loc[1]
        gestureEchoUntil = SystemClock.uptimeMillis() + windowMs
        dbgEchoMarked++
    }

    /**
     * Echo if the deadline has not passed and the touch is within 24px on both axes of the marked
     * point.
     */
    private fun isGestureEcho(x: Float, y: Float): Boolean =
        SystemClock.uptimeMillis() < gestureEchoUntil && abs(x - gestureEchoX) < 24f && abs(y - gestureEchoY) < 24f

    /**
     * Lets an external caller have its next injected touch treated as an echo.
     */
    fun forceEchoOnce() { forceEchoTouch = true }

    /**
     * Marks the echo window before injecting, so the resulting touch on this view arrives while
     * the window is open. A missing service or a failed click goes to notifyGestureFailed.
     */
    fun dispatchClick(x: Float, y: Float): Boolean {
        val svc = screenPointerSvc
        if (svc == null) { notifyGestureFailed(); return false }
        markGestureEcho(x, y, 400L)
        dbgClicks++
        val ok = svc.clickAt(x, y)
        if (!ok) notifyGestureFailed()
        return ok
    }

    fun dispatchLongPress(x: Float, y: Float): Boolean {
        val svc = screenPointerSvc
        if (svc == null) { notifyGestureFailed(); return false }
        // Long presses get a longer 950ms window, since the injected gesture itself lasts longer
        // than a click.
        markGestureEcho(x, y, 950L)
        val ok = svc.longPressAt(x, y)
        if (!ok) notifyGestureFailed()
        return ok
    }

    /** 每次进入指针模式只通知一次失败 */
    private fun notifyGestureFailed() {
        // Later failures in the same session are ignored until togglePointerMode turns the mode on
        // again.
        if (pointerFailNotified) return
        pointerFailNotified = true
        onPointerGestureFailed?.invoke()
    }

    // 全屏光标:服务在屏幕坐标绘制与注入手势
    private val screenPointerSvc: PointerService? get() =
        try { PointerService.getInstance() } catch (e: Exception) { null }
    /**
     * The getter calls PointerService.getInstance each time, treating any exception as absent, so
     * availability can change between calls.
     */
    val pointerSvcAvailable: Boolean get() = screenPointerSvc != null
    /**
     * Display size bounds the screen cursor in MOVE.
     */
    private val scrW get() = resources.displayMetrics.widthPixels.toFloat()
    private val scrH get() = resources.displayMetrics.heightPixels.toFloat()

    /**
     * Flips pointer mode, reports it, and places the cursor: on the screen service at horizontal
     * center and 35% down, or in the view's center when there is no service. Leaving the mode
     * hides the service cursor.
     */
    fun togglePointerMode() {
        pointerMode = !pointerMode
        dbgToggles++
        if (pointerMode) pointerFailNotified = false
        onPointerModeChanged?.invoke(pointerMode)
        // The callback runs before the cursor is placed, so a listener sees the new mode first.
        if (pointerMode) {
            val svc = screenPointerSvc
            if (svc != null) {
                cursorSX = scrW / 2f
                cursorSY = scrH * 0.35f
                svc.showCursor(cursorSX, cursorSY)
            } else {
                cursorX = width / 2f
                cursorY = height / 2f
            }
        } else {
            screenPointerSvc?.hideCursor()
        }
        invalidate()
    }

    /** View 内光标:高亮光标下的键并画箭头 */
    private fun drawPointerCursor(canvas: Canvas) {
        // In-view fallback cursor: highlights the key under it with an outline 5px larger than the
        // key, then draws an arrow 24px to scale with its tip at the cursor point.
        val k = hitKey(cursorX, cursorY)
        if (k != null) {
            val cx = k.cx + keyOxX(); val cy = k.cy + keyOyY()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 5f
            paint.color = cAccent
            paint.alpha = 220
            if (k.hexR > 0f) {
                paint.pathEffect = CornerPathEffect(k.hexR * 0.18f)
                // Hex keys get a rounded hex outline; every other shape gets a circle of radius +
                // 5.
                buildHexPath(cx, cy, k.hexR + 5f, k.hexFlat)
                canvas.drawPath(hexPath, paint)
                paint.pathEffect = null
            } else {
                canvas.drawCircle(cx, cy, k.radius + 5f, paint)
            }
            paint.style = Paint.Style.FILL
            paint.alpha = 255
        }
        val s = 24f
        paint.color = cAccent
        paint.alpha = 255
        val p = Path()
        p.moveTo(cursorX, cursorY)
        p.lineTo(cursorX, cursorY + s * 1.6f)
        p.lineTo(cursorX + s * 0.5f, cursorY + s * 1.2f)
        p.lineTo(cursorX + s * 0.9f, cursorY + s * 2f)
        p.lineTo(cursorX + s * 1.3f, cursorY + s * 1.85f)
        p.lineTo(cursorX + s * 0.9f, cursorY + s * 1f)
        p.lineTo(cursorX + s * 1.3f, cursorY + s * 0.9f)
        p.close()
        canvas.drawPath(p, paint)
        paint.alpha = 255
    }

    /**
     * ACTION_DOWN checks in a fixed priority: pointer mode, candidate cell, open candidate panel,
     * candidate row band, handle, then keys. The first match sets the touch's mode. MOVE and UP
     * then test modes in their own fixed order, so a touch stays in the mode it started with.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The same test feeds the counter and touchIsEcho; it runs before forceEchoTouch
                // is consumed below.
                if (forceEchoTouch || pointerMode && isGestureEcho(x, y)) dbgEchoDowns++
                touchIsEcho = forceEchoTouch || pointerMode && isGestureEcho(x, y)
                forceEchoTouch = false
                // In pointer mode a press on the mouse key is handled like an echo, so it reaches
                // normal key handling instead of steering the cursor.
                if (pointerMode && !touchIsEcho && hitKey(x, y)?.type == KeyType.MOUSE) touchIsEcho = true
                // A non-echo touch in pointer mode only moves the cursor. It never presses keys or
                // candidates.
                if (pointerMode && !touchIsEcho) {
                    /* 指针模式:按住不动 550ms 视为长按 */
                    ptrLastX = x; ptrLastY = y
                    ptrMoved = false
                    ptrDownAt = SystemClock.uptimeMillis()
                    longPressFired = false
                    // The runnable captures this sequence number. Any later up or cancel bumps
                    // ptrSeq, so a stale timer sees a mismatch and does nothing.
                    ptrSeq++
                    val seq = ptrSeq
                    // Fires 550ms later only if still in pointer mode, with no large MOVE step and
                    // no long press already sent, then injects at the screen cursor.
                    handler.postDelayed({
                        if (ptrSeq == seq && pointerMode && !ptrMoved && !longPressFired) {
                            longPressFired = true
                            dispatchLongPress(cursorSX, cursorSY)
                        }
                    }, 550L)
                    return true
                }
                val hH = height * HANDLE_RATIO
                val handleTop = handleTopY()
                // Candidates are tested before the handle and keys, so a cell overlapping either
                // takes the touch.
                val candHit = hitCandidate(x, y)
                if (candHit != null) {
                    candPickCell = candHit
                    dbgCandHits++
                    candSwipeDone = false
                    candSwipeActive = true
                    candSwipeX = x; candSwipeY = y
                    pressedId = null
                    invalidate()
                    return true
                }
                /* 展开面内的空白处也可滑动 */
                if (candExpanded && candRects.size >= 2 && x >= 0f && y >= 0f) {
                    // Anywhere between the panel's top and bottom counts, even gaps between cells,
                    // so vertical swipes work across the whole grid.
                    val panelBottom = candRects.maxOf { it.first.bottom }
                    val panelTop = candRects.minOf { it.first.top }
                    if (y in panelTop..panelBottom) {
                        candSwipeActive = true
                        candSwipeDone = false
                        candSwipeX = x; candSwipeY = y
                        return true
                    }
                }
                /* 横排条上下各放宽 8px */
                if (candAboveKeys && !candExpanded && candRects.isNotEmpty()) {
                    // The 8px tolerance above and below the row catches swipes that begin just off
                    // the cells.
                    val rowTop = candRects.minOf { it.first.top }
                    val rowBot = candRects.maxOf { it.first.bottom }
                    if (y >= rowTop - 8f && y <= rowBot + 8f) {
                        candSwipeActive = true
                        candSwipeDone = false
                        candSwipeX = x; candSwipeY = y
                        return true
                    }
                }
                // Vertical band only; the whole view width acts as the handle.
                if (y >= handleTop && y <= handleTop + hH) {
                    kbdDragging = true
                    kbdDragStartY = y
                    kbdDragStartUnitY = unitY
                    kbdDragStartX = x
                    kbdDragStartUnitX = unitX
                    invalidate()
                    return true
                }
                // A touch on empty space is consumed and leaves no state behind.
                val k = hitKey(x, y) ?: return true
                pressedId = k.id
                showPopup(k.id)
                lastTapAlt = false
                downX = x; downY = y
                glidePendingKey = null
                // Only letters with an alternate label can pick it by swiping up.
                altBaseKey = if (k.type == KeyType.LETTER && k.altLabel.isNotEmpty()) k else null
                /* 650ms 内再次按下同一字母键:进入滑行(有副选的键等移动后再决定) */
                if (glideEnabled && k.type == KeyType.LETTER) {
                    // Second press on the same letter within 650ms of the last tap starts a glide.
                    // Keys with an alternate wait in glidePendingKey because an upward swipe must
                    // still be able to select the alternate.
                    if (k.id == glideTapKey?.id && SystemClock.uptimeMillis() - glideTapAt < 650L) {
                        // glideTapKey is cleared in both branches, so a third quick press does not
                        // start another glide.
                        if (k.altLabel.isNotEmpty()) {
                            glideTapKey = null
                            glidePendingKey = k
                        } else {
                            glideTapKey = null
                            dragging = null
                            glideMode = true
                            glidePath.clear()
                            glidePath.add(k)
                            glideLastKey = k
                            onGlideStart?.invoke(k)
                        }
                        invalidate()
                        return true
                    }
                }
                // Delete arms repetition after 500ms; moving 14px first turns the press into a key
                // drag instead.
                if (k.type == KeyType.DELETE) {
                    longPressDelete = k
                    longDeleteFired = false
                    deleteRepeatCount = 0
                    lastRepeatAt = 0L
                    handler.postDelayed({ startLongDelete(k) }, 500L)
                    dragStartX = x; dragStartY = y
                } else if (k.type == KeyType.SPACE) {
                    // Holding space 600ms fires onHandSwitch unless a swipe or drag cleared the
                    // flag first. With adjustable set, space is also armed for dragging.
                    spaceLongPending = true
                    handler.postDelayed({
                        if (spaceLongPending) {
                            spaceLongPending = false
                            dragging = null
                            pressedId = null
                            invalidate()
                            onHandSwitch?.invoke()
                        }
                    }, 600L)
                    dragStartX = x; dragStartY = y
                    spaceTouchKey = k
                    spaceSwipeMode = false
                    // dragging is set right away but the key only moves after 10px. A horizontal
                    // swipe cancels the drag and puts the key back.
                    if (adjustable) {
                        dragging = k
                        keyOriginX = k.cx; keyOriginY = k.cy
                    }
                } else if (k.type == KeyType.CAPS) {
                    // Caps, the language switch, position, settings and the symbol switch each arm
                    // a 600ms long press with its own flag. Moving 14px cancels it and a tap on
                    // release stays possible.
                    capsLongPending = true
                    dragStartX = x; dragStartY = y
                    handler.postDelayed({
                        if (capsLongPending) {
                            capsLongPending = false
                            pressedId = null
                            invalidate()
                            onCapsLock?.invoke()
                        }
                    }, 600L)
                } else if (k.type == KeyType.SWITCH_CN_EN) {
                    // A long press on the language switch calls onUndo, not the switch action.
                    cnenLongPending = true
                    dragStartX = x; dragStartY = y
                    handler.postDelayed({
                        if (cnenLongPending) {
                            cnenLongPending = false
                            pressedId = null
                            invalidate()
                            onUndo?.invoke()
                        }
                    }, 600L)
                } else if (k.type == KeyType.POSITION) {
                    posLongPending = true
                    dragStartX = x; dragStartY = y
                    handler.postDelayed({
                        if (posLongPending) {
                            posLongPending = false
                            pressedId = null
                            invalidate()
                            onOpenSettings?.invoke()
                        }
                    }, 600L)
                } else if (k.type == KeyType.SETTINGS) {
                    setLongPending = true
                    dragStartX = x; dragStartY = y
                    handler.postDelayed({
                        if (setLongPending) {
                            setLongPending = false
                            pressedId = null
                            invalidate()
                            onOpenSettings?.invoke()
                        }
                    }, 600L)
                } else if (k.type == KeyType.SWITCH_SYM_NUM) {
                    symLongPending = true
                    dragStartX = x; dragStartY = y
                    handler.postDelayed({
                        if (symLongPending) {
                            symLongPending = false
                            pressedId = null
                            invalidate()
                            onSymNumLongPress?.invoke()
                        }
                    }, 600L)
                } else if (adjustable && k.altLabel.isEmpty() && k.type != KeyType.SWITCH_CN_EN && k.type != KeyType.SWITCH_SYM_NUM) {
                    // In adjustable mode a plain key becomes draggable. armLetterLongPress does
                    // nothing unless letterLongEnabled is set.
                    dragging = k
                    dragStartX = x; dragStartY = y
                    keyOriginX = k.cx; keyOriginY = k.cy
                    armLetterLongPress(k)
                } else if (letterLongEnabled && k.type == KeyType.LETTER && k.altLabel.isEmpty()) {
                    // Without adjustable mode, only plain letters can arm a long press.
                    armLetterLongPress(k)
                }
                invalidate()
                return true
            }
            // Release resolves the touch in order: pointer mode, glide, pending alternate key,
            // space swipe, candidate, handle, delete, dragged key, plain press. Each branch
            // returns, so only one resolution runs. ACTION_CANCEL takes the same path.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pinchActive = false
                candSwipeActive = false
                // The preview is hidden at once, not at its 650ms deadline.
                popupUntil = 0L
                popupKeyId = null
                val wasEcho = touchIsEcho
                touchIsEcho = false
                // Pointer-mode release returns before the handler is cleared. A queued long press
                // is stopped by the ptrSeq bump instead.
                if (pointerMode && !wasEcho) {
                    val svc = screenPointerSvc
                    ptrSeq++
                    if (svc != null) {
                        // With the service, a short still touch becomes an injected click at the
                        // screen cursor, unless a long press was already sent.
                        if (event.actionMasked == MotionEvent.ACTION_UP && !ptrMoved && !longPressFired) dispatchClick(cursorSX, cursorSY)
                    } else if (event.actionMasked == MotionEvent.ACTION_UP && ptrMoved) {
                        /* 无服务:在光标下的键上抬起即点键 */
                        val k = hitKey(cursorX, cursorY)
                        // The nearest-key and range values below feed only the debug log line; the
                        // tap uses hitKey's result.
                        val oy = keyOyY()
                        val yy = cursorY - oy
                        val near = keys.minByOrNull { val dx = cursorX - it.cx; val dyy = yy - it.cy; dx * dx + dyy * dyy }
                        val nd = near?.let { sqrt((cursorX - it.cx) * (cursorX - it.cx) + (yy - it.cy) * (yy - it.cy)) }
                        val lh = keys.firstOrNull { it.id == "L:h" }
                        val kminx = keys.minOfOrNull { it.cx }
                        val kmaxx = keys.maxOfOrNull { it.cx }
                        val kminy = keys.minOfOrNull { it.cy }
                        val kmaxy = keys.maxOfOrNull { it.cy }
                        if (debugTouchLog) {
                            Log.i("SFTOUCH", "POINTER_UP cursor=(${cursorX.toInt()},${cursorY.toInt()}) keys=${keys.size} L:h=(${lh?.cx?.toInt()},${lh?.cy?.toInt()}) cxRange=(${kminx?.toInt()},${kmaxx?.toInt()}) cyRange=(${kminy?.toInt()},${kmaxy?.toInt()}) oy=$oy yy=${yy.toInt()} nearId=${near?.id} nearDist=${nd?.toInt()} key=${k?.id}")
                        }
                        if (k != null) onKeyTap?.invoke(k)
                    }
                    pressedId = null
                    invalidate()
                    return true
                }
                // Clears every queued action: long-press timers, delete repetition, popup expiry
                // and any synthetic up still waiting from tapKeyById.
                handler.removeCallbacksAndMessages(null)
                // The glide ends with its path length; no tap is sent for the last key.
                if (glideMode) {
                    glideMode = false
                    val gsz = glidePath.size
                    glidePath.clear()
                    glideLastKey = null
                    onGlideEnd?.invoke(gsz)
                    invalidate()
                    return true
                }
                // A double-tapped key with an alternate that was released before moving far enough
                // becomes a plain tap. lastTapAlt tells the listener whether an upward swipe chose
                // the alternate.
                val pend = glidePendingKey
                glidePendingKey = null
                altBaseKey = null
                if (pend != null) {
                    if (event.actionMasked == MotionEvent.ACTION_UP) onKeyTap?.invoke(pend)
                    pressedId = null
                    invalidate()
                    return true
                }
                // A swipe already sent its steps during MOVE, so release only clears state.
                if (spaceSwipeMode) {
                    spaceSwipeMode = false
                    spaceTouchKey = null
                    dragging = null
                    pressedId = null
                    invalidate()
                    return true
                }
                spaceTouchKey = null
                // candPickCell survives only if no swipe cleared it. Toggle taps flip expansion and
                // force a layout rebuild; pager badges page; other cells are picked.
                val candHit = candPickCell
                candPickCell = null
                if (candHit != null && event.actionMasked == MotionEvent.ACTION_UP) {
                    if (candHit.isToggle) {
                        candExpanded = !candExpanded
                        candCacheKey = ""
                        onCandExpandedChanged?.invoke(candExpanded)
                        candPickCell = null
                        invalidate()
                        return true
                    }
                    if (candHit.isPage) {
                        if (candHit.isPagePrev) onCandidatePrev?.invoke() else onCandidatePage?.invoke()
                    } else {
                        onCandidatePick?.invoke(candHit.index, candHit.text, candHit.isComposing, candHit.isAssoc)
                    }
                    pressedId = null
                    invalidate()
                    return true
                }
                // Both units are reported at release, not during the drag.
                if (kbdDragging) {
                    kbdDragging = false
                    onKeyboardMoved?.invoke(unitY)
                    onKeyboardMovedX?.invoke(unitX)
                    invalidate()
                    return true
                }
                // Clearing the flags makes any long-press runnable that still runs do nothing.
                spaceLongPending = false
                capsLongPending = false
                cnenLongPending = false
                posLongPending = false
                symLongPending = false
                letterLongPending = false
                setLongPending = false
                // If repetition already began, the deletions were sent then and release adds none;
                // a short press sends exactly one.
                val lp = longPressDelete
                longPressDelete = null
                if (lp != null) {
                    if (!longDeleteFired && event.actionMasked == MotionEvent.ACTION_UP) onKeyTap?.invoke(lp)
                    longDeleteFired = false
                    deleteRepeatCount = 0
                    pressedId = null
                    invalidate()
                    return true
                }
                // MOVE only moves a key after 10px, so a moved key always exceeds the 2px test
                // here and saves its offset. An unmoved key counts as a tap, and letters are
                // recorded for double-tap glide.
                val d = dragging
                if (d != null) {
                    val dx = d.cx - keyOriginX
                    val dy = d.cy - keyOriginY
                    dragging = null
                    if (abs(dx) > 2f || abs(dy) > 2f) {
                        onOffsetSaved?.invoke(d.id, dx, dy)
                    } else {
                        if (d.type == KeyType.LETTER) {
                            glideTapKey = d
                            glideTapAt = SystemClock.uptimeMillis()
                        }
                        onKeyTap?.invoke(d)
                    }
                    pressedId = null
                    invalidate()
                    return true
                }
                // pressedId follows the finger during MOVE, so the tap goes to the key under the
                // finger at release, not the one first pressed.
                val id = pressedId
                val k = if (id != null) keys.firstOrNull { it.id == id } else null
                pressedId = null
                invalidate()
                if (k != null) dbgKeyTaps++
                if (k != null && k.type == KeyType.LETTER) {
                    glideTapKey = k
                    glideTapAt = SystemClock.uptimeMillis()
                }
                k?.let { onKeyTap?.invoke(it) }
                return true
            }
            // MOVE serves one mode per event, in order: pinch, pointer cursor, candidate swipe,
            // glide, alternate/pending key, handle, delete, space swipe, key drag, long-press
            // cancels, then hover tracking.
            MotionEvent.ACTION_MOVE -> {
                // Scale is startScale × current distance ÷ start distance, clamped to 0.6–1.8.
                // Example: 1.0 with the fingers going from 200 to 300px → 1.5.
                if (pinchActive) {
                    if (event.pointerCount >= 2) {
                        val dx = event.getX(1) - event.getX(0)
                        val dy = event.getY(1) - event.getY(0)
                        val dist = hypot(dx, dy).coerceAtLeast(1f)
                        val ns = (pinchStartScale * dist / pinchStartDist).coerceIn(0.6f, 1.8f)
                        // Changes under 0.02 are ignored to avoid flooding the listener with tiny
                        // updates.
                        if (abs(ns - keyScale) >= 0.02f) {
                            keyScale = ns
                            onKeyScaleChange?.invoke(ns)
                        }
                    }
                    return true
                }
                // Cursor motion is finger motion × PTR_GAIN (1.6). The screen cursor is clamped to
                // the display, the fallback to the view.
                if (pointerMode && !touchIsEcho) {
                    val dx = (x - ptrLastX) * PTR_GAIN
                    val dy = (y - ptrLastY) * PTR_GAIN
                    // The 14px test compares against the previous event, so slow movement in small
                    // steps never sets ptrMoved.
                    if (abs(x - ptrLastX) > 14f || abs(y - ptrLastY) > 14f) ptrMoved = true
                    ptrLastX = x; ptrLastY = y
                    val svc = screenPointerSvc
                    if (svc != null) {
                        cursorSX = (cursorSX + dx).coerceIn(0f, scrW)
                        cursorSY = (cursorSY + dy).coerceIn(0f, scrH)
                        svc.moveCursor(cursorSX, cursorSY)
                    } else {
                        cursorX = (cursorX + dx).coerceIn(0f, width.toFloat())
                        cursorY = (cursorY + dy).coerceIn(0f, height.toFloat())
                    }
                    invalidate()
                    return true
                }
                /* 候选区滑动:每次触摸只触发一次 */
                if (candSwipeActive && !candSwipeDone) {
                    // A swipe needs more than 24px on its dominant axis and fires once per touch.
                    // It clears the pick, so release selects nothing.
                    val dx = x - candSwipeX
                    val dy = y - candSwipeY
                    val horiz = abs(dx) > 24f && abs(dx) > abs(dy)
                    val vert = abs(dy) > 24f && abs(dy) > abs(dx)
                    if (horiz || vert) {
                        candSwipeDone = true
                        candPickCell = null
                        pressedId = null
                        // In the row layout with the grid open, vertical swipes scroll (down +1,
                        // up −1) and a left swipe collapses. Closed, a downward swipe opens the
                        // grid and a horizontal swipe pages.
                        if (candAboveKeys) {
                            if (candExpanded && candList.isNotEmpty()) {
                                if (vert) {
                                    onCandidateScroll?.invoke(if (dy > 0f) 1 else -1)
                                } else if (dx < 0f) {
                                    candExpanded = false
                                    candCacheKey = ""
                                    onCandExpandedChanged?.invoke(false)
                                }
                            } else if (vert && dy > 0f) {
                                candExpanded = true
                                candCacheKey = ""
                                onCandExpandedChanged?.invoke(true)
                            } else if (horiz) {
                                if (dx < 0f) onCandidatePage?.invoke() else onCandidatePrev?.invoke()
                            }
                        } else if (vert) {
                            onCandidateScroll?.invoke(if (dy > 0f) 1 else -1)
                        } else if (horiz) {
                            if (dx < 0f) onCandidatePage?.invoke() else onCandidatePrev?.invoke()
                        }
                        invalidate()
                        return true
                    }
                }
                // Adds each letter the finger reaches once. Keys already in the path, and the key
                // just left, are ignored.
                if (glideMode) {
                    val k = hitKey(x, y)
                    if (k != null && k.type == KeyType.LETTER && k.id != glideLastKey?.id && glidePath.none { it.id == k.id }) {
                        glidePath.add(k)
                        glideLastKey = k
                        onGlideLetter?.invoke(k)
                        invalidate()
                    }
                    return true
                }
                // Up-swipe threshold is 0.7 hexR with vertical movement dominant. Example: hexR 60
                // → dy ≤ −42. For a key with hexR 0 the threshold is 0, so any upward-dominant
                // move counts.
                val ab = altBaseKey
                if (ab != null) {
                    val dx = x - downX
                    val dy = y - downY
                    /* 上滑超过 0.7 个半径:取副选 */
                    if (dy <= -ab.hexR * 0.7f && abs(dy) > abs(dx)) {
                        // The base key stays pressed, so release taps it with lastTapAlt set for
                        // the listener.
                        lastTapAlt = true
                        glidePendingKey = null
                        pressedId = ab.id
                        invalidate()
                        return true
                    }
                    // A pending double-tapped key starts a glide once the finger moves 0.35 hexR
                    // sideways or downward. Example: hexR 60 → 21px. An upward move is left to the
                    // alternate test above.
                    val pend = glidePendingKey
                    if (pend != null) {
                        if (abs(dx) > ab.hexR * 0.35f || dy > ab.hexR * 0.35f) {
                            glideTapKey = null
                            glidePendingKey = null
                            altBaseKey = null
                            glideMode = true
                            glidePath.clear()
                            glidePath.add(pend)
                            glideLastKey = pend
                            onGlideStart?.invoke(pend)
                        }
                        invalidate()
                        return true
                    }
                }
                // Maps finger movement into units of travel. Example: travel 500, drag 100px down
                // from 0.5 → 0.7. Horizontal movement only applies when there is more than 1px of
                // room.
                if (kbdDragging) {
                    val travel = dragTravelPx()
                    unitY = if (travel > 0f) (kbdDragStartUnitY + (y - kbdDragStartY) / travel).coerceIn(0f, 1f) else unitY
                    val shiftX = hTravel()
                    if (shiftX > 1f) unitX = (kbdDragStartUnitX + (x - kbdDragStartX) / shiftX).coerceIn(0f, 1f)
                    invalidate()
                    return true
                }
                val lp = longPressDelete
                if (lp != null) {
                    // Once repetition runs, movement is ignored until release.
                    if (longDeleteFired) return true
                    /* 移动超过阈值:取消连删,转为拖动退格键 */
                    if (abs(x - dragStartX) > 14f || abs(y - dragStartY) > 14f) {
                        // Moving 14px before repetition starts cancels it. The delete key then
                        // becomes draggable in adjustable mode, or the touch simply ends without a
                        // delete.
                        handler.removeCallbacksAndMessages(null)
                        longPressDelete = null
                        if (adjustable) {
                            dragging = lp
                            dragStartX = x; dragStartY = y
                            keyOriginX = lp.cx; keyOriginY = lp.cy
                        }
                    }
                    return true
                }
                val stk = spaceTouchKey
                // A mostly horizontal move of more than 14px turns the space press into cursor
                // swiping and cancels its long press and drag.
                if (stk != null && !spaceSwipeMode && abs(x - dragStartX) > 14f && abs(x - dragStartX) > abs(y - dragStartY)) {
                    /* 空格横扫:放回被拖动的空格键 */
                    spaceSwipeMode = true
                    // The dragged space key goes back to its origin, since the swipe must not
                    // leave it displaced.
                    spaceLongPending = false
                    dragging?.let { it.cx = keyOriginX; it.cy = keyOriginY }
                    dragging = null
                    spaceSwipeRefX = x
                    invalidate()
                    return true
                }
                if (spaceSwipeMode && stk != null) {
                    /* 每移动半个键距发一步 */
                    val step = (if (stk.hexR > 0f) stk.hexR else stk.radius) * 0.5f
                    // One step per half key radius, and fast moves send several at once. Example:
                    // radius 40 → step 20; a move of 65px right sends three steps and advances the
                    // reference by 60. Right sends false, left sends true.
                    while (step > 0f && x - spaceSwipeRefX > step) {
                        spaceSwipeRefX += step
                        onSpaceSwipe?.invoke(false)
                    }
                    while (step > 0f && spaceSwipeRefX - x > step) {
                        spaceSwipeRefX -= step
                        onSpaceSwipe?.invoke(true)
                    }
                    invalidate()
                    return true
                }
                val d = dragging
                if (d != null) {
                    val ndx = x - dragStartX
                    val ndy = y - dragStartY
                    // A 10px dead zone stops small tremors from moving keys. Crossing it cancels
                    // the space and letter long presses.
                    if (abs(ndx) > 10f || abs(ndy) > 10f) {
                        spaceLongPending = false
                        letterLongPending = false
                        d.cx = keyOriginX + ndx
                        d.cy = keyOriginY + ndy
                        invalidate()
                    }
                    return true
                }
                if (capsLongPending) {
                    // Moving 14px cancels a pending long press. Clearing the handler also drops
                    // every other queued action, including the popup expiry.
                    if (abs(x - dragStartX) > 14f || abs(y - dragStartY) > 14f) {
                        capsLongPending = false
                        handler.removeCallbacksAndMessages(null)
                    }
                    return true
                }
                if (cnenLongPending) {
                    if (abs(x - dragStartX) > 14f || abs(y - dragStartY) > 14f) {
                        cnenLongPending = false
                        handler.removeCallbacksAndMessages(null)
                    }
                    return true
                }
                if (posLongPending) {
                    if (abs(x - dragStartX) > 14f || abs(y - dragStartY) > 14f) {
                        posLongPending = false
                        handler.removeCallbacksAndMessages(null)
                    }
                    return true
                }
                if (setLongPending) {
                    if (abs(x - dragStartX) > 14f || abs(y - dragStartY) > 14f) {
                        setLongPending = false
                        handler.removeCallbacksAndMessages(null)
                    }
                    return true
                }
                if (symLongPending) {
                    if (abs(x - dragStartX) > 14f || abs(y - dragStartY) > 14f) {
                        symLongPending = false
                        handler.removeCallbacksAndMessages(null)
                    }
                    return true
                }
                // A touch that started in the candidate panel without a cell hit does not start
                // tracking keys.
                if (candSwipeActive && candPickCell == null) return true
                // Hover tracking moves the press highlight to whatever key is under the finger, or
                // to none.
                val k = hitKey(x, y)
                if (k?.id != pressedId) {
                    pressedId = k?.id
                    invalidate()
                }
                return true
            }
            // A second finger starts a pinch outside pointer mode. The distance is floored at 1 so
            // the scale ratio never divides by zero.
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (!pointerMode && event.pointerCount >= 2) {
                    cancelPendingForPinch()
                    val dx = event.getX(1) - event.getX(0)
                    val dy = event.getY(1) - event.getY(0)
                    pinchStartDist = hypot(dx, dy).coerceAtLeast(1f)
                    pinchStartScale = keyScale
                    pinchActive = true
                }
                return true
            }
            // Lifting one finger ends the pinch; later moves of the remaining finger fall through
            // to hover tracking.
            MotionEvent.ACTION_POINTER_UP -> {
                if (pinchActive) {
                    pinchActive = false
                    pressedId = null
                    invalidate()
                }
                return true
            }
        }
        return true
    }

    /** 无副选的键:按住 600ms 且仍按在该键上时触发长按 */
    private fun armLetterLongPress(k: KeyModel) {
        // Fires after 600ms only if the flag survived and the finger still rests on this key.
        // Hover tracking or dragging away makes the check fail.
        if (!letterLongEnabled) return
        letterLongPending = true
        handler.postDelayed({
            if (letterLongPending && pressedId == k.id) {
                letterLongPending = false
                dragging = null
                pressedId = null
                invalidate()
                onLetterLongPress?.invoke(k)
            }
        }, 600L)
    }

    /**
     * Sends one deletion immediately, then repeatDelete sends another right away and schedules the
     * rest.
     */
    private fun startLongDelete(k: KeyModel) {
        longDeleteFired = true
        deleteRepeatCount = 0
        lastRepeatAt = SystemClock.uptimeMillis()
        onKeyTap?.invoke(k)
        repeatDelete(k)
    }

    /** 连删:间隔随次数递减(60→40→30→24ms),最少等 16ms */
    private fun repeatDelete(k: KeyModel) {
        // Stops as soon as release or a move cleared longPressDelete or replaced it with another
        // key.
        val cur = longPressDelete
        if (cur == null || cur !== k) return
        deleteRepeatCount++
        val interval = when {
            // Nominal interval by count: calls 1–3 use 60ms, 4–9 40ms, 10–19 30ms, 20 and up 24ms.
            deleteRepeatCount < 4 -> 60L
            deleteRepeatCount < 10 -> 40L
            deleteRepeatCount < 20 -> 30L
            else -> 24L
        }
        val now = SystemClock.uptimeMillis()
        // Wait runs from the previous call's time, with a 16ms floor. Trace: T → 60, T+60 → 16,
        // T+76 → 44, T+120 → 16.
        val wait = (lastRepeatAt + interval - now).coerceAtLeast(16L)
        lastRepeatAt = now
        onKeyTap?.invoke(k)
        handler.postDelayed({ repeatDelete(k) }, wait)
    }

    /**
     * Empties the whole handler and resets delete repetition, but clears only the space and caps
     * flags among the long-press guards.
     */
    private fun cancelLongDelete() {
        handler.removeCallbacksAndMessages(null)
        longPressDelete = null
        longDeleteFired = false
        deleteRepeatCount = 0
        spaceLongPending = false
        capsLongPending = false
    }

    /** 先按形状精确命中;否则取 1.4 倍半径内最近的键 */
    private fun hitKey(x: Float, y: Float): KeyModel? {
        // Converts the touch to key-local coordinates by removing both offsets and adding thumb
        // bias. An exact shape hit wins, in list order. Otherwise the nearest enabled center
        // within 1.4× the key size is taken.
        val oy = keyOyY()
        val ox = keyOxX()
        // Bias is added before the shape test, so it moves the probe point, not the keys.
        val hx = x - ox + thumbBiasX
        val hy = y + thumbBiasY
        val yy = hy - oy
        // Disabled keys are skipped in both passes, so touches near them can land on a neighbor.
        for (k in keys) if (k.enabled && shapeContains(k, hx, yy)) return k
        var best: KeyModel? = null
        var bestD2 = Float.MAX_VALUE
        for (k in keys) {
            if (!k.enabled) continue
            val dx = hx - k.cx
            val dy = yy - k.cy
            val d2 = dx * dx + dy * dy
            // Size is floored at 50 so small keys keep a usable reach. Example: radius 40 → 50 →
            // reach 70.
            val a = (if (k.hexR > 0f) k.hexR else k.radius).coerceAtLeast(50f)
            val reach = a * 1.4f
            if (d2 <= reach * reach && d2 < bestD2) {
                best = k
                bestD2 = d2
            }
        }
        return best
    }

    /**
     * Exact shape test in key-local coordinates. Rectangles use rectW/2 and radius as
     * half-extents; circles use the radius.
     */
    private fun shapeContains(k: KeyModel, x: Float, y: Float): Boolean {
        val dx = x - k.cx
        val dy = y - k.cy
        if (k.hexR > 0f) {
            val a = k.hexR
            // Flat-top: |dy| up to a·√3/2, and |dx| allowed up to a − |dy|/√3, narrowing toward
            // the flat top and bottom edges.
            if (k.hexFlat) {
                val ady = abs(dy)
                if (ady > a * 0.8660254f) return false
                return abs(dx) <= a - ady / 1.7320508f
            }
            val ady = abs(dy)
            if (ady > a) return false
            val hw = a * 0.8660254f
            // Pointy-top: full half-width a·√3/2 for |dy| ≤ a/2, then shrinking linearly to 0 at
            // the tip. Example: a 60, dy 45 → 15 × 51.96 / 30 ≈ 26.
            val limit = if (ady <= a * 0.5f) hw else (a - ady) * hw / (a * 0.5f)
            return abs(dx) <= limit
        }
        // Wide keys are treated as plain rectangles; their rounded corners are ignored.
        if (k.rectW > 0f) return abs(dx) <= k.rectW / 2f && abs(dy) <= k.radius
        return dx * dx + dy * dy <= k.radius * k.radius
    }

    /**
     * Runs a synthetic up that is still queued right away, so the previous simulated tap ends
     * before a new one starts.
     */
    fun flushPendingUp() {
        val r = pendingUpRunnable ?: return
        pendingUpRunnable = null
        handler.removeCallbacks(r)
        r.run()
    }

    /** 仿真点键:立即注入按下,110ms 后注入抬起 */
    fun tapKeyById(id: String): Boolean {
        // Builds a real touch at the key's drawn center. The down goes out now and the up 110ms
        // later, the same path a finger would take.
        val k = keys.firstOrNull { it.id == id } ?: return false
        // Key coordinates are local, so both offsets are added to reach view space.
        val oy = keyOyY(); val x = keyOxX() + k.cx; val y = oy + k.cy
        val t0 = SystemClock.uptimeMillis(); val gap = 110L
        val dn = MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0)
        return try {
            // The echo flags are set again after flushing, because the flushed up resets
            // touchIsEcho. The new down is then tagged as an echo even in pointer mode.
            forceEchoTouch = true; flushPendingUp(); forceEchoTouch = true; touchIsEcho = true; dispatchTouchEvent(dn)
            showPopup(id)
            // The up reuses the down time so both events form one gesture.
            val up = MotionEvent.obtain(t0, t0 + gap, MotionEvent.ACTION_UP, x, y, 0)
            // The runnable clears pendingUpRunnable and recycles the up even if dispatch fails.
            val r = Runnable { pendingUpRunnable = null; try { dispatchTouchEvent(up) } catch (_: Exception) {} finally { up.recycle() } }
            pendingUpRunnable = r; handler.postDelayed(r, gap)
            true
        } catch (e: Exception) { Log.w("SFDUMP", "tapKeyById dispatch failed id=$id", e); false } finally { dn.recycle() }
    }

    /**
     * Moves each channel toward 255 by the fraction given. Example: 100 with 0.10 → 115. Color.rgb
     * makes the result opaque, and color 0 is returned unchanged.
     */
    private fun lighten(color: Int, amount: Float): Int {
        if (color == 0) return color
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return Color.rgb((r + (255 - r) * amount).toInt().coerceIn(0, 255),
            (g + (255 - g) * amount).toInt().coerceIn(0, 255),
            (b + (255 - b) * amount).toInt().coerceIn(0, 255))
    }

    /**
     * Scales each channel toward 0 by the fraction given. Example: 200 with 0.06 → 188. The alpha
     * byte is dropped the same way.
     */
    private fun darken(color: Int, amount: Float): Int {
        if (color == 0) return color
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return Color.rgb((r * (1 - amount)).toInt().coerceIn(0, 255),
            (g * (1 - amount)).toInt().coerceIn(0, 255),
            (b * (1 - amount)).toInt().coerceIn(0, 255))
    }
}
