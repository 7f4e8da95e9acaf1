package com.calnovan.ledgerpro.ui

import android.app.TimePickerDialog
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.calnovan.ledgerpro.data.local.CategoryEntity
import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.util.copyDatePart
import com.calnovan.ledgerpro.util.dateText
import com.calnovan.ledgerpro.util.iconOf
import com.calnovan.ledgerpro.util.isGroupCategory
import com.calnovan.ledgerpro.util.isItemCategory
import com.calnovan.ledgerpro.util.mergeDateAndTime
import com.calnovan.ledgerpro.util.pickerDateOf
import com.calnovan.ledgerpro.util.pickerMillisOf
import com.calnovan.ledgerpro.util.timeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.time.ZoneId
import java.util.Calendar

/**
 * The record editor. A null recordId starts a new record; otherwise the record is loaded, and can
 * be updated or deleted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditScreen(viewModel: LedgerViewModel, recordId: Long?, nav: NavHostController, padding: PaddingValues) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val categories by viewModel.categories.collectAsStateWithLifecycle()

    val typeState = remember { mutableStateOf(RecordType.EXPENSE) }
    val amountState = remember { mutableStateOf("") }
    val selectedGroupIdState = remember { mutableLongStateOf(0L) }
    val categoryIdState = remember { mutableLongStateOf(0L) }
    val noteState = remember { mutableStateOf("") }
    val dateMillisState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val imageUriState = remember { mutableStateOf<String?>(null) }
    val showDatePickerState = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val amountFocusRequester = remember { FocusRequester() }
    val remainingCategoriesState = rememberLazyListState()

    // A picked picture is kept as its uri; an existing record is saved with it at once.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            imageUriState.value = uri.toString()
            if (recordId != null) {
                scope.launch {
                    savePickedImage(
                        viewModel = viewModel,
                        context = context,
                        recordId = recordId,
                        typeState = typeState,
                        amountState = amountState,
                        categoryIdState = categoryIdState,
                        noteState = noteState,
                        dateMillisState = dateMillisState,
                        imageUriState = imageUriState
                    )
                }
            }
        }
    }

    LaunchedEffect(recordId) {
        if (recordId == null) return@LaunchedEffect
        val record = viewModel.getRecord(recordId) ?: return@LaunchedEffect
        typeState.value = record.type
        amountState.value = BigDecimal.valueOf(record.amount).stripTrailingZeros().toPlainString()
        categoryIdState.longValue = record.categoryId
        selectedGroupIdState.longValue = viewModel.categories.value.firstOrNull { it.id == record.categoryId }?.parentId ?: 0L
        noteState.value = record.note
        dateMillisState.longValue = record.dateMillis
        imageUriState.value = record.imageUri
    }

    val groups = categories.filter { it.isGroupCategory() }
    val itemCategories = categories.filter { it.isItemCategory() }
    // Until a group is chosen: the chosen item's group, or for a new record the first group and
    // its first item.
    LaunchedEffect(categories) {
        if (selectedGroupIdState.longValue != 0L) return@LaunchedEffect
        val chosen = itemCategories.firstOrNull { it.id == categoryIdState.longValue }
        if (chosen != null) {
            selectedGroupIdState.longValue = chosen.parentId ?: 0L
        } else if (recordId == null) {
            groups.firstOrNull()?.let { selectCategory(it, itemCategories, selectedGroupIdState, categoryIdState) }
        }
    }
    val currentGroupId = selectedGroupIdState.longValue
    val groupItems = itemCategories.filter { it.parentId == currentGroupId }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenContentPadding(padding, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Card(shape = RoundedCornerShape(28.dp)) {
                with(EditScreenCardContent(keyboardController, amountFocusRequester, amountState, nav, pickImage, typeState)) {
                    Content()
                }
            }
        }
        item {
            EditScreenCardItem(
                visibleGroups = groups,
                currentGroupId = currentGroupId,
                selectedGroupIdState = selectedGroupIdState,
                categoryIdState = categoryIdState,
                itemCategories = itemCategories,
                noteState = noteState,
                imageUriState = imageUriState,
                secondaryCategories = groupItems,
                visibleItems = groupItems,
                scope = scope,
                remainingCategoriesState = remainingCategoriesState,
                keyboardController = keyboardController,
                showDatePickerState = showDatePickerState,
                dateMillisState = dateMillisState,
                context = context
            )(this)
        }
        item {
            SaveButtonItem(
                recordId, keyboardController, scope, viewModel, context, typeState, amountState,
                categoryIdState, noteState, dateMillisState, imageUriState, nav
            )(this)
        }
        if (recordId != null) {
            item {
                SecondaryButton(text = "删除账单", modifier = Modifier.fillMaxWidth()) { showDeleteDialog.value = true }
            }
        }
    }

    if (showDatePickerState.value) {
        // The picker works in UTC days; the record's day is a local one.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = pickerMillisOf(dateMillisState.longValue)
        )
        DatePickerDialog(
            onDismissRequest = { showDatePickerState.value = false },
            confirmButton = {
                TextButton(onClick = {
                    // Only the day changes; the time of day stays.
                    pickerState.selectedDateMillis?.let {
                        val pickedDay = pickerDateOf(it)
                        val pickedMillis = pickedDay.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                        dateMillisState.longValue = copyDatePart(dateMillisState.longValue, pickedMillis)
                    }
                    showDatePickerState.value = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showDatePickerState.value = false }) { Text("取消") } },
        ) {
            DatePicker(state = pickerState)
        }
    }

    if (showDeleteDialog.value && recordId != null) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text("确认删除") },
            text = { Text("删除后无法恢复，确定删除这笔账单吗？") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog.value = false
                    scope.launch {
                        viewModel.deleteRecord(recordId, context)
                        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show()
                        nav.popBackStack()
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text("取消") } },
        )
    }
}

/**
 * The form card below the amount: group chips, then the chosen group's item chips, the note, the
 * date and time, and the picture.
 */
