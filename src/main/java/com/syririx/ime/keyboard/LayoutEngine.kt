package com.syririx.ime.keyboard

import android.graphics.PointF
import com.syririx.ime.input.Shuangpin
import com.syririx.ime.model.Hand
import com.syririx.ime.model.KeyModel
import com.syririx.ime.model.KeyType
import com.syririx.ime.model.LayoutMode
import com.syririx.ime.model.Orientation
import kotlin.math.hypot
import kotlin.math.min

/**
 * Layout engine.
 * Coordinates are produced in a canvas of (W, H); hand mirroring = cx -> W - cx.
 */
object LayoutEngine {

    /**
     * √3. A pointy hex of radius a is √3·a wide.
     */
    const val SQ3 = 1.7320508f
    /**
     * Tier bands for tierOf: order index 0–7 is tier 0, 8–16 is tier 1, and the rest or absent
     * (-1) is tier 2. In DESIGN_ORDER, 'j' (7) is tier 0, 'l' (8) tier 1 and 'o' (17) tier 2.
     */
    const val CORE = 8
    const val COMMON = 9
    const val LOW = 9

    // ---- cell counts per row, bottom row -> top row ----
    private val SEMI_PORTRAIT = listOf(2, 3, 5, 6, 6, 6, 5, 3, 2)     // 38 cells
    private val SEMI_LANDSCAPE = listOf(10, 9, 9, 6, 4)               // 38
    private val TRI_PORTRAIT = listOf(4, 7, 8, 7, 5, 3, 2, 2)         // 38
    private val TRI_LANDSCAPE = listOf(12, 9, 9, 5, 3)                // 38

    // cell counts for the fan modes that are not 26-key modes (TRIANGLE and the rest)
    private val SEMI_CPT_PORTRAIT = listOf(4, 6, 7, 8, 7, 6)          // 38 cells
    private val SEMI_CPT_LANDSCAPE = listOf(12, 10, 9, 7)             // 38
    private val TRI_CPT_PORTRAIT = listOf(5, 7, 8, 8, 6, 4)           // 38
    private val TRI_CPT_LANDSCAPE = listOf(11, 10, 9, 8)              // 38

    val QWERTY_ORDER = "qwertyuiopasdfghjklzxcvbnm".toList()

    private val SNAKE_ROWS = 9
    private val SNAKE_26_PORTRAIT = listOf(
        7 to 2, 8 to 1, 8 to 0, 7 to 1, 7 to 0,
        6 to 0, 6 to 1, 6 to 2, 6 to 3, 6 to 4,
        5 to 0, 5 to 1, 5 to 2, 5 to 3, 5 to 4, 5 to 5,
        4 to 5, 4 to 4, 4 to 3, 4 to 1, 4 to 2,
        3 to 3, 3 to 4, 3 to 5,
        2 to 4, 2 to 3,
    )

