/*
 * Draws the top card of an edit screen: a tappable gradient box with a back button, an image-pick
 * button, a large amount input and two tags that switch the record type. The class holds the
 * focus, keyboard, navigation, launcher and state objects, and its Content extension reads and
 * writes the shared amount and type states, so the caller sees edits through those same
 * MutableState objects. Every action that leaves the card hides the keyboard first, and every path
 * into the amount field shows it.
 */
package com.calnovan.ledgerpro.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.calnovan.ledgerpro.model.RecordType

/**
 * Content must be called inside a Column, since it is declared on ColumnScope; the two
 * MutableState parameters are written here and read by whoever passed them in.
 */
internal class EditScreenCardContent(
    private val keyboardController: SoftwareKeyboardController?,
    private val amountFocusRequester: FocusRequester,
    private val amount: MutableState<String>,
    private val navController: NavHostController,
    private val pickImage: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val type: MutableState<RecordType>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The source is shared only with the card's clickable, so tapping the card produces no
        // press effect because indication is null.
        val interactionSource = remember { MutableInteractionSource() }
        // Remembered per keyboard controller so the card's onClick keeps the same lambda across
        // recompositions unless the controller changes.
        val focusAmount = remember(keyboardController) {
            {
                amountFocusRequester.requestFocus()
                keyboardController?.show()
                // The trailing Unit gives the lambda a () -> Unit type even though the safe call
                // yields Unit?.
                Unit
            }
        }
        val amountCardGradient = Brush.linearGradient(
            listOf(
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.primary.copy(alpha = 0.88f),
                Color(0xFF4FB0FF),
            )
        )
        // Tapping anywhere on the card that no child consumes moves focus to the amount field and
        // opens the keyboard.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(amountCardGradient)
                .clickable(interactionSource = interactionSource, indication = null, onClick = focusAmount)
                .padding(24.dp),
        ) {
            // The keyboard is hidden before popping so it does not stay open over the previous
            // screen; Unit discards the Boolean that popBackStack returns.
            val onBack = remember(keyboardController, navController) {
                {
                    keyboardController?.hide()
                    navController.popBackStack()
                    Unit
                }
            }
            // The picker is launched with a single MIME filter, so only images are offered; the
            // chosen Uri goes to whatever callback the launcher was registered with.
            val pickImageAction = remember(keyboardController, pickImage) {
                {
                    keyboardController?.hide()
                    pickImage.launch(arrayOf("image/*"))
                    Unit
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    CircleTopAction(
                        icon = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        onClick = onBack,
                    )
                    CircleTopAction(
                        icon = Icons.Default.Image,
                        contentDescription = "图片备注",
                        onClick = pickImageAction,
                    )
                }
                // Shows the keyboard whenever the field gains focus, whether by tapping the field
                // itself or through focusAmount.
                val onAmountFocusChanged = remember(keyboardController) {
                    { state: FocusState ->
                        if (state.isFocused) {
                            keyboardController?.show()
                        }
                        Unit
                    }
                }
                // Keeps digits and only the first dot, because && binds tighter than ||: for input
                // "1.2.3" the second dot sees one dot before it and is dropped, giving "1.23";
                // letters, commas and minus signs are always removed, and an empty input stays
                // empty.
                val onAmountChanged = remember(amount) {
                    { input: String ->
                        amount.value = input.filterIndexed { index, char ->
                            char.isDigit() || char == '.' && input.take(index).count { it == '.' } == 0
                        }
                        Unit
                    }
                }
                // The field is tied to amountFocusRequester, so focusAmount can focus it from the
                // card; its value is amount.value, so the filtered text is what is displayed.
                BasicTextField(
                    value = amount.value,
                    onValueChange = onAmountChanged,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(amountFocusRequester)
                        .onFocusChanged(onAmountFocusChanged),
                    textStyle = TextStyle(
                        color = Color.White,
                        fontSize = 52.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = MaterialTheme.typography.headlineLarge.fontFamily
                    ),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Done,
                    ),
                    decorationBox = { inner ->
                        AmountDecoration(
                            amount = amount,
                            inner = inner
                        )
                    },
                )
                // Each tag gets weight 1f, so the two split the row width equally.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Selection is derived from type.value on each recomposition, so exactly one
                    // of these two tags shows as selected when type is EXPENSE or INCOME, and
                    // tapping one writes its type into the shared state.
                    AmountTypeTag(
                        selected = type.value == RecordType.EXPENSE,
                        label = "支出",
                        accent = Color(0xFFFF6B5A),
                        modifier = Modifier.weight(1f),
                        onClick = remember(type) { { type.value = RecordType.EXPENSE } })
                    AmountTypeTag(
                        selected = type.value == RecordType.INCOME,
                        label = "收入",
                        accent = Color(0xFF18B85C),
                        modifier = Modifier.weight(1f),
                        onClick = remember(type) { { type.value = RecordType.INCOME } },
                    )
                }
            }
        }
    }
}