@Composable
internal fun ColumnScope.EditScreenCard(
    visibleGroups: List<CategoryEntity>,
    currentGroupId: Long,
    selectedGroupIdState: MutableLongState,
    categoryIdState: MutableLongState,
    itemCategories: List<CategoryEntity>,
    noteState: MutableState<String>,
    imageUriState: MutableState<String?>,
    secondaryCategories: List<CategoryEntity>,
    visibleItems: List<CategoryEntity>,
    scope: CoroutineScope,
    remainingCategoriesState: LazyListState,
    keyboardController: SoftwareKeyboardController?,
    showDatePickerState: MutableState<Boolean>,
    dateMillisState: MutableLongState,
    context: Context
) {
    SectionTitle(title = "分类", subtitle = "先选分组，再选具体分类")
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(visibleGroups.size) { index ->
            CategoryChipItem(visibleGroups, currentGroupId, selectedGroupIdState, categoryIdState, itemCategories)(this, index)
        }
    }
    if (secondaryCategories.isEmpty()) {
        Text("该分组下暂无分类", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        LazyRow(state = remainingCategoriesState, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(visibleItems.size) { index ->
                val category = visibleItems[index]
                FilterChip(
                    selected = categoryIdState.longValue == category.id,
                    onClick = {
                        categoryIdState.longValue = category.id
                        scope.launch { remainingCategoriesState.animateScrollToItem(index) }
                    },
                    label = { CategoryChipLabel(category = category) },
                    leadingIcon = { CategoryChipIcon(category = category) }
                )
            }
        }
    }
    OutlinedTextField(
        value = noteState.value,
        onValueChange = { noteState.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("备注") },
        singleLine = true,
        shape = RoundedCornerShape(18.dp)
    )
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        EditValueTile(label = "日期", value = dateText(dateMillisState.longValue), modifier = Modifier.weight(1f)) {
            keyboardController?.hide()
            showDatePickerState.value = true
        }
        EditValueTile(label = "时间", value = timeText(dateMillisState.longValue), modifier = Modifier.weight(1f)) {
            keyboardController?.hide()
            val calendar = Calendar.getInstance().apply { timeInMillis = dateMillisState.longValue }
            TimePickerDialog(
                context,
                { _, hour, minute -> dateMillisState.longValue = mergeDateAndTime(dateMillisState.longValue, hour, minute, 0) },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true
            ).show()
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            if (imageUriState.value == null) "未添加图片（点右上角图片按钮添加）" else "已添加图片",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        if (imageUriState.value != null) {
            TextButton(onClick = { imageUriState.value = null }) { Text("移除图片") }
        }
    }
}

@Composable
private fun EditValueTile(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface)
    }
}

@Composable
internal fun CategoryChipLabel(category: CategoryEntity) {
    Text(category.name)
}

@Composable
internal fun CategoryChipIcon(category: CategoryEntity) {
    Icon(iconOf(category.iconKey), contentDescription = null, modifier = Modifier.size(18.dp))
}

/**
 * Chooses a group: it becomes the selected group, and the chosen item becomes its first item
 * unless the chosen item already belongs to it (0 when the group has none).
 */
internal fun selectCategory(
    category: CategoryEntity,
    itemCategories: List<CategoryEntity>,
    selectedGroupIdState: MutableLongState,
    categoryIdState: MutableLongState
) {
    selectedGroupIdState.longValue = category.id
    if (itemCategories.none { it.id == categoryIdState.longValue && it.parentId == category.id }) {
        categoryIdState.longValue = itemCategories.firstOrNull { it.parentId == category.id }?.id ?: 0L
    }
}

/** The amount field's frame: its label, the currency sign and a hint while it is empty. */
@Composable
internal fun AmountDecoration(amount: MutableState<String>, inner: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("金额", style = MaterialTheme.typography.labelLarge, color = Color.White.copy(alpha = 0.86f))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("¥", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Box {
                if (amount.value.isEmpty()) {
                    Text("0.00", color = Color.White.copy(alpha = 0.5f), fontSize = 52.sp, fontWeight = FontWeight.Bold)
                }
                inner()
            }
        }
    }
}

/** One of the expense / income tags on the amount card; the selected one is white with the accent text. */
@Composable
internal fun AmountTypeTag(selected: Boolean, label: String, accent: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Color.White else Color.White.copy(alpha = 0.18f))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = if (selected) accent else Color.White,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold
        )
    }
}

/** A round translucent button at the top of the amount card. */
@Composable
internal fun CircleTopAction(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.2f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = contentDescription, tint = Color.White)
    }
}