    // ============================================================
    // Public entry
    // ============================================================
    fun build(
        mode: LayoutMode,
        hand: Hand,
        orientation: Orientation,
        order: List<Char>,
        W: Float,
        H: Float,
        offsets: Map<String, Pair<Float, Float>>,
        isSym: Boolean = false,
        symPage: Int = 0,
        offsetY: Float = 0f,
        dual: Boolean = false,
        symLocked: Boolean = false,
    ): List<KeyModel> {
        // An out-of-range page is clamped to the first or last page.
        val symChars = if (isSym) SYM_PAGES[symPage.coerceIn(0, SYM_PAGES.size - 1)] else null
        // NORMAL is tested first, so it draws its own symbol page. SP12 takes the narrow form only
        // for letters; its symbols go through the fan.
        val keys = when {
            mode == LayoutMode.NORMAL -> buildNormal(W, H, order, symChars, symLocked)
            // SP12 letters use the narrow two-column form
            mode == LayoutMode.SP12 && !isSym -> buildSp12Narrow(W, H, hand)
            else -> {
                // QWERTY / SP26 / SP12 / symbols share the fan engine; the
                // 26-key modes always place letters in the design order.
                val is26 = isSym || mode == LayoutMode.QWERTY || mode == LayoutMode.SP26 || mode == LayoutMode.SP12
                val portrait = orientation == Orientation.PORTRAIT
                val profile = if (is26) {
                    if (portrait) SEMI_PORTRAIT else SEMI_LANDSCAPE
                } else if (mode == LayoutMode.TRIANGLE) {
                    if (portrait) TRI_CPT_PORTRAIT else TRI_CPT_LANDSCAPE
                } else {
                    if (portrait) SEMI_CPT_PORTRAIT else SEMI_CPT_LANDSCAPE
                }
                // In 26-key modes the caller's order is ignored for both placement and tiers;
                // tierOf ranks against DESIGN_ORDER.
                val ordForFan = if (is26) DESIGN_ORDER else order
                // Dual labels apply only to the non-26-key letter modes, and is26 also selects
                // row-major filling.
                buildFan(profile, hand, ordForFan, W, H, symChars, dual && !isSym && !is26, is26, symLocked)
            }
        }
        // per-key fine adjust — pure translation
        for (k in keys) offsets[k.id]?.let { (dxp, dyp) -> k.cx += dxp; k.cy += dyp }
        // vertical nudge for all keys, applied after the per-key offsets
        if (offsetY != 0f) for (kt in keys) kt.cy += offsetY
        // SP26: hint lists the finals of each letter key, skipped when the
        // only final is the letter itself.
        if (mode == LayoutMode.SP26 && !isSym) {
            for (kt in keys) {
                if (kt.type == KeyType.LETTER && kt.id.startsWith("L:")) {
                    // Ids are "L:" plus the letter, so index 2 is the letter. "S:" symbol keys
                    // never get hints.
                    val ch = kt.id[2]
                    val info = Shuangpin.SP26[ch] ?: continue
                    if (info.finals.size == 1 && info.finals[0] == ch.toString()) continue
                    kt.hint = info.finals.distinct().joinToString("/")
                }
            }
        }
        return keys
    }

