/*
 * Checks that AppDatabase.create upgrades an older database file without losing data.
 * createDatabase writes a raw SQLite file at schema version 1, 2 or 3 and fills it with fixed
 * rows. upgradesFrom then opens that file through the app's database and reads it back through the
 * DAO. It checks the record, the remapping of flat categories into groups and items, the budgets
 * present only from version 2, and the chat history present only from version 3. tearDown deletes
 * the file, so each test starts from a fresh one.
 */
package com.calnovan.ledgerpro.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
    }

    @After
    fun tearDown() {
        context.deleteDatabase(NAME)
    }

    @Test
    fun version1Upgrades() = upgradesFrom(1)

    @Test
    fun version2Upgrades() = upgradesFrom(2)

    @Test
    fun version3Upgrades() = upgradesFrom(3)

    /**
     * Rebuilds the older schemas step by step: version 1 has records and categories only, version
     * 2 adds imageUri plus budgets with a unique month/category index, and version 3 adds
     * smart_chat.
     */
    private fun createDatabase(version: Int) {
        // The databases directory may not exist yet in a fresh Robolectric sandbox, so it is
        // created before the file is opened.
        val file = context.getDatabasePath(NAME).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE records (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, type TEXT NOT NULL, " +
                    "amount REAL NOT NULL, categoryId INTEGER NOT NULL, note TEXT NOT NULL, dateMillis INTEGER NOT NULL)"
            )
            db.execSQL(
                "CREATE TABLE categories (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, " +
                    "iconKey TEXT NOT NULL, isDefault INTEGER NOT NULL)"
            )
            if (version >= 2) {
                db.execSQL("ALTER TABLE records ADD COLUMN imageUri TEXT")
                db.execSQL(
                    "CREATE TABLE budgets (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, monthKey TEXT NOT NULL, " +
                        "categoryId INTEGER NOT NULL, limitAmount REAL NOT NULL)"
                )
                db.execSQL("CREATE UNIQUE INDEX index_budgets_monthKey_categoryId ON budgets(monthKey, categoryId)")
                db.execSQL("INSERT INTO budgets (monthKey, categoryId, limitAmount) VALUES ('2024-03', 1, 300.0)")
            }
            if (version >= 3) {
                db.execSQL("CREATE TABLE smart_chat (id INTEGER NOT NULL, role TEXT NOT NULL, content TEXT NOT NULL, PRIMARY KEY(id))")
                db.execSQL("INSERT INTO smart_chat VALUES (1, 'user', '昨天午饭 25 元')")
            }
            // These are five flat categories with ids 1 to 5, and the upgrade must place each one
            // under a group, as upgradesFrom asserts.
            db.execSQL("INSERT INTO categories VALUES (1, '餐饮', 'dining', 1), (2, '礼金', 'money', 0), (3, '猫粮', 'pet', 0), (4, '彩票', 'luck', 0), (5, '电影', 'entertainment', 0)")
            db.execSQL("INSERT INTO records (type, amount, categoryId, note, dateMillis) VALUES ('EXPENSE', 25.5, 1, '午饭', 1710000000000)")
            // Room compares this stored user version with its own and runs the migrations starting
            // from this number when the file is opened.
            db.version = version
        }
    }

    private fun upgradesFrom(version: Int) = runTest {
        createDatabase(version)
        val db = AppDatabase.create(context)
        try {
            val dao = db.ledgerDao()
            // single() also asserts that exactly one record survived the upgrade.
            val record = dao.getAllRecordsOnce().single()
            // imageUri is null whatever the starting version: the column is nullable, and the row
            // is inserted without a value for it.
            assertEquals(listOf(25.5, 1L, "午饭", null), listOf(record.amount, record.categoryId, record.note, record.imageUri))
            assertEquals("餐饮", dao.getRecentRecordItems(1).single().categoryName)

            val categories = dao.observeCategories().first()
            // Eight groups with ids 1001 through 1008 exist after the upgrade, whichever version
            // it started from.
            assertEquals((1001L..1008L).toList(), categories.filter { it.nodeType == "GROUP" }.map { it.id }.sorted())
            // The old ids stay as items under their new groups. For example, 2 (礼金) goes to 1003,
            // and both 3 (猫粮) and 5 (电影) go to 1006.
            assertEquals(
                mapOf(1L to 1001L, 2L to 1003L, 3L to 1006L, 4L to 1008L, 5L to 1006L),
                categories.filter { it.nodeType == "ITEM" }.associate { it.id to it.parentId }
            )
            // Item names are carried over unchanged.
            assertEquals("彩票", categories.single { it.id == 4L }.name)

            val budgets = dao.getAllBudgetsOnce().map { it.categoryId to it.limitAmount }
            // Budget rows exist only when the file started at version 2 or later, where the 300.0
            // row was inserted.
            assertEquals(if (version >= 2) listOf(1L to 300.0) else emptyList<Pair<Long, Double>>(), budgets)

            val chat = dao.getAllSmartChatMessages().map { it.content }
            assertEquals(if (version >= 3) listOf("昨天午饭 25 元") else emptyList<String>(), chat)
            // Replacing the history after the migration proves the migrated smart_chat table
            // accepts writes, including over the existing id 1.
            dao.replaceSmartChatMessages(listOf(SmartChatMessageEntity(1, "user", "你好")))
            assertEquals(listOf("你好"), dao.getAllSmartChatMessages().map { it.content })
        } finally {
            // Closing in finally releases the file, so tearDown can delete it even when an
            // assertion fails.
            db.close()
        }
    }

    private companion object {
        const val NAME = "ledger_pro.db"
    }
}
