/*
 * Draws the search screen's filter card: a single-line text field bound to searchQuery and a row
 * of four pills that set typeFilter. Both values are MutableState objects supplied by the caller,
 * and the same objects are passed to buildSearchScreenItems. Edits made here therefore reach
 * whatever code reads them there on its next recomposition.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SearchScreenItemContent(
	private val searchQuery: MutableState<String>,
	private val typeFilter: MutableState<String>
) {
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		// Each keystroke is written straight into searchQuery, with no delay or trimming, so the
		// current text is always the raw field value.
		AppCard(content = {
			SectionTitle(title = "筛选账单", subtitle = "组合搜索和类型筛选，快速找到目标记录。") {
				Icon(Icons.Rounded.Search, contentDescription = null)
			}
			OutlinedTextField(
				value = searchQuery.value,
				onValueChange = { searchQuery.value = it },
				modifier = Modifier.fillMaxWidth(),
				label = { Text("搜索") },
				leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
				singleLine = true,
				shape = RoundedCornerShape(18.dp)
			)
			Row(
				horizontalArrangement = Arrangement.spacedBy(8.dp),
				verticalAlignment = Alignment.Top
			) {
				// One pill shows as selected only while typeFilter holds ALL, EXPENSE, INCOME or
				// IMAGE; any other value leaves all four unselected. A click overwrites the
				// previous choice, so the filter is single-choice.
				FilterPill(selected = typeFilter.value == "ALL", label = "全部", onClick = { typeFilter.value = "ALL" })
				FilterPill(selected = typeFilter.value == "EXPENSE", label = "支出", onClick = { typeFilter.value = "EXPENSE" })
				FilterPill(selected = typeFilter.value == "INCOME", label = "收入", onClick = { typeFilter.value = "INCOME" })
				FilterPill(selected = typeFilter.value == "IMAGE", label = "图片", onClick = { typeFilter.value = "IMAGE" })
			}
		})
	}
}