    // ============================================================
    // NORMAL — rectangular grid
    // ============================================================
    private fun buildNormal(
        W: Float, H: Float, order: List<Char>,
        sym: List<Char>?, symLocked: Boolean,
    ): List<KeyModel> {
        val keys = ArrayList<KeyModel>()
        val sideM = 4f; val gapX = 4f; val padY = 6f
        val colW = (W - sideM * 2) / 10f
        // Four rows and three gaps share H, but each row stays at least 40 tall. Below H = 178
        // (3·6 + 4·40) the top row is pushed above 0.
        val rowH = ((H - padY * 3) / 4f).coerceAtLeast(40f)
        // Row 3 is the bottom row, and each row above it sits rowH + padY higher.
        fun rowCy(i: Int) = H - rowH / 2 - (3 - i) * (rowH + padY)

        fun rect(id: String, label: String, type: KeyType, cx: Float, cy: Float, wUnits: Float, code: Int = 0, tier: Int = 0): KeyModel {
            // A half-height of (rowH - padY)/2 against a row pitch of rowH + padY leaves 2·padY =
            // 12 between rows.
            val k = KeyModel(id, label, cx, cy, (rowH - padY) / 2, type, code, tier)
            k.rectW = wUnits * colW - gapX
            keys.add(k); return k
        }

        if (sym == null) {
            val rows = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
            rows.forEachIndexed { i, r ->
                val cy = rowCy(i)
                if (i == 2) {
                    // Aa, 7 letters, 收起, 回车 — ten 1u keys
                    var u = 0f
                    // These are ten 1-unit slots: slot 0 caps, slots 1–7 the letters r[j-1], slot
                    // 8 hide, slot 9 enter.
                    repeat(10) { j ->
                        val w = when (j) { 0 -> 1.0f; 8 -> 1.0f; 9 -> 1.0f; else -> 1.0f }
                        val u2 = u + w / 2
                        val cx = sideM + u2 * colW
                        when (j) {
                            0 -> rect("caps", "Aa", KeyType.CAPS, cx, cy, 1.0f)
                            8 -> rect("hide", "收起", KeyType.HIDE, cx, cy, 1.0f)
                            9 -> rect("enter", "回车", KeyType.ENTER, cx, cy, 1.0f)
                            else -> { val ch = r[j - 1]; rect("L:$ch", ch.toString(), KeyType.LETTER, cx, cy, 1.0f, ch.code, tierOf(order, ch)) }
                        }
                        u += w
                    }
                } else {
                    repeat(r.length) { j ->
                        val ch = r[j]; val u = j + if (i == 0) 0.5f else 1f
                        rect("L:$ch", ch.toString(), KeyType.LETTER,
                            sideM + u * colW, cy, 1f, ch.code, tierOf(order, ch))
                    }
                }
            }
            // bottom functional row: 中/英, 符/数, ，, 空格, 。, 🖱, 设置, 删除
            val fr = listOf(
                Triple("cnen", "中/英", KeyType.SWITCH_CN_EN),
                Triple("symnum", "符/数", KeyType.SWITCH_SYM_NUM),
                Triple("comma", "，", KeyType.PUNCT),
                Triple("space", "空格", KeyType.SPACE),
                Triple("period", "。", KeyType.PUNCT),
                Triple("mouse", "🖱", KeyType.MOUSE),
                Triple("set", "设置", KeyType.SETTINGS),
                Triple("delete", "删除", KeyType.DELETE),
            )
            // Widths must add to 10 units to match the ten letter columns, so widening one key
            // means narrowing another: 1.25+1.25+0.9+2.7+0.9+0.85+0.85+1.3 = 10.
            val widths = listOf(1.25f, 1.25f, 0.9f, 2.7f, 0.9f, 0.85f, 0.85f, 1.3f)  // sum 10
            var u = 0f
            val cy = rowCy(3)
            fr.forEachIndexed { idx, t ->
                val w = widths[idx]; val cx = sideM + (u + w / 2) * colW
                // DELETE gets code -5 in every builder here; other function keys get 0.
                rect(t.first, t.second, t.third, cx, cy, w, if (t.third == KeyType.DELETE) -5 else 0)
                u += w
            }
        } else {
            // symbol page: 3×10 symbol grid; bottom row = ABC/数符/删除/空格/，/。/🖱/回车 (8 keys, 10u grid)
            sym.take(30).forEachIndexed { idx, ch ->
                val r = idx / 10; val j = idx % 10
                // Only 30 symbols fit the 3×10 grid, with row idx/10 and column idx%10.
                rect("S:$ch", ch.toString(), KeyType.LETTER, sideM + (j + 0.5f) * colW, rowCy(r), 1f, ch.code)
            }
            val fr2 = listOf(
                Triple("cnen", "ABC", KeyType.SWITCH_CN_EN),
                Triple("symnum", if (symLocked) "返回" else "数/符", KeyType.SWITCH_SYM_NUM),
                Triple("delete", "删除", KeyType.DELETE),
                Triple("space", "空格", KeyType.SPACE),
                Triple("comma", "，", KeyType.PUNCT),
                Triple("period", "。", KeyType.PUNCT),
                Triple("mouse", "🖱", KeyType.MOUSE),
                Triple("enter", "回车", KeyType.ENTER),
            )
            // These also add to 10: 1.25+1.25+1.3+2.2+0.8+0.8+1.0+1.4.
            val wts = listOf(1.25f, 1.25f, 1.3f, 2.2f, 0.8f, 0.8f, 1.0f, 1.4f)  // sum 10
            var u2 = 0f
            fr2.forEachIndexed { idx, t -> val w = wts[idx]; rect(t.first, t.second, t.third, sideM + (u2 + w / 2) * colW, rowCy(3), w, if (t.third == KeyType.DELETE) -5 else 0); u2 += w }
        }
        return keys
    }

