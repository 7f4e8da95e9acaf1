/*
 * Declares the app's Room database at schema version 5 over records, categories, budgets and chat
 * messages, and brings older files up to that version. create() opens ledger_pro.db with four
 * migrations that chain 1→2→3→4→5. Room runs each step in turn from the file's stored version,
 * then checks the resulting tables against the entity classes. Each migration's SQL must therefore
 * produce exactly the columns, nullability, defaults and indices the entities declare. No
 * destructive fallback is set, so a stored version with no migration path makes opening fail
 * instead of wiping data.
 */
package com.calnovan.ledgerpro.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must equal the end of the last migration, which is 5. exportSchema has Room's
 * processor write out each version's schema so migrations can be checked against it.
 */
@Database(
    entities = [RecordEntity::class, CategoryEntity::class, BudgetEntity::class, SmartChatMessageEntity::class],
    version = 5,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    /**
     * This is the only DAO here, and Room generates its implementation bound to this database.
     */
    abstract fun ledgerDao(): LedgerDao

    companion object {
        // Rebuilds the categories table as a two-level tree: fixed group rows plus the old categories as items under them.
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The old table is renamed rather than dropped so its rows stay readable for the
                // copy below.
                db.execSQL("ALTER TABLE categories RENAME TO categories_old")
                // Types, nullability and defaults here must match CategoryEntity as of version 4,
                // which has no type column yet. Otherwise Room's post-migration check rejects the
                // file.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS categories (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        name TEXT NOT NULL,
                        iconKey TEXT NOT NULL,
                        isDefault INTEGER NOT NULL,
                        parentId INTEGER,
                        sortOrder INTEGER NOT NULL DEFAULT 0,
                        nodeType TEXT NOT NULL DEFAULT 'ITEM'
                    )
                    """.trimIndent()
                )
                // Group rows get fixed ids 1001 to 1008, no parent and nodeType GROUP. The
                // parentId CASE below refers to exactly these ids, so the two must be kept in
                // step.
                listOf(
                    "INSERT INTO categories (id, name, iconKey, isDefault, parentId, sortOrder, nodeType) VALUES (1001, '日常消费', 'shopping', 1, NULL, 1, 'GROUP')",
                    "INSERT INTO categories (id, name, iconKey, isDefault, parentId, sortOrder, nodeType) VALUES (1002, '教育培训', 'school', 1, NULL, 2, 'GROUP')",
                    "INSERT INTO categories (id, name, iconKey, isDefault, parentId, sortOrder, nodeType) VALUES (1003, '人情世故', 'gift', 1, NULL, 3, 'GROUP')",
                    "INSERT INTO categories (id, name, iconKey, isDefault, parentId, sortOrder, nodeType) VALUES (1004, '居家住房', 'rent', 1, NULL, 4, 'GROUP')",
                    "INSERT INTO categories (id, name, iconKey, isDefault, parentId, sortOrder, nodeType) VALUES (1005, '医疗健康', 'medical', 1, NULL, 5, 'GROUP')",
                    "INSERT INTO categories (id, name, iconKey, isDefault, parentId, sortOrder, nodeType) VALUES (1006, '休闲娱乐', 'entertainment', 1, NULL, 6, 'GROUP')",
                    "INSERT INTO categories (id, name, iconKey, isDefault, parentId, sortOrder, nodeType) VALUES (1007, '收入进账', 'salary', 1, NULL, 7, 'GROUP')",
                    "INSERT INTO categories (id, name, iconKey, isDefault, parentId, sortOrder, nodeType) VALUES (1008, '其他', 'other', 1, NULL, 8, 'GROUP')"
                ).forEach(db::execSQL)
                // Each old row is copied under its own id, with nodeType ITEM and sortOrder set to
                // that id. The first CASE gives a canonical name by matching on either name or
                // iconKey, and the first matching WHEN wins; unmatched rows keep their name. The
                // second CASE picks the parent group. For example, iconKey 'travel' goes under
                // 1006 and iconKey 'salary' under 1007. Anything unmatched, including 'other'
                // rows, goes under 1008.
                db.execSQL(
                    """
                    INSERT INTO categories (id, name, iconKey, isDefault, parentId, sortOrder, nodeType)
                    SELECT
                        id,
                        CASE
                            WHEN name = '餐饮' OR iconKey = 'dining' THEN '餐饮'
                            WHEN name = '交通' OR iconKey = 'traffic' THEN '交通'
                            WHEN name = '购物' OR iconKey = 'shopping' THEN '购物'
                            WHEN name = '工资' OR iconKey = 'salary' THEN '工资'
                            WHEN name = '电影' OR iconKey = 'entertainment' THEN '电影'
                            WHEN name = '房租' OR iconKey = 'rent' THEN '房租'
                            WHEN name = '买药' OR iconKey = 'medical' THEN '买药'
                            WHEN name = '旅行' OR iconKey = 'travel' THEN '旅行'
                            WHEN name = '宠物' OR iconKey = 'pet' THEN '宠物'
                            WHEN name IN ('礼物', '礼金', '请客') OR iconKey = 'gift' THEN '礼物'
                            WHEN name IN ('杂项', '其他') OR iconKey = 'other' THEN '杂项'
                            ELSE name
                        END,
                        iconKey,
                        isDefault,
                        CASE
                            WHEN name = '餐饮' OR iconKey = 'dining' THEN 1001
                            WHEN name = '交通' OR iconKey = 'traffic' THEN 1001
                            WHEN name = '购物' OR iconKey = 'shopping' THEN 1001
                            WHEN name = '工资' OR iconKey = 'salary' THEN 1007
                            WHEN name = '电影' OR iconKey = 'entertainment' THEN 1006
                            WHEN name IN ('礼物', '礼金', '请客') OR iconKey = 'gift' THEN 1003
                            WHEN name = '房租' OR iconKey = 'rent' THEN 1004
                            WHEN name = '买药' OR iconKey = 'medical' THEN 1005
                            WHEN name = '旅行' OR iconKey = 'travel' THEN 1006
                            WHEN name = '宠物' OR iconKey = 'pet' THEN 1006
                            ELSE 1008
                        END,
                        id,
                        'ITEM'
                    FROM categories_old
                    """.trimIndent()
                )
                // The old table is dropped only after the copy above has read all of its rows.
                db.execSQL("DROP TABLE categories_old")
            }
        }

        // Adds the categories' type column that the DAO orders by, and the chat table under the
        // entity's name (version 3 files made it as smart_chat, whose rows are copied over).
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite accepts a NOT NULL added column only with a non-null default, so every
                // existing category row becomes 'EXPENSE'.
                db.execSQL("ALTER TABLE categories ADD COLUMN type TEXT NOT NULL DEFAULT 'EXPENSE'")
                // The primary key and column set match what Room expects for the chat message
                // entity's table.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS smart_chat_messages (
                        id INTEGER NOT NULL,
                        role TEXT NOT NULL,
                        content TEXT NOT NULL,
                        PRIMARY KEY(id)
                    )
                """.trimIndent()
                )
                // A version 3 file keeps its chat history in smart_chat: carry it over.
                db.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf<Any?>("smart_chat")).use { cursor ->
                    if (cursor.moveToFirst()) {
                        // INSERT OR IGNORE skips any id already present in smart_chat_messages,
                        // and smart_chat itself is left in place. The sqlite_master check above
                        // stops a file without smart_chat from failing on a missing-table error,
                        // and use closes the cursor.
                        db.execSQL("INSERT OR IGNORE INTO smart_chat_messages (id, role, content) SELECT id, role, content FROM smart_chat")
                    }
                }
            }
        }

        /**
         * Adds a nullable imageUri to records, so existing rows read NULL. It also creates
         * budgets, whose columns match BudgetEntity.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE records ADD COLUMN imageUri TEXT")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS budgets (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        monthKey TEXT NOT NULL,
                        categoryId INTEGER NOT NULL,
                        limitAmount REAL NOT NULL
                    )
                """.trimIndent()
                )
                // The name follows Room's index_<table>_<columns> pattern so it matches the Index
                // on BudgetEntity. Uniqueness allows at most one row for each month and category
                // pair.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_budgets_monthKey_categoryId ON budgets(monthKey, categoryId)"
                )
            }
        }

        /**
         * Creates the chat table under the name smart_chat; MIGRATION_4_5 later copies its rows
         * into smart_chat_messages.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS smart_chat (
                        id INTEGER NOT NULL,
                        role TEXT NOT NULL,
                        content TEXT NOT NULL,
                        PRIMARY KEY(id)
                    )
                """.trimIndent()
                )
            }
        }

        /**
         * Room picks the migration path by each object's start and end versions, so the order
         * passed to addMigrations does not matter. The file is opened and migrated on first
         * database access, not inside build().
         */
        fun create(context: Context): AppDatabase {
            return Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "ledger_pro.db"
            )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                .build()
        }
    }
}
