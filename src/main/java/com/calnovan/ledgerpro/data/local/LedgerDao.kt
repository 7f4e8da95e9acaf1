/*
 * Declares the Room queries over records, categories, budgets and smart chat messages; Room
 * generates the implementation. The PagingSource and Flow queries re-emit when their tables
 * change, while the suspend ones read or write once. The summary and breakdown queries sum amounts
 * by record type within an inclusive date window. Queries that join records to categories with
 * INNER JOIN leave out records whose categoryId matches no category. replaceSmartChatMessages and
 * inTransaction group several writes into one transaction.
 */
package com.calnovan.ledgerpro.data.local

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.calnovan.ledgerpro.model.RecordItem
import kotlinx.coroutines.flow.Flow

@Dao
interface LedgerDao {
    /**
     * REPLACE deletes a row with the same id and inserts the new one. An id of 0 lets Room assign
     * a key. Returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecord(record: RecordEntity): Long

    /**
     * Matches on the primary key; if no row has that id, nothing changes.
     */
    @Update
    suspend fun updateRecord(record: RecordEntity)

    /**
     * Returns null when no record has this id.
     */
    @Query("SELECT * FROM records WHERE id = :id LIMIT 1")
    suspend fun getRecordById(id: Long): RecordEntity?

    @Query("DELETE FROM records WHERE id = :id")
    suspend fun deleteRecordById(id: Long)

    /**
     * Newest first, with each record's category name joined in. Room invalidates the paging source
     * when the records or categories tables change.
     */
    @Query(
        """
        SELECT
            r.id AS id,
            r.type AS type,
            r.amount AS amount,
            c.name AS categoryName,
            r.note AS note,
            r.dateMillis AS dateMillis,
            r.imageUri AS imageUri
        FROM records r
        INNER JOIN categories c ON c.id = r.categoryId
        ORDER BY r.dateMillis DESC
        """,
    )
    fun pagingRecords(): PagingSource<Int, RecordItem>

    /**
     * Same rows and order as pagingRecords, but as a one-shot list of at most limit items.
     */
    @Query(
        """
        SELECT
            r.id AS id,
            r.type AS type,
            r.amount AS amount,
            c.name AS categoryName,
            r.note AS note,
            r.dateMillis AS dateMillis,
            r.imageUri AS imageUri
        FROM records r
        INNER JOIN categories c ON c.id = r.categoryId
        ORDER BY r.dateMillis DESC
        LIMIT :limit
        """,
    )
    suspend fun getRecentRecordItems(limit: Int): List<RecordItem>

    /**
     * Rows come back without category names, so records whose category is missing are still
     * included.
     */
    @Query("SELECT * FROM records ORDER BY dateMillis DESC")
    suspend fun getAllRecordsOnce(): List<RecordEntity>

    @Query("DELETE FROM records")
    suspend fun clearRecords()

    /**
     * BETWEEN includes both ends, so with start 1000 and end 2000 a record at 2000 counts. An
     * aggregate without GROUP BY still yields one row, and its sums are null when no record falls
     * in the window.
     */
    @Query(
        """
        SELECT
            SUM(CASE WHEN type = 'INCOME' THEN amount ELSE 0 END) AS income,
            SUM(CASE WHEN type = 'EXPENSE' THEN amount ELSE 0 END) AS expense
        FROM records
        WHERE dateMillis BETWEEN :startMillis AND :endMillis
        """,
    )
    /**
     * Emits again whenever the records table changes.
     */
    fun observeSummary(startMillis: Long, endMillis: Long): Flow<SummaryRaw?>

    @Query(
        """
        SELECT
            SUM(CASE WHEN type = 'INCOME' THEN amount ELSE 0 END) AS income,
            SUM(CASE WHEN type = 'EXPENSE' THEN amount ELSE 0 END) AS expense
        FROM records
        WHERE dateMillis BETWEEN :startMillis AND :endMillis
        """,
    )
    suspend fun getSummaryOnce(startMillis: Long, endMillis: Long): SummaryRaw?

    @Query(
        """
        SELECT c.name AS categoryName, SUM(r.amount) AS amount
        FROM records r
        INNER JOIN categories c ON c.id = r.categoryId
        WHERE r.type = 'EXPENSE' AND r.dateMillis BETWEEN :startMillis AND :endMillis
        GROUP BY c.name
        ORDER BY amount DESC
        """,
    )
    /**
     * Grouping is by name, so two categories that share a name are summed together; the largest
     * total comes first.
     */
    suspend fun getExpenseByCategory(startMillis: Long, endMillis: Long): List<CategoryExpenseRaw>

    @Query(
        """
        SELECT c.name AS categoryName, SUM(r.amount) AS amount
        FROM records r
        INNER JOIN categories c ON c.id = r.categoryId
        WHERE r.type = 'EXPENSE' AND r.dateMillis BETWEEN :startMillis AND :endMillis
        GROUP BY c.name
        ORDER BY amount DESC
        """,
    )
    /**
     * Runs the same SQL and returns the same result as getExpenseByCategory.
     */
    suspend fun getExpenseAmountByCategory(startMillis: Long, endMillis: Long): List<CategoryExpenseRaw>

    /**
     * Expense per category id, which the budget overview and the stats breakdown join with the
     * category tree.
     */
    @Query(
        """
        SELECT r.categoryId AS categoryId, SUM(r.amount) AS amount
        FROM records r
        WHERE r.type = 'EXPENSE' AND r.dateMillis BETWEEN :startMillis AND :endMillis
        GROUP BY r.categoryId
        """,
    )
    /**
     * There is no join, so records whose categoryId matches no category still get a row here; rows
     * come back in no set order.
     */
    suspend fun getExpenseAmountByCategoryId(startMillis: Long, endMillis: Long): List<CategoryExpenseAmountRaw>