    // ============================================================
    // SLAB — 26 flat-top hexes in 10 staggered columns × 3 lines,
    // right edge flush at W - 6, two function rows below.
    // ============================================================
    private fun buildSlab26(
        W: Float, H: Float, hand: Hand,
        sym: List<Char>?,
        symLocked: Boolean = false,
    ): List<KeyModel> {
        val padv = 6f; val padh = 6f; val gap = 3f
        val wav = W - padh * 2; val hav = H - padv * 2
        // cell a: slab width fits wav; the two func rows share what is left,
        // at least ~11.5% of hav each when the screen is too short.
        val kSlab = 9.526279f
        var a = wav / 15.5f
        var fh = (hav - kSlab * a - 2 * gap) / 2
        if (fh < hav * 0.10f) { fh = hav * 0.115f; a = (hav - 2 * fh - 2 * gap) / kSlab }
        val nf = 2
        val slabBottom = padv + kSlab * a
        val cx9 = W - padh - a                      // right edge flush with slab
        val yQ0 = slabBottom - 8.660254f * a

        class SlabCell(val col: Int, val line: Int, val cx: Float, val cy: Float)
        val cells = ArrayList<SlabCell>(26)
        for (c in 0 until 10) for (ln in 0 until 3) {
            if (ln == 1 && c > 8) continue
            if (ln == 2 && c > 6) continue
            val cx = cx9 - 1.5f * a * (9 - c)
            val cy = yQ0 + SQ3 * a * (ln + c / 2f)
            cells.add(SlabCell(c, ln, cx, cy))
        }
        val keys = ArrayList<KeyModel>()
        if (sym != null) {
            // symbol page: symbols fill the cells nearest the bottom-right corner first
            val cr = W - padh; val br = slabBottom
            cells.sortedBy { hypot(it.cx - cr, it.cy - br) }.forEachIndexed { i, c ->
                if (i >= sym.size) return@forEachIndexed
                val k = letterKey("S:${sym[i]}", sym[i].toString(),
                    PointF(c.cx, c.cy), a, 0)
                k.hexR = a; k.hexFlat = true; keys.add(k)
            }
        } else {
            val qwertyLines = listOf(
                QWERTY_ORDER.subList(0, 10), QWERTY_ORDER.subList(10, 19),
                QWERTY_ORDER.subList(19, 26))
            for (c in cells) {
                val ch = qwertyLines[c.line][c.col]
                val k = letterKey("L:$ch", ch.toString(), PointF(c.cx, c.cy), a, tierOf(QWERTY_ORDER, ch))
                k.hexR = a; k.hexFlat = true; keys.add(k)
            }
        }
        // function strip: two rows of six keys below the slab
        val cell = wav / 6f
        val symFace = sym != null
        val fr = listOf(
            listOf(Triple("handswitch", "左右", KeyType.HANDSWITCH), Triple("mouse", "🖱", KeyType.MOUSE),
                   Triple("position", "复位", KeyType.POSITION), Triple("hide", "收起", KeyType.HIDE),
                   Triple("comma", "，", KeyType.PUNCT), Triple("period", "。", KeyType.PUNCT)),
            listOf(Triple("caps", "Aa", KeyType.CAPS), Triple("cnen", if (symFace) "ABC" else "中/英", KeyType.SWITCH_CN_EN),
                   Triple("symnum", if (symFace) (if (symLocked) "返回" else "\u2261") else "符/数", KeyType.SWITCH_SYM_NUM),
                   Triple("enter", "回车", KeyType.ENTER),
                   Triple("delete", "删除", KeyType.DELETE), Triple("space", "空格", KeyType.SPACE)))
        for (i in 0 until nf) {
            val cy = slabBottom + gap + i * fh + fh / 2
            fr[i].forEachIndexed { j, t ->
                keys.add(KeyModel(t.first, t.second, padh + (j + 0.5f) * cell, cy,
                    (fh - 2 * gap) / 2, t.third, if (t.third == KeyType.DELETE) -5 else 0, 0, cell - 2 * gap))
            }
        }
        if (hand == Hand.LEFT) for (k in keys) k.cx = W - k.cx
        return keys
    }

