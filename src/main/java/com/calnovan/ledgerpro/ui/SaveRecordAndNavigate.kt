/*
 * Saves the record built from the current form states through viewModel.saveRecord. On success it
 * shows a toast, calls triggerQuickAddBanner for new records and pops the back stack. On failure
 * it shows the error message in a toast and stays on the screen.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.calnovan.ledgerpro.model.RecordType

internal suspend fun saveRecordAndNavigate(
    viewModel: LedgerViewModel,
    context: Context,
    recordId: Long?,
    navController: NavHostController,
    typeState: MutableState<RecordType>,
    amountState: MutableState<String>,
    categoryIdState: MutableLongState,
    noteState: MutableState<String>,
    dateMillisState: MutableLongState,
    imageUriState: MutableState<String?>
  ) {
    val result =
      viewModel.saveRecord(
        context = context,
        id = recordId,
        type = typeState.value,
        amountText = amountState.value,
        categoryId = categoryIdState.longValue,
        note = noteState.value,
        dateMillis = dateMillisState.longValue,
        imageUri = imageUriState.value
      )
    if (result.isSuccess) {
      Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
      // Only a create (recordId null) calls triggerQuickAddBanner. The call comes before
      // popBackStack, while this screen is still on top.
      if (recordId == null) viewModel.triggerQuickAddBanner()
      navController.popBackStack()
    } else {
      Toast.makeText(context, result.exceptionOrNull()?.message ?: "保存失败", Toast.LENGTH_SHORT)
        .show()
    }
  }
