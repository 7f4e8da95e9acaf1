/*
 * Saves the whole record from the current form states through viewModel.saveRecord and reports the
 * outcome in a short toast. Unlike saveRecordAndNavigate, it leaves navigation alone.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.calnovan.ledgerpro.model.RecordType

internal suspend fun savePickedImage(
    viewModel: LedgerViewModel,
    context: Context,
    recordId: Long?,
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
    // On success the toast says the image note was saved. On failure it shows the exception's
    // message, or a generic image-save-failed text when the result carries no message.
    val message = if (result.isSuccess) "图片备注已保存" else (result.exceptionOrNull()?.message ?: "图片保存失败")
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
  }
