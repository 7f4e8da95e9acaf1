/*
 * Shows the form's save button as a lazy list item. Its label depends on recordId: null means a
 * new record, and any other id means an existing record is updated. A click hides the soft
 * keyboard and then launches saveRecordAndNavigate in the given scope. The form states are passed
 * as holders, so their values are read only when the save runs.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.navigation.NavHostController
import com.calnovan.ledgerpro.model.RecordType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveButtonItem(
    private val recordId: Long?,
    private val keyboardController: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val viewModel: LedgerViewModel,
    private val context: Context,
    private val typeState: MutableState<RecordType>,
    private val amountState: MutableState<String>,
    private val categoryIdState: MutableLongState,
    private val noteState: MutableState<String>,
    private val dateMillisState: MutableLongState,
    private val imageUriState: MutableState<String?>,
    private val navController: NavHostController
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    val saveText = if (recordId == null) "保存账单" else "更新账单"
    // The onClick lambda is remembered against all twelve captured references. It is rebuilt only
    // when one of them becomes a different object, not when the contents of a state change.
    PrimaryButton(
      text = saveText,
      modifier = Modifier.fillMaxWidth(),
      onClick =
      remember(keyboardController, scope, viewModel, context, recordId, typeState, amountState, categoryIdState, noteState, dateMillisState, imageUriState, navController) {
        {
          // The keyboard is hidden before the coroutine starts, so it closes at once even if the
          // save is slow or fails.
          keyboardController?.hide()
          scope.launch {
            saveRecordAndNavigate(
              viewModel = viewModel,
              context = context,
              recordId = recordId,
              navController = navController,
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
    )
  }
}