    private class Cell(val row: Int, val idx: Int, val x: Float, val y: Float)

    // ============================================================
    // FAN — shared hex engine: rows of hexes anchored at the bottom-right
    // corner; function keys take the cells nearest that corner, letters
    // fill the rest.
    // ============================================================
    private fun buildFan(
        profile: List<Int>, hand: Hand, order: List<Char>,
        W: Float, H: Float, fill: List<Char>?,
        dual: Boolean = false,
        rowMajor: Boolean = false,
        symLocked: Boolean = false,
    ): List<KeyModel> {
        val padv = 6f; val padh = 6f
        val nrow = profile.size
        // hexagonal tiling: rows 1.5a apart vertically; odd rows shift by half a cell width
        // An even (unshifted) row of n cells spans (n + 0.5)·√3·a from the right pad, an odd one n·√3·a.
        val maxRow = profile.indices.maxOf { profile[it] + if (it % 2 == 0) 0.5f else 0f }
        /**
         * a is the hex radius. The widest row spans maxRow·√3·a and nrow rows span
         * (nrow-1)·1.5a+2a. Example: SEMI_PORTRAIT (6.5 wide, 9 rows), W 1080, H 800 gives
         * min(1068/11.26, 788/14) = min(94.9, 56.3), so a is 56.3. The 16..110 clamp wins over
         * the fit, so a very small canvas is overrun.
         */
        var a = min(
            (W - padh * 2) / (maxRow * SQ3),
            (H - padv * 2) / ((nrow - 1) * 1.5f + 2f),
        ).coerceIn(16f, 110f)
        /**
         * This is one full cell width (√3·a) in from the right pad, not half, so odd rows shifted
         * right by half a cell still end at W - padh.
         */
        val cx0 = W - padh - SQ3 * a            // row 0 rightmost cell centre
        val cyb = H - padv - a                  // row 0 vertical centre
        val cells = ArrayList<Cell>(profile.sum())
        for (r in 0 until nrow) {
            val n = profile[r]
            val cy = cyb - r * 1.5f * a
            val sh = (r % 2) * (0.5f * SQ3 * a)  // odd rows shift right by half a cell
            // idx 0 is the rightmost cell of a row and idx grows leftward. Everything here is in
            // right-hand coordinates; the left-hand mirror comes at the end.
            for (i in 0 until n) cells.add(Cell(r, i, cx0 - i * SQ3 * a + sh, cy))
        }
        /**
         * The symbol set has 7 function keys against 11 for letters. With the hand switch, a
         * 38-cell profile leaves 30 symbol cells or 26 letter cells.
         */
        val funcSeq = if (fill != null)
            listOf(
                Triple("space", "空格", KeyType.SPACE),
                Triple("delete", "删除", KeyType.DELETE),
                Triple("symnum", if (symLocked) "返回" else "数/符", KeyType.SWITCH_SYM_NUM),
                Triple("enter", "回车", KeyType.ENTER),
                Triple("cnen", "ABC", KeyType.SWITCH_CN_EN),
                Triple("mouse", "🖱", KeyType.MOUSE),
                Triple("position", "复位", KeyType.POSITION),
            )
        else
            listOf(
                Triple("space", "空格", KeyType.SPACE),
                Triple("delete", "删除", KeyType.DELETE),
                Triple("symnum", "符/数", KeyType.SWITCH_SYM_NUM),
                Triple("enter", "回车", KeyType.ENTER),
                Triple("cnen", "中/英", KeyType.SWITCH_CN_EN),
                Triple("mouse", "🖱", KeyType.MOUSE),
                Triple("position", "复位", KeyType.POSITION),
                Triple("hide", "收起", KeyType.HIDE),
                Triple("comma", "，", KeyType.PUNCT),
                Triple("period", "。", KeyType.PUNCT),
                Triple("caps", "Aa", KeyType.CAPS),
            )
        // handswitch sits at the start of the middle row; the other function
        // keys take the cells nearest the corner (rounded squared distance).
        val center = nrow / 2
        val funcByCell = HashMap<Pair<Int, Int>, Triple<String, String, KeyType>>()
        /**
         * idx 0 of the middle row is reserved for the hand switch before the distance sort, and
         * rem keeps that cell out of the sort.
         */
        funcByCell[center to 0] = Triple("handswitch", "左右", KeyType.HANDSWITCH)
        val rem = cells.filter { !(it.row == center && it.idx == 0) }
        /**
         * Squared distances are rounded so cells at the same distance compare equal, and the
         * stable sort then keeps build order (row 0 first, rightmost first). Example: row 0 idx 1
         * and row 1 idx 0 are both 3a² from the corner, so space takes the corner cell, delete
         * takes row 0 idx 1 and the third key takes row 1 idx 0.
         */
        val remDiag = rem.sortedBy { Math.round((it.x - cx0) * (it.x - cx0) + (it.y - cyb) * (it.y - cyb)) }
        /**
         * min keeps a profile with fewer cells than function keys from indexing past remDiag.
         */
        for (i in 0 until min(funcSeq.size, remDiag.size)) {
            val c = remDiag[i]; funcByCell[c.row to c.idx] = funcSeq[i]
        }
        val letterCells = cells.filter { (it.row to it.idx) !in funcByCell }
        /**
         * rowMajor keeps build order (row by row from the bottom, right to left), so the 26-key
         * design order reads along rows. Otherwise letters go nearest-corner first, so the start
         * of order (the tier-0 letters) lands closest to the corner.
         */
        val orderedL = if (rowMajor) letterCells
            else letterCells.sortedBy { hypot(it.x - cx0, it.y - cyb) }
        val letterIndex = HashMap<Pair<Int, Int>, Int>()
        orderedL.forEachIndexed { i, c -> letterIndex[c.row to c.idx] = i }
        val letters = if (fill == null) order.take(26) else fill
        /**
         * Pairs the ends of order inward. For 26 letters this gives (order[0], order[25]) …
         * (order[12], order[13]): 13 keys, each with its partner in altLabel. An odd middle letter
         * is dropped, and letter cells past the 13th stay empty.
         */
        val dualPairs = if (dual && fill == null)
            (0 until order.size / 2).map { order[it] to order[order.size - 1 - it] } else null
        val keys = ArrayList<KeyModel>()
        for (c in cells) {
            funcByCell[c.row to c.idx]?.let { (id, label, t) ->
                val k = KeyModel(id, label, c.x, c.y, a, t, if (t == KeyType.DELETE) -5 else 0)
                k.hexR = a; keys.add(k); return@let
            }
            // The return@let above leaves only the lambda, so a function cell also reaches this
            // lookup. It falls through to continue only because function cells were kept out of
            // letterIndex; putting them in letterCells would give them a second, letter key.
            val i = letterIndex[c.row to c.idx] ?: continue
            var opp = ""
            val ch: Char
            val tierC: Int
            if (dualPairs != null) {
                if (i >= dualPairs.size) continue
                ch = dualPairs[i].first; opp = dualPairs[i].second.toString()
                tierC = tierOf(order, ch)
            } else {
                // Cells beyond the supplied letters or symbols are left empty rather than failing,
                // so an order shorter than 26 leaves gaps.
                if (i >= letters.size) continue
                ch = letters[i]; tierC = tierOf(order, ch)
            }
            val id = (if (fill != null) "S:" else "L:") + ch
            val k = letterKey(id, ch.toString(), PointF(c.x, c.y), a, tierC)
            k.altLabel = opp; k.hexR = a; keys.add(k)
        }
        /**
         * Mirror last, after every key, function keys included, has its right-hand position.
         */
        if (hand == Hand.LEFT) for (k in keys) k.cx = W - k.cx
        return keys
    }

