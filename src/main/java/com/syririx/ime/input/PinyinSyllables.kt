/*
 * Holds the set of valid pinyin syllables and derives prefix, initial-letter and
 * abbreviation-letter sets from it. splitGreedy segments a run of letters into syllables by
 * backtracking, trying the longest syllable first. isJianpinInput treats a string as an
 * abbreviation only when that segmentation fails. splitByChars instead checks a flat string
 * against a per-character pinyin lookup supplied by the caller. SYL_PREFIXES is built on first
 * access.
 */
package com.syririx.ime.input

import kotlin.math.min

/**
 * 汉语拼音"完整音节"判定器。只收录合法的拼写音节（不含 qv/ui/iu 等非法串）。
 */
object PinyinSyllables {

    /**
     * The block is split on whitespace runs; the filter drops empty tokens and toSet removes
     * duplicates.
     */
    val SYLLABLES: Set<String> = """
        a ai an ang ao e ei en eng
        ba bai ban bang bao bei be ben beng bi bian biao bie bin bing bo bu
        ca cai can cang cao ce cen ceng cha chai chan chang chao che chen cheng chi chong
        chou chu chua chuai chuan chuang chui chun chuo ci cong cou cu cuan cui cun cuo
        da dai dan dang dao de dei den deng di dia dian diao die ding diu dong dou du duan dui dun duo
        er
        fa fan fang fei fen feng fo fou fu
        ga gai gan gang gao ge gei gen geng gong gou gu gua guai guan guang gui gun guo
        ha hai han hang hao he hei hen heng hong hou hu hua huai huan huang hui hun huo
        ji jia jian jiang jiao jie jin jing jiong jiu ju juan jue jun
        ka kai kan kang kao ke ken keng kong kou ku kua kuai kuan kuang kui kun kuo
        la lai lan lang lao le lei leng li lia lian liang liao lie lin ling liu long lou lu lv luan lve lun luo
        ma mai man mang mao me mei men meng mi mian miao mie min ming miu mo mou mu
        na nai nan nang nao ne nei nen neng ng ni nian niang niao nie nin ning niu nong nou nu nv nuan nve nuo
        o ou
        pa pai pan pang pao pei pen peng pi pian piao pie pin ping po pou pu
        qi qia qian qiang qiao qie qin qing qiong qiu qu quan que qun
        ra ran rang rao re ren reng ri rong rou ru ruan rui run ruo
        sa sai san sang sao se sen seng sha shai shan shang shao she shei shen sheng shi shou shu shua shuai shuan shuang shui shun shuo si song sou su suan sui sun suo
        ta tai tan tang tao te teng ti tian tiao tie ting tong tou tu tuan tui tun tuo
        wa wai wan wang wei wen weng wo wu
        xi xia xian xiang xiao xie xin xing xiong xiu xu xuan xue xun
        ya yan yang yao ye yi yin ying yo yong you yu yuan yue yun
        za zai zan zang zao ze zei zen zeng zha zhai zhan zhang zhao zhe zhen zheng zhi zhong zhou zhu zhua zhuai zhuan zhuang zhui zhun zhuo zi zong zou zu zuan zui zun zuo
    """.trimIndent().split(Regex("\\s+")).filter { it.isNotEmpty() }.toSet()

    /**
     * 所有音节的前缀集合（含音节本身）。
     * 例：音节 "chuang" → 前缀 {"c","ch","chu","chua","chuan","chuang"}
     */
    val SYL_PREFIXES: Set<String> by lazy {
        val s = HashSet<String>()
        // Each syllable adds every leading substring, so "ba" adds "b" and "ba"; shared prefixes
        // collapse in the set.
        SYLLABLES.forEach { syl -> for (k in 1..syl.length) s.add(syl.substring(0, k)) }
        s
    }

    /** 20 个声母字母合集（用于判定简拼输入）。 */
    val INITIALS: Set<Char> = setOf(
        'b','p','m','f','d','t','n','l','g','k','h','j','q','x','r','z','c','s','y','w'
    )

    /** 声母字母 + a/o/e/i/u/v（零声母的首字母也可简拼）。 */
    val JIANPIN_LETTERS: Set<Char> = INITIALS + setOf('a','o','e','i','u','v')

    /**
     * 判定"此词是否可作为简拼单串输入的合法候选"。
     * 条件：
     *   - 至少 2 个字符
     *   - 每个字符都在 JIANPIN_LETTERS 中
     *   - 且整串**不能**被 DFS 完整分段成音节（即它不是真·全拼）
     * 例：
     *   "zsm" → 合法（z-s-m 每字一音）
     *   "zssm" → 合法（四字词简拼）
     *   "zhisheng" → 非法（整串可分为 zhi+sheng≈全拼）
     */
    fun isJianpinInput(s: String): Boolean {
        // Single letters never count as abbreviations.
        if (s.length < 2) return false
        if (!s.all { JIANPIN_LETTERS.contains(it) }) return false
        // 若能 DFS 完整分段成音节 → 是"真·全拼链接"，不算简拼
        if (splitGreedy(s) != null) return false
        // Reached only when all letters are allowed and no full segmentation exists; e.g. "zsm"
        // fails at once because "z" is not a syllable.
        return true
    }

    fun isSyllable(s: String): Boolean = s in SYLLABLES

    /**
     * 把一串"紧拼拼音字母"切成合法音节序列（DFS，每步从最长音节开始尝试）。
     * 找到第一条完整切法即返回。
     * 失败（找不到完整切法）返回 null。
     */
    fun splitGreedy(s: String): List<String>? {
        val out = ArrayList<String>(4)
        return if (dfs(s, 0, out)) out else null
    }

    private fun dfs(s: String, i: Int, out: MutableList<String>): Boolean {
        if (i >= s.length) return true
        // Also clipped to the string end so substring stays in range.
        val maxLen = min(s.length, i + 6)  // 最长音节 zhuang=6
        // Longest first: "fangan" tries "fangan" and "fanga", then takes "fang" and recurses on
        // "an".
        for (j in maxLen downTo i + 1) {
            val sub = s.substring(i, j)
            if (sub in SYLLABLES) {
                out.add(sub)
                if (dfs(s, i + sub.length, out)) return true
                // Pop the syllable before trying a shorter one, so out holds only the current
                // path.
                out.removeAt(out.size - 1)
            }
        }
        return false
    }

    /** 切分 flat 拼音为 N 个 raw 音节，要求与 word 字符一一对应。非法返回 null。 */
    fun splitByChars(word: String, flat: String, pyOf: (Char) -> String?): List<String>? {
        // Empty word or flat gives null, not an empty list.
        if (word.isEmpty() || flat.isEmpty()) return null
        val out = ArrayList<String>(word.length)
        var i = 0
        for (ch in word) {
            // One unmappable character rejects the whole word.
            val py = pyOf(ch) ?: return null
            if (py.isEmpty() || py !in SYLLABLES) return null
            // Syllables must appear in character order at the running offset.
            if (!flat.startsWith(py, i)) return null
            out.add(py); i += py.length
        }
        // Leftover letters fail; e.g. two characters against "zhongguoren" leave "ren".
        return if (i == flat.length) out else null
    }
}
