package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calnovan.ledgerpro.model.SmartChatEntry
import kotlinx.coroutines.launch

/**
 * The smart ledger chat. Each message goes to processSmartText together with the draft an
 * earlier "missing amount" answer left pending; a "create this category?" question waits for
 * "是" (create it and save the record) or "否" (drop the draft), and any other reply is read as a
 * new message. The history is loaded once and saved after every exchange.
 */
@Composable
fun SmartLedgerScreen(viewModel: LedgerViewModel, padding: PaddingValues) {
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf<SmartChatEntry>() }
    var input by remember { mutableStateOf("") }
    var pendingDraft by remember { mutableStateOf<SmartLedgerDraft?>(null) }
    var categoryDraft by remember { mutableStateOf<SmartLedgerDraft?>(null) }
    var sending by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    LaunchedEffect(Unit) {
        val history = viewModel.getSmartChatHistoryOnce()
        messages.addAll(0, history)
    }
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    fun nextEntry(role: String, content: String): SmartChatEntry =
        SmartChatEntry(id = (messages.maxOfOrNull { it.id } ?: 0L) + 1, role = role, content = content)

    fun send() {
        val text = input.trim()
        if (text.isBlank() || sending) return
        input = ""
        messages.add(nextEntry("user", text))
        sending = true
        scope.launch {
            val askedDraft = categoryDraft
            categoryDraft = null
            val reply = when {
                askedDraft != null && text == "是" -> viewModel.confirmCreateCategory(askedDraft)
                    .getOrElse { it.message ?: "创建分类失败" }
                askedDraft != null && text == "否" -> "好的，这笔先不记了。"
                else -> {
                    val action = viewModel.processSmartText(text, pendingDraft)
                    // Only a missing amount keeps the draft for the next message.
                    pendingDraft = (action as? SmartLedgerAction.NeedMoreAmount)?.draft
                    when (action) {
                        is SmartLedgerAction.Saved -> action.message
                        is SmartLedgerAction.Guidance -> action.message
                        is SmartLedgerAction.Error -> action.message
                        is SmartLedgerAction.NeedMoreAmount -> action.message
                        is SmartLedgerAction.NeedCategoryCreate -> action.message.also { categoryDraft = action.draft }
                    }
                }
            }
            messages.add(nextEntry("assistant", reply))
            viewModel.saveSmartChatHistory(messages.toList())
            sending = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = 18.dp,
                top = padding.calculateTopPadding() + 14.dp,
                end = 18.dp,
                bottom = padding.calculateBottomPadding() + 14.dp
            ),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        AppCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f)) {
                    SectionTitle("智能记账", "用一句话记账，例如“昨天午饭 25 元”。")
                }
                SecondaryButton("清空记录") {
                    scope.launch {
                        viewModel.clearSmartChatHistory()
                        messages.clear()
                        pendingDraft = null
                        categoryDraft = null
                    }
                }
            }
        }
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (messages.isEmpty()) {
                item {
                    ChatBubble(role = "assistant", content = "告诉我一笔收支，我来帮你记下来。")
                }
            }
            items(messages, key = { it.id }) { entry ->
                ChatBubble(role = entry.role, content = entry.content)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                label = { Text("记一笔") },
                placeholder = { Text("例如：昨天午饭 25 元") },
                shape = RoundedCornerShape(16.dp)
            )
            PrimaryButton("发送", enabled = !sending && input.isNotBlank()) { send() }
        }
    }
}

@Composable
private fun ChatBubble(role: String, content: String) {
    val fromUser = role == "user"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (fromUser) Arrangement.End else Arrangement.Start
    ) {
        Text(
            text = content,
            color = if (fromUser) Color.White else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(if (fromUser) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 14.dp, vertical = 10.dp)
        )
    }
}