    // ============================================================
    // SP12 narrow form: two function rows of six keys above a 4×3 grid
    // of compound keys, in one half of the width.
    // ============================================================
    private fun buildSp12Narrow(W: Float, H: Float, hand: Hand): List<KeyModel> {
        val pad = 4f
        // The panel is half the width, with fpX0 = W/2, so it runs from W/2 to W - pad. The
        // left-hand mirror moves it to pad..W/2.
        val fpW = W * 0.5f - pad
        val fpX0 = W - pad - fpW
        val keys = ArrayList<KeyModel>()
        // function rows 2×6; compound grid 4 columns × 3 rows
        val func = listOf(
            listOf(Triple("handswitch", "左右", KeyType.HANDSWITCH), Triple("mouse", "🖱", KeyType.MOUSE),
                   Triple("position", "复位", KeyType.POSITION), Triple("hide", "收起", KeyType.HIDE),
                   Triple("comma", "，", KeyType.PUNCT), Triple("period", "。", KeyType.PUNCT)),
            listOf(Triple("caps", "Aa", KeyType.CAPS), Triple("cnen", "中/英", KeyType.SWITCH_CN_EN),
                   Triple("symnum", "符/数", KeyType.SWITCH_SYM_NUM), Triple("enter", "回车", KeyType.ENTER),
                   Triple("delete", "删除", KeyType.DELETE), Triple("space", "空格", KeyType.SPACE)))
        val csize = fpW / 4f
        // reference font size derived from the compound cell width
        val sFs = (0.9f * csize / 6.05f).coerceIn(14f, 20f)
        val lF = 1.34f; val padYComp = 10f
        // compound rows hold 3, 2 and 1 text lines
        fun rowHeights(sh: Float) = listOf(3, 2, 1).map { (it * (lF * sh) + padYComp).coerceAtLeast(40f) }
        val rh = rowHeights(sFs)                                  // 上→下
        // sFs is at most 20, so 2.3·sFs never exceeds 46 and fh is always 46.
        val fh = (2.3f * sFs).coerceAtLeast(46f)
        val fcell = fpW / 6f
        // This form is anchored at the top pad, unlike the fan, which is anchored at the bottom.
        var yy = pad
        func.forEach { row ->
            val cy = yy + fh / 2
            row.forEachIndexed { c, f ->
                keys.add(KeyModel(f.first, f.second,
                    fpX0 + (c + 0.5f) * fcell, cy, fh / 2, f.third, if (f.third == KeyType.DELETE) -5 else 0, 0, fcell))
            }
            yy += fh
        }
        rh.forEachIndexed { r, h ->
            val cy = yy + h / 2
            for (c in 0 until 4) {
                // top row holds keys 8–11, bottom row keys 0–3
                val k = compKey((2 - r) * 4 + c); k.cx = fpX0 + (c + 0.5f) * csize; k.cy = cy; k.radius = h / 2; k.rectW = csize; keys.add(k)
            }
            yy += h
        }
        if (hand == Hand.LEFT) for (k in keys) k.cx = W - k.cx
        return keys
    }

