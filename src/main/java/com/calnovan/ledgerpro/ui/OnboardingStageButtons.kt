/*
 * Draws the bottom pair of onboarding buttons for the budget choice, with a different row
 * depending on budgetEnabled. Each row puts a secondary skip button and a primary button side by
 * side at equal weight with a 12dp gap. Both skip buttons send page to STORAGE. While the budget
 * is off, the primary button only turns it on. This makes the composable recompose into the
 * enabled row. While it is on, the primary button launches saveBudgetAndContinue on the given
 * scope, passing it the budget input and page state.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
@Suppress("FunctionName", "CyclomaticComplexMethod", "LongMethod", "LongParameterList", "NestedBlockDepth", "TooManyFunctions")
internal fun SetupFlowStageButtonsBottomRow(
    budgetEnabled: MutableState<Boolean>,
    page: MutableState<OnboardingPage>,
    scope: CoroutineScope,
    budgetInput: MutableState<String>,
    viewModel: LedgerViewModel,
    context: Context
) {
    // Reading budgetEnabled.value here is what lets a click on either button switch between the
    // two rows on recomposition.
    if (budgetEnabled.value) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Skipping from the enabled row also clears budgetEnabled, so the budget is left off
            // before moving on to STORAGE.
            SecondaryStageButton(
                text = "先跳过",
                modifier = Modifier.weight(1f),
                onClick = {
                    budgetEnabled.value = false
                    page.value = OnboardingPage.STORAGE
                }
            )
            PrimaryStageButton(
                text = "保存并继续",
                modifier = Modifier.weight(1f),
                onClick = {
                    scope.launch {
                        // This click does not change the page itself; page is handed to
                        // saveBudgetAndContinue, which runs on the caller's scope.
                        saveBudgetAndContinue(
                            viewModel = viewModel,
                            context = context,
                            budgetInput = budgetInput,
                            page = page
                        )
                    }
                }
            )
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The budget is already off here, so skipping only changes the page.
            SecondaryStageButton(
                text = "先跳过",
                modifier = Modifier.weight(1f),
                onClick = {
                    page.value = OnboardingPage.STORAGE
                }
            )
            // Only flips budgetEnabled and leaves page alone, so the user stays on this page and
            // sees the enabled row with the save button.
            PrimaryStageButton(
                text = "启用",
                modifier = Modifier.weight(1f),
                onClick = {
                    budgetEnabled.value = true
                }
            )
        }
    }
}
