/*
 * Sits between the screens and LedgerDao: record, category, budget and chat writes go to the DAO
 * almost unchanged, while reports such as category spending, six-month trends and budget progress
 * are built in memory from several one-shot DAO queries. Each report runs its queries one after
 * another, so one report can mix rows read at slightly different moments. Backup turns categories,
 * records, budgets and optional settings and chat into a BackupPayload. Restore empties the tables
 * and loads a payload back in. The JSON export and import methods wrap encoding, file I/O and
 * restore in runCatching, so callers get a Result instead of an exception.
 */
package com.calnovan.ledgerpro.data.repo

import android.content.Context
import android.net.Uri
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import com.calnovan.ledgerpro.data.local.BudgetEntity
import com.calnovan.ledgerpro.data.local.CategoryEntity
import com.calnovan.ledgerpro.data.local.LedgerDao
import com.calnovan.ledgerpro.data.local.RecordEntity
import com.calnovan.ledgerpro.data.local.SmartChatMessageEntity
import com.calnovan.ledgerpro.model.BackupBudget
import com.calnovan.ledgerpro.model.BackupCategory
import com.calnovan.ledgerpro.model.BackupPayload
import com.calnovan.ledgerpro.model.BackupRecord
import com.calnovan.ledgerpro.model.BackupSettings
import com.calnovan.ledgerpro.model.BudgetOverview
import com.calnovan.ledgerpro.model.CategoryBudgetProgress
import com.calnovan.ledgerpro.model.CategoryRatio
import com.calnovan.ledgerpro.model.CategoryUsageItem
import com.calnovan.ledgerpro.model.MonthlySummary
import com.calnovan.ledgerpro.model.RecordItem
import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.model.SmartChatEntry
import com.calnovan.ledgerpro.model.TrendPoint
import com.calnovan.ledgerpro.util.DateRange
import com.calnovan.ledgerpro.util.ImageSyncCodec
import com.calnovan.ledgerpro.util.ROOT_OTHER
import com.calnovan.ledgerpro.util.TOTAL_BUDGET_CATEGORY_ID
import com.calnovan.ledgerpro.util.defaultCategories
import com.calnovan.ledgerpro.util.isGroupCategory
import com.calnovan.ledgerpro.util.isItemCategory
import com.calnovan.ledgerpro.util.localDateOf
import com.calnovan.ledgerpro.util.monthKey
import com.calnovan.ledgerpro.util.monthRange
import com.calnovan.ledgerpro.util.sixMonthsStart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/**
 * Apart from the two flows built at construction, it keeps no state; every call reads or writes
 * through dao.
 */