    /** Compound key: the option lines of one SP12 group, stacked one per line. */
    private fun compKey(idx: Int): KeyModel {
        val lines: List<String>
        val id: String
        val kind: Int
        // Ids number on across both tables: idx 0–5 become I:1–I:6 and idx 6–11 become F:7–F:12.
        if (idx < 6) { lines = SP12_SHENG_LINES[idx]; id = "I:${idx + 1}"; kind = 0 }
        else { lines = SP12_YUN_LINES[idx - 6]; id = "F:${idx + 1}"; kind = 1 }
        // kind (0 for shengmu, 1 for yunmu groups) goes in the slot letterKey fills with tier. The
        // label joins the lines with no separator; the lines themselves are passed last.
        return KeyModel(id, lines.joinToString(""), 0f, 0f, 0f, KeyType.LETTER, 0, kind, 0f, 0f, false, "", "", true, lines)
    }

    // ============================================================
    // helpers
    // ============================================================
    /** Splits each table entry (in sorted key order) into display lines using
     *  the index groups in [rows]; falls back to one line with all items. */
    private fun sp12Lines(table: Map<Int, List<String>>, rows: List<List<IntArray>>): List<List<String>> =
        table.keys.sorted().withIndex().map { (i, k) ->
            val ops = table.getValue(k)
            // Entry i uses group i. Indices past the entry's size are dropped, then empty lines.
            // Example: 3 items with groups [0,1],[2,3] give "a b" and "c". With no group, or
            // nothing left, all items go on one line.
            rows.getOrNull(i)?.map { r ->
                r.filter { it < ops.size }.joinToString(" ") { ops[it] }
            }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() } ?: listOf(ops.joinToString(" "))
        }

    /**
     * The key code is the label's first char, so the label must not be empty.
     */
    private fun letterKey(id: String, label: String, p: PointF, kr: Float, tier: Int): KeyModel =
        KeyModel(id, label, p.x, p.y, kr, KeyType.LETTER, label[0].code, tier)

    /** Tier from position in [order]: first 8 → 0, next 9 → 1,
     *  the rest or missing → 2. */
    private fun tierOf(order: List<Char>, ch: Char): Int = when (order.indexOf(ch)) {
        in 0 until CORE -> 0
        in CORE until (CORE + COMMON) -> 1
        else -> 2
    }

    // SP12 index groups: which items of each table entry share a display line
    private val SP12_SHENG_ROWS = listOf(
        listOf(intArrayOf(0, 1, 2, 3)),
        listOf(intArrayOf(0, 1, 2, 3)),
        listOf(intArrayOf(0, 1, 2)),
        listOf(intArrayOf(0, 1, 2)),
        listOf(intArrayOf(0, 1), intArrayOf(2, 3)),
        listOf(intArrayOf(0, 1, 2)),
    )
    /**
     * Group list i belongs to the i-th table entry in sorted key order. Its line count must fit
     * the compound row that entry lands in.
     */
    private val SP12_YUN_ROWS = listOf(
        listOf(intArrayOf(0, 1, 2), intArrayOf(3)),
        listOf(intArrayOf(0, 1, 2), intArrayOf(3)),
        listOf(intArrayOf(0, 1, 2), intArrayOf(3, 4), intArrayOf(5, 6)),
        listOf(intArrayOf(0, 1, 2), intArrayOf(3, 4), intArrayOf(5, 6)),
        listOf(intArrayOf(0, 1), intArrayOf(2, 3, 4), intArrayOf(5, 6, 7)),
        listOf(intArrayOf(0, 1, 2), intArrayOf(3, 4), intArrayOf(5, 6)),
    )
    /**
     * These are built at object init. compKey reads entries 0–5 of each, so each Shuangpin table
     * needs at least 6 entries.
     */
    private val SP12_SHENG_LINES = sp12Lines(Shuangpin.SP12_SHENG, SP12_SHENG_ROWS)
    private val SP12_YUN_LINES = sp12Lines(Shuangpin.SP12_YUN, SP12_YUN_ROWS)

    /**
     * A page holds at most 30 symbols, the symbol cell count of both the fan (38 - 1 - 7) and
     * NORMAL's 3×10 grid. Further characters would be dropped, and a shorter page leaves empty
     * cells.
     */
    val SYM_PAGES = listOf(
        "0123456789.,?!;:'\"()-/=+*，。？“”".toList(),
        "#\$%&<>@[\\]^_|℃、《》【】！：；￥°…—‘’{}".toList(),
        "（）＋－─│／＼＝×÷±≈≠≤≥％‰§№※℃℉℡㎡ゝー".toList(),
    )

    /**
     * These 26 letters are laid row by row from the corner cell in every 26-key mode, and the
     * first 8 are the tier-0 letters.
     */
    val DESIGN_ORDER = "iyzsunhjlwgadebfxoctkqmrpv".toList()

}
