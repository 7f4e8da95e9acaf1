/*
 * Seeds a database with fixed records around today, then checks the stats screen's month and week
 * totals, the group breakdown, a custom range and the AI panel. The rule chain sets the order:
 * zone first, then env, then records, then the compose rule. This way the time zone is in place
 * before any date is turned into millis, and the records are written before the activity reads
 * them. The records rule opens its own database handle and closes it before launch.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.calnovan.ledgerpro.AppEnvironment
import com.calnovan.ledgerpro.MainActivity
import com.calnovan.ledgerpro.data.local.AppDatabase
import com.calnovan.ledgerpro.data.local.RecordEntity
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.util.moneyText
import com.calnovan.ledgerpro.waitForText
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StatsAndInsightsTest {
    private val env = AppEnvironment()
    private val rule = createAndroidComposeRule<MainActivity>()

    // The custom-range test runs east of UTC, where a local midnight read as a UTC date is the
    // day before; the zone is set before the records and the activity, and restored after.
    private var eastOfUtc = false
    /**
     * The zone is chosen per test by method name; the saved default is restored in finally even
     * when the test fails.
     */
    private val zone = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                val saved = TimeZone.getDefault()
                eastOfUtc = description.methodName == "customRangeOfTodayCountsTodaysRecords"
                if (eastOfUtc) TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
                try { base.evaluate() } finally { TimeZone.setDefault(saved) }
            }
        }
    }

    /**
     * Being lazy, today is first read inside the records rule, after the zone rule has already set
     * the default zone.
     */
    private val today by lazy { LocalDate.now() }
    // A day of this month outside this week: the 1st when the week starts after it, else the
    // month's last day (the week then holds the 1st, so it cannot reach the end of the month).
    private val outsideWeek by lazy {
        // If today is the 10th and this week's Monday is the 8th, the 1st is returned. If today is
        // the 3rd and Monday fell last month, the month's last day is returned.
        today.withDayOfMonth(1).let { first ->
            if (today.with(DayOfWeek.MONDAY).isAfter(first)) first else today.withDayOfMonth(today.lengthOfMonth())
        }
    }

    private val records = object : ExternalResource() {
        override fun before() = runBlocking {
            val db = AppDatabase.create(env.context)
            val repo = LedgerRepository(db.ledgerDao())
            repo.ensureDefaultCategories()
            fun add(type: RecordType, amount: Double, categoryId: Long, day: LocalDate) = runBlocking {
                // Every record is stamped at local noon, so a few hours of zone offset cannot move
                // it to another day.
                val millis = day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                repo.insertRecord(RecordEntity(type = type, amount = amount, categoryId = categoryId, dateMillis = millis))
            }
            val lastMonth = today.minusMonths(1).withDayOfMonth(15)
            add(RecordType.INCOME, 3000.0, 1701, lastMonth)
            add(RecordType.EXPENSE, 1500.0, 1401, lastMonth)
            add(RecordType.INCOME, 5000.0, 1701, today)
            add(RecordType.EXPENSE, 100.0, 1101, today)
            add(RecordType.EXPENSE, 20.0, 1201, today)
            add(RecordType.EXPENSE, 30.0, 1601, outsideWeek)
            // Only in the east-of-UTC test: an expense of 66.6 yesterday. A range of today that
            // also took in yesterday would then show 4813.40 instead of 4880.
            if (eastOfUtc) add(RecordType.EXPENSE, 66.6, 1101, today.minusDays(1))
            db.close()
        }
    }

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(zone).around(env).around(records).around(rule)

    private fun click(text: String) {
        rule.waitForText(text)
        rule.onAllNodesWithText(text).onFirst().performClick()
    }

    private fun scrollTo(text: String) =
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun statsShowTheMonthAndTheWeekWithTheGroupBreakdown() {
        click("统计")
        // The month balance is 5000 income minus 100, 20 and 30 in expenses, giving 4850; last
        // month's records stay out.
        rule.waitForText(moneyText(4850.0))
        listOf(moneyText(5000.0), moneyText(150.0)).forEach { rule.waitForText(it) }
        scrollTo("支出明细")
        // The 1500 expense from last month is the 房租 one (it tops the AI panel below), so 居家住房 and
        // 房租 must not appear.
        listOf("日常消费", "餐饮", "教育培训", "书籍", "休闲娱乐", "电影").forEach { rule.waitForText(it) }
        check(!shown("居家住房") && !shown("房租"))

        // The period switch may be below the fold, so it is scrolled into view before clicking.
        scrollTo("周")
        click("周")
        // The week drops the 30 expense on outsideWeek, so the balance becomes 5000 minus 120,
        // which is 4880, and 150 must no longer show.
        rule.waitForText(moneyText(4880.0))
        check(!shown(moneyText(150.0)))
        scrollTo("支出明细")
        listOf("日常消费", "餐饮", "书籍").forEach { rule.waitForText(it) }
        check(!shown("休闲娱乐") && !shown("电影"))
    }

    /** The picker comes up with today as start and end; confirming it must count today's records alone. */
    @Test
    @Config(qualifiers = "xxhdpi")
    fun customRangeOfTodayCountsTodaysRecords() {
        // Method qualifiers without a leading + replace the class ones in Robolectric, so this
        // test keeps xxhdpi but not the fixed screen size.
        click("统计")
        click("自定义")
        click("确定")
        // Only today's 5000 income and 120 in expenses count, giving 4880; yesterday's 66.6 must
        // stay out.
        rule.waitForText(moneyText(4880.0))
    }

    @Test
    fun aiPanelShowsTheServiceCardsAndRefusesAnEarlyRefresh() {
        click("统计")
        rule.waitForText("AI 智能洞察")
        // All six seeded records reach the panel. Expenses total 1650, and 房租 at 1500 is the
        // largest of them.
        rule.waitForText("最近 6 笔账单")
        rule.waitForText("支出最多：房租")
        // 高消费提醒 titles the local fallback cards, so its absence shows the cards came from the AI
        // server.
        check(!shown("高消费提醒"))
        // The panel was filled moments ago, so an immediate user refresh must be refused with a
        // wait message.
        click("立即更新")
        rule.waitForText("先等等再试吧", substring = true)
    }
}
