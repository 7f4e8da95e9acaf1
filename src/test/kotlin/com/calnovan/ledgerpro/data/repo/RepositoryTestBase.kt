/*
 * Prepares every repository test. Before each test it opens a fresh in-memory Room database,
 * builds the repository on its DAO and seeds the default categories; after the test it closes the
 * database. The helpers create timestamps and records, so tests only state amounts, categories and
 * dates.
 */
package com.calnovan.ledgerpro.data.repo

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.calnovan.ledgerpro.data.local.AppDatabase
import com.calnovan.ledgerpro.data.local.CategoryEntity
import com.calnovan.ledgerpro.data.local.LedgerDao
import com.calnovan.ledgerpro.data.local.RecordEntity
import com.calnovan.ledgerpro.model.RecordType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import java.time.LocalDate
import java.time.ZoneId

/** An in-memory database with the default categories, shared by the repository tests. */
abstract class RepositoryTestBase {
    protected lateinit var context: Context
    protected lateinit var db: AppDatabase
    protected lateinit var dao: LedgerDao
    protected lateinit var repo: LedgerRepository

    @Before
    fun openDatabase() {
        context = ApplicationProvider.getApplicationContext()
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        dao = db.ledgerDao()
        repo = LedgerRepository(dao)
        // Seeding blocks until it finishes, so every test starts with the default ids it uses,
        // such as 1101 and 1701, already present.
        runBlocking { repo.ensureDefaultCategories() }
    }

    @After
    fun closeDatabase() = db.close()

    /**
     * Noon in the system time zone keeps each timestamp well inside its intended local day.
     */
    protected fun noon(date: LocalDate): Long = date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    protected fun noon(year: Int, month: Int, day: Int): Long = noon(LocalDate.of(year, month, day))

    /**
     * By default the record is stamped with the current time, which puts it in the current month.
     * The function returns the new record's id.
     */
    protected suspend fun expense(amount: Double, categoryId: Long, at: Long = System.currentTimeMillis()): Long =
        repo.insertRecord(RecordEntity(type = RecordType.EXPENSE, amount = amount, categoryId = categoryId, dateMillis = at))

    protected suspend fun income(amount: Double, categoryId: Long, at: Long = System.currentTimeMillis()): Long =
        repo.insertRecord(RecordEntity(type = RecordType.INCOME, amount = amount, categoryId = categoryId, dateMillis = at))

    /**
     * Reads the whole table and returns null when the id is missing, which tests use to confirm a
     * deletion.
     */
    protected suspend fun category(id: Long): CategoryEntity? = dao.getAllCategoriesOnce().firstOrNull { it.id == id }
}