    /**
     * dateMillis / 1000 is converted as UTC, so month boundaries follow UTC and not local time.
     * Rows are grouped and sorted by year-month, but the label holds only the month. A window from
     * March 2023 to March 2024 yields two rows labelled "03". There is no upper bound on the date.
     */
    @Query(
        """
        SELECT strftime('%m', datetime(dateMillis / 1000, 'unixepoch')) AS monthLabel,
               SUM(CASE WHEN type = 'INCOME' THEN amount ELSE 0 END) AS income,
               SUM(CASE WHEN type = 'EXPENSE' THEN amount ELSE 0 END) AS expense
        FROM records
        WHERE dateMillis >= :startMillis
        GROUP BY strftime('%Y-%m', datetime(dateMillis / 1000, 'unixepoch'))
        ORDER BY strftime('%Y-%m', datetime(dateMillis / 1000, 'unixepoch')) ASC
        """,
    )
    suspend fun getMonthlyAggregate(startMillis: Long): List<MonthAggregateRaw>

    /**
     * REPLACE deletes a row with the same id before inserting; returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategory(category: CategoryEntity): Long

    @Update
    suspend fun updateCategory(category: CategoryEntity)

    @Delete
    suspend fun deleteCategory(category: CategoryEntity)

    /**
     * type sorts on its stored text, descending, and then name sorts A to Z within each type.
     */
    @Query("SELECT * FROM categories ORDER BY type DESC, name ASC")
    fun observeCategories(): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM categories ORDER BY type DESC, name ASC")
    suspend fun getAllCategoriesOnce(): List<CategoryEntity>

    @Query("DELETE FROM categories")
    suspend fun clearCategories()

    /**
     * The LEFT JOIN keeps unused categories. COUNT(r.id) skips the null side, so they get
     * usageCount 0 and lastUsedMillis null. Records of every type are counted.
     */
    @Query(
        """
        SELECT c.id AS categoryId,
               c.name AS categoryName,
               c.type AS type,
               COUNT(r.id) AS usageCount,
               MAX(r.dateMillis) AS lastUsedMillis
        FROM categories c
        LEFT JOIN records r ON r.categoryId = c.id
        GROUP BY c.id, c.name, c.type
        ORDER BY c.type DESC, usageCount DESC, c.name ASC
        """,
    )
    fun observeCategoryUsage(): Flow<List<CategoryUsageSummaryRaw>>

    /**
     * Every category with the number of records filed under it, in tree order.
     */
    @Query(
        """
        SELECT c.id AS id, c.name AS name, c.iconKey AS iconKey, COUNT(r.id) AS transactionCount,
               c.parentId AS parentId, c.nodeType AS nodeType
        FROM categories c
        LEFT JOIN records r ON r.categoryId = c.id
        GROUP BY c.id
        ORDER BY c.sortOrder ASC, c.id ASC
        """,
    )
    /**
     * c.sortOrder sets the order, and c.id breaks ties between equal sortOrder values.
     */
    fun observeCategoryUsageItems(): Flow<List<CategoryUsageRaw>>

    @Query("SELECT COUNT(1) FROM records WHERE categoryId = :categoryId")
    suspend fun countRecordByCategory(categoryId: Long): Int

    @Query("SELECT COUNT(*) FROM categories")
    suspend fun categoryCount(): Int

    // Reassigns all records referencing given categories to the target category.
    @Query("UPDATE records SET categoryId = :newCategoryId WHERE categoryId IN (:oldCategoryIds)")
    suspend fun reassignRecordCategories(oldCategoryIds: List<Long>, newCategoryId: Long)

    /**
     * REPLACE overwrites any row that conflicts with this budget's keys; returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertBudget(budget: BudgetEntity): Long

    /**
     * monthKey is matched as an exact string, so callers must use the same format for it
     * everywhere.
     */
    @Query("SELECT * FROM budgets WHERE monthKey = :monthKey")
    suspend fun getBudgetsByMonth(monthKey: String): List<BudgetEntity>

    @Query("SELECT * FROM budgets ORDER BY monthKey ASC")
    suspend fun getAllBudgetsOnce(): List<BudgetEntity>

    @Query("DELETE FROM budgets WHERE monthKey = :monthKey AND categoryId = :categoryId")
    suspend fun deleteBudget(monthKey: String, categoryId: Long)

    @Query("DELETE FROM budgets")
    suspend fun clearBudgets()

    @Query("DELETE FROM smart_chat_messages")
    suspend fun clearSmartChatMessages()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSmartChatMessages(messages: List<SmartChatMessageEntity>)

    /**
     * The delete and the insert commit together: observers never see the empty table in between,
     * and a failed insert rolls back the delete.
     */
    @Transaction
    suspend fun replaceSmartChatMessages(messages: List<SmartChatMessageEntity>) {
        clearSmartChatMessages()
        // An empty list leaves the table cleared, and the bulk insert is skipped.
        if (messages.isEmpty()) return
        insertSmartChatMessages(messages)
    }

    /**
     * Runs [block] as one transaction: when it throws, every write it made is rolled back.
     */
    @Transaction
    suspend fun inTransaction(block: suspend () -> Unit) = block()

    /**
     * Order follows the caller-assigned ids, because the key is not generated.
     */
    @Query("SELECT * FROM smart_chat_messages ORDER BY id ASC")
    suspend fun getAllSmartChatMessages(): List<SmartChatMessageEntity>
}