class LedgerRepository(
    private val dao: LedgerDao
) {
    /**
     * The Pager is built once, and the factory lambda asks for a new PagingSource after each
     * invalidation, because Paging never reuses an invalidated source. Pages hold 20 rows and
     * there are no placeholders, so the list grows as pages load.
     */
    val pagingFlow: Flow<PagingData<RecordItem>> = Pager(
        config = PagingConfig(pageSize = 20, enablePlaceholders = false),
        pagingSourceFactory = { dao.pagingRecords() }
    ).flow

    val categoriesFlow: Flow<List<CategoryEntity>> = dao.observeCategories()
    val categoryUsageFlow: Flow<List<CategoryUsageItem>> = CategoryUsageItemFlow(dao.observeCategoryUsageItems())

    suspend fun ensureDefaultCategories() {
        val existing = dao.getAllCategoriesOnce()
        // 用 ID 判断：只要列表里还没有某个默认 ID，就补插入一次。
        val existingIds = existing.map { it.id }.toSet()
        // Only ids that are missing get inserted, so changes to an existing default category are
        // kept, and a second call finds nothing to add.
        val missing = defaultCategories().filter { it.id !in existingIds }
        missing.forEach { dao.insertCategory(it) }
    }

    suspend fun insertRecord(record: RecordEntity): Long = dao.insertRecord(record)

    suspend fun updateRecord(record: RecordEntity) {
        dao.updateRecord(record)
    }

    suspend fun deleteRecord(id: Long) {
        dao.deleteRecordById(id)
    }

    suspend fun getRecord(id: Long): RecordEntity? = dao.getRecordById(id)

    suspend fun getRecentRecordItems(limit: Int = 24): List<RecordItem> = dao.getRecentRecordItems(limit)

    fun observeMonthlySummary(range: DateRange): Flow<MonthlySummary> =
        MonthlySummaryFlow(dao.observeSummary(range.start, range.end).filterNotNull())

    /**
     * When the DAO returns null, this gives zero income and zero expense instead of null.
     */
    suspend fun getSummary(range: DateRange): MonthlySummary {
        val summary = dao.getSummaryOnce(range.start, range.end)
        return MonthlySummary(summary?.income ?: 0.0, summary?.expense ?: 0.0)
    }

    /**
     * Example: a group with items at 30, 12 and 0 gets an amount of 42 and the children [30, 12];
     * the item at 0 is dropped because only positive amounts count.
     */
    suspend fun categoryExpense(range: DateRange): List<CategoryRatio> {
        val allCategories = dao.getAllCategoriesOnce()
        // Each group's total is the sum of its items' spending in the range.
        val groupCategories = allCategories.filter { it.isGroupCategory() }

        // 只保留 ITEM 分类并按父类分组，之后在内存中与子分类金额 join
        val itemCategories = allCategories.filter { it.isItemCategory() }
        val childrenByParent = itemCategories.groupBy { it.parentId }

        // Amounts are keyed by item category id; an item with no entry here counts as no spending.
        val childAmountById = dao.getExpenseAmountByCategoryId(range.start, range.end)
            .associate { it.categoryId to it.amount }

        // Children are looked up only under group ids, so an item whose parentId is not a group's
        // id never adds to any total.
        return groupCategories.mapNotNull { g ->
            val children = childrenByParent[g.id].orEmpty()
                .mapNotNull { child ->
                    val amount = childAmountById[child.id]
                    if (amount != null && amount > 0) {
                        CategoryRatio(
                            categoryId = child.id,
                            categoryName = child.name,
                            iconKey = child.iconKey,
                            amount = amount
                        )
                    } else null
                }
                .sortedByDescending { it.amount }
            // A group with no spending in the range is left out.
            if (children.isEmpty()) return@mapNotNull null
            CategoryRatio(
                categoryId = g.id,
                categoryName = g.name,
                iconKey = g.iconKey,
                amount = children.sumOf { it.amount },
                childItems = children
            )
        }.sortedWith(CategoryRatioAmountComparator())
    }

    /**
     * The loop runs from offset 5 down to 0, so the points go oldest first: an anchor in March
     * gives October through March. A month with no DAO row gets zero income and zero expense.
     */
    suspend fun trendSixMonths(anchorMillis: Long = System.currentTimeMillis()): List<TrendPoint> {
        val start = sixMonthsStart(localDateOf(anchorMillis))
        val raw = dao.getMonthlyAggregate(start).associateBy { it.monthLabel }
        val formatter = DateTimeFormatter.ofPattern("M月")

        val ymAnchor = YearMonth.from(localDateOf(anchorMillis))
        return (5 downTo 0).map { offset ->
            val ym = ymAnchor.minusMonths(offset.toLong())
            // The DAO's monthLabel is the two-digit month ("03"); within six months it is unique.
            val point = raw["%02d".format(ym.monthValue)]
            // The label comes from the first day of the month in the pattern above, so the year is
            // not shown.
            val labelDate = ym.atDay(1)
            TrendPoint(
                monthLabel = labelDate.format(formatter),
                income = point?.income ?: 0.0,
                expense = point?.expense ?: 0.0
            )
        }
    }

    suspend fun addCategory(
        name: String,
        iconKey: String,
        parentId: Long? = null,
        nodeType: String = "ITEM"
    ): Long {
        // Siblings are the categories with the same parent and the same nodeType; other node types
        // under that parent don't affect the order.
        val siblings = dao.getAllCategoriesOnce().filter { it.parentId == parentId && it.nodeType == nodeType }
        // The new category is placed after its siblings: sort orders 1, 2 and 5 give 6, and no
        // siblings give 1.
        val nextSort = (siblings.maxOfOrNull { it.sortOrder } ?: 0) + 1
        val entity = CategoryEntity(
            name = name,
            iconKey = iconKey,
            parentId = parentId,
            sortOrder = nextSort,
            nodeType = nodeType
        )
        return dao.insertCategory(entity)
    }

    suspend fun updateCategory(category: CategoryEntity) {
        dao.updateCategory(category)
    }

    /**
     * Both checks run before anything is deleted; in either case the category stays and a failure
     * Result is returned, not thrown.
     */
    suspend fun deleteCategory(category: CategoryEntity): Result<Unit> {
        // 先查有没有子分类，再查有没有关联账单 —— 两种情况都需要先删干净才能删父类
        val hasChildren = dao.getAllCategoriesOnce().any { it.parentId == category.id }
        val used = dao.countRecordByCategory(category.id)
        // One linked record is enough to refuse, and so is one child category of any node type.
        return if (used > 0 || hasChildren) {
            Result.failure(IllegalStateException("该分类下已有账单，暂时无法删除"))
        } else {
            dao.deleteCategory(category)
            Result.success(Unit)
        }
    }

    /**
     * An amount of zero or less deletes the limit for that month and category instead of storing
     * it; a positive amount is passed to upsertBudget.
     */
    suspend fun setBudget(month: String, categoryId: Long, amount: Double) {
        if (amount <= 0.0) {
            dao.deleteBudget(month, categoryId)
        } else {
            dao.upsertBudget(BudgetEntity(monthKey = month, categoryId = categoryId, limitAmount = amount))
        }
    }

    suspend fun getBudgetOverview(currentMonth: String = monthKey()): BudgetOverview {
        // currentMonth goes through YearMonth.parse, so it must be in the "yyyy-MM" form;
        // otherwise DateTimeParseException is thrown to the caller.
        val range = monthRange(YearMonth.parse(currentMonth).atDay(1))
        val summary = dao.getSummaryOnce(range.start, range.end)
        val totalExpense = summary?.expense ?: 0.0
        val allBudgets = dao.getBudgetsByMonth(currentMonth)
        // categoryId 为 -1 的预算是当月总预算
        val totalBudget = allBudgets.firstOrNull { it.categoryId == TOTAL_BUDGET_CATEGORY_ID }?.limitAmount
        // The total-budget row is taken out here so it never shows up as a per-category row.
        val budgets = allBudgets
            .filter { it.categoryId != TOTAL_BUDGET_CATEGORY_ID }
            .associateBy { it.categoryId }
        val expenseByCategory = dao.getExpenseAmountByCategoryId(range.start, range.end).associate { it.categoryId to it.amount }
        val categoriesById = dao.getAllCategoriesOnce().associateBy { it.id }
        // A budget whose category no longer exists is skipped. For a group, the spending is the
        // sum of its direct children: a group limit of 500 with children at 120 and 80 gives 200
        // used. An item uses its own amount. Rows are sorted by amount used, highest first.
        val categoryProgress = budgets.mapNotNull { (categoryId, budget) ->
            val category = categoriesById[categoryId] ?: return@mapNotNull null
            val spent = if (category.isGroupCategory()) {
                categoriesById.values
                    .filter { it.parentId == category.id }
                    .sumOf { expenseByCategory[it.id] ?: 0.0 }
            } else {
                expenseByCategory[categoryId] ?: 0.0
            }
            CategoryBudgetProgress(
                categoryId = categoryId,
                categoryName = category.name,
                iconKey = category.iconKey,
                limitAmount = budget.limitAmount,
                usedAmount = spent
            )
        }.sortedByDescending { it.usedAmount }
        return BudgetOverview(
            monthKey = currentMonth,
            totalBudget = totalBudget,
            totalExpense = totalExpense,
            categoryBudgets = categoryProgress
        )
    }

    /**
     * The whole list is given to dao.replaceSmartChatMessages in one call, with each entry's id,
     * role and content carried over as they are.
     */
    suspend fun saveSmartChatHistory(history: List<SmartChatEntry>) {
        dao.replaceSmartChatMessages(
            history.map {
                SmartChatMessageEntity(
                    id = it.id,
                    role = it.role,
                    content = it.content
                )
            }
        )
    }

    suspend fun getSmartChatHistoryOnce(): List<SmartChatEntry> = dao.getAllSmartChatMessages().map {
        SmartChatEntry(id = it.id, role = it.role, content = it.content)
    }

    suspend fun clearSmartChatHistory() {
        dao.clearSmartChatMessages()
    }

    /**
     * Categories are kept; only records, budgets and chat messages are cleared.
     */
    suspend fun clearAllContent() {
        dao.clearRecords()
        dao.clearBudgets()
        dao.clearSmartChatMessages()
    }

    /**
     * Without a context, imageDataUrl is null for every record, so the backup holds only the image
     * URIs. With a context, each record's image is read and embedded in the payload.
     */
    suspend fun backupPayload(
        context: Context? = null,
        settings: BackupSettings? = null,
        smartChat: List<SmartChatEntry> = emptyList()
    ): BackupPayload {
        val categories = dao.getAllCategoriesOnce().map {
            BackupCategory(
                id = it.id,
                name = it.name,
                iconKey = it.iconKey,
                parentId = it.parentId,
                sortOrder = it.sortOrder,
                nodeType = it.nodeType
            )
        }
        val records = dao.getAllRecordsOnce().map {
            BackupRecord(
                id = it.id,
                type = it.type.name,
                amount = it.amount,
                categoryId = it.categoryId,
                note = it.note,
                dateMillis = it.dateMillis,
                imageUri = it.imageUri,
                imageDataUrl = context?.let { ctx -> ImageSyncCodec.readUriAsDataUrl(ctx, it.imageUri) }
            )
        }
        val budgets = dao.getAllBudgetsOnce().map {
            BackupBudget(
                monthKey = it.monthKey,
                categoryId = it.categoryId,
                limitAmount = it.limitAmount
            )
        }
        return BackupPayload(
            categories = categories,
            records = records,
            budgets = budgets,
            settings = settings,
            smartChat = smartChat
        )
    }

    /**
     * Categories are inserted before records, so the categories a record points to already exist
     * when the record goes in.
     */
    suspend fun restorePayload(context: Context? = null, payload: BackupPayload) = dao.inTransaction {
        // One transaction: a failure anywhere below rolls the clearing back and keeps the stored data.
        // Records are cleared before categories, and every table is emptied before anything is
        // inserted. This lets backup rows keep their original ids without clashing with rows
        // already stored.
        dao.clearRecords()
        dao.clearCategories()
        dao.clearBudgets()
        dao.clearSmartChatMessages()

        payload.categories.forEach {
            dao.insertCategory(
                CategoryEntity(
                    it.id,
                    it.name,
                    it.iconKey,
                    false,
                    it.parentId,
                    it.sortOrder,
                    it.nodeType
                )
            )
        }
        payload.records.forEach {
            // valueOf throws IllegalArgumentException for an unknown type name, which ends the
            // whole restore.
            val type = RecordType.valueOf(it.type)
            // An embedded image is written to an app file named after the record id and its new
            // URI is used. The backed-up URI is kept when there is no data URL, no context, or the
            // write returns null.
            val restoredImageUri = it.imageDataUrl?.let { dataUrl ->
                context?.let { ctx ->
                    ImageSyncCodec.writeDataUrlToAppFile(ctx, dataUrl, "record-${it.id}")
                } ?: it.imageUri
            } ?: it.imageUri
            dao.insertRecord(
                RecordEntity(
                    id = it.id,
                    type = type,
                    amount = it.amount,
                    categoryId = it.categoryId,
                    note = it.note,
                    dateMillis = it.dateMillis,
                    imageUri = restoredImageUri
                )
            )
        }
        payload.budgets.forEach {
            dao.upsertBudget(
                BudgetEntity(
                    monthKey = it.monthKey,
                    categoryId = it.categoryId,
                    limitAmount = it.limitAmount
                )
            )
        }
        // An empty chat list in the payload leaves the chat table empty after the clear above.
        if (payload.smartChat.isNotEmpty()) {
            saveSmartChatHistory(payload.smartChat)
        }
        // This runs last, so a backup that lacks some default categories still ends with every
        // default id present.
        ensureDefaultCategories()
    }

    /**
     * Failures are returned as a Result. This includes the NoSuchElementException thrown by first
     * when no default category fits the lookup below.
     */
    suspend fun resetCategoriesToDefaults(): Result<Unit> = runCatching {
        val currentCategories = dao.getAllCategoriesOnce()
        val defaultCategories = defaultCategories()
        val defaultCategoryIds = defaultCategories.map { it.id }.toSet()
        val otherCategoryId = defaultCategories
            .first { it.parentId == ROOT_OTHER && it.name == "杂项" }
            .id
        // These are the categories whose ids are not among the defaults; every default id survives
        // the reset.
        val categoriesToDrop = currentCategories.filterNot { it.id in defaultCategoryIds }

        if (categoriesToDrop.isNotEmpty()) {
            // Only item categories are reassigned: their records move to the single default item
            // named in the lookup above, under ROOT_OTHER.
            val categoryIds = categoriesToDrop
                .filter { it.isItemCategory() }
                .map { it.id }
            if (categoryIds.isNotEmpty()) {
                dao.reassignRecordCategories(oldCategoryIds = categoryIds, newCategoryId = otherCategoryId)
            }
        }

        // All categories are then replaced by fresh defaults, so any renamed default or changed
        // icon or sort order is lost.
        dao.clearCategories()
        defaultCategories.forEach { dao.insertCategory(it) }
    }

    fun encodePayload(payload: BackupPayload): String = json.encodeToString(BackupPayload.serializer(), payload)

    fun decodePayload(content: String): BackupPayload = json.decodeFromString(BackupPayload.serializer(), content)

    /**
     * The payload is built with the context, so images are embedded; settings and chat are not
     * passed, so the export carries null settings and no chat. A null output stream becomes a
     * failure Result.
     */
    suspend fun exportJson(context: Context, uri: Uri): Result<Unit> = runCatching {
        val content = encodePayload(backupPayload(context))
        context.contentResolver.openOutputStream(uri)?.use { outputStream ->
            outputStream.write(content.toByteArray(Charsets.UTF_8))
        } ?: error("无法写入文件")
    }

    /**
     * The whole file is read into memory first. An unreadable file, a decoding error or a failed
     * restore all come back as a failure Result.
     */
    suspend fun importJson(context: Context, uri: Uri): Result<Unit> = runCatching {
        val content = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: error("无法读取文件")
        val payload = decodePayload(content)
        restorePayload(context, payload)
    }
}
