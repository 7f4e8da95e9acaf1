/*
 * Shared building blocks for the screens: list padding, the rounded card every section sits in,
 * titles, buttons, settings rows, dialogs, a six-digit code field and small chips. The three
 * settings rows all go through SettingsRowFrame, which places an optional tinted icon, a title
 * column that takes the spare width and a trailing slot. The toast helpers fold a Result into a
 * short message. Both dialogs draw only while their visible flag is true, and the caller has to
 * clear that flag.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.calnovan.ledgerpro.util.iconOf

/** The list padding of a screen: the scaffold's insets, 18dp sides, room for the dock below. */
fun screenContentPadding(padding: PaddingValues, bottom: Dp = 92.dp) = PaddingValues(
    start = 18.dp,
    top = padding.calculateTopPadding() + 6.dp,
    end = 18.dp,
    bottom = padding.calculateBottomPadding() + bottom,
)

/** The rounded card every screen section sits in. */
@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first and fillMaxWidth is appended, so every card spans the
    // available width whatever is passed.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        // content runs with this Column as its ColumnScope, so every section's children get 18dp
        // inner padding and 12dp gaps.
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

/**
 * Lays an optional icon beside a title; a null or blank subtitle is left out rather than drawn as
 * an empty line.
 */
@Composable
fun SectionTitle(title: String, subtitle: String? = null, icon: (@Composable () -> Unit)? = null) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        icon?.invoke()
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * A filled button with 16dp corners; SecondaryButton below is the outlined twin with the same
 * shape.
 */
@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(16.dp)) { Text(text) }
}

@Composable
fun SecondaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(16.dp)) { Text(text) }
}

/**
 * The common layout of the settings rows. The row is clickable only when onClick is given, and
 * clip comes before clickable so the press ripple keeps the 16dp rounded shape.
 */
@Composable
private fun SettingsRowFrame(
    icon: ImageVector?,
    tint: Color,
    title: String,
    subtitle: String,
    enabled: Boolean = true,
    onClick: (() -> Unit)?,
    trailing: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (icon != null) {
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).background(tint.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, contentDescription = null, tint = tint) }
        }
        // weight(1f) takes all the width the icon and trailing slot leave, which pushes the
        // trailing content to the right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A disabled row dims only its title to half alpha; the subtitle keeps its colour, and
            // the click is disabled as well.
            Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.5f))
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        trailing()
    }
}

/** A row that opens something: icon, title, one line of explanation. */
@Composable
fun SettingsDetailRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    tint: Color = MaterialTheme.colorScheme.primary,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Passes an empty trailing slot, so nothing appears at the right end.
    SettingsRowFrame(icon, tint, title, subtitle, enabled, onClick) {}
}

/** A row that shows a current value and opens its editor. */
@Composable
fun SettingsValueRow(icon: ImageVector, title: String, subtitle: String, value: String, onClick: () -> Unit) {
    // Uses the frame's default enabled, so a value row is always clickable.
    SettingsRowFrame(icon, MaterialTheme.colorScheme.primary, title, subtitle, onClick = onClick) {
        Text(value, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
fun SettingsToggleRow(icon: ImageVector?, title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Tapping anywhere on the row flips the value by passing !checked. The Switch calls
    // onCheckedChange directly, so both paths report the new state.
    SettingsRowFrame(icon, MaterialTheme.colorScheme.primary, title, subtitle, onClick = { onCheckedChange(!checked) }) {
        // The title doubles as the test tag, so two toggles with the same title share one tag.
        Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.testTag(title))
    }
}

/** A toggle row without an icon. */
@Composable
fun SettingsSwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) =
    SettingsToggleRow(null, title, subtitle, checked, onCheckedChange)

/** The top card of a settings sub-page: back, title, and an optional action on the right. */
@Composable
fun SettingsHeaderCard(
    title: String,
    subtitle: String? = null,
    onBack: () -> Unit,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onBack) { Text("返回") }
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                if (!subtitle.isNullOrBlank()) Text(subtitle, style = MaterialTheme.typography.bodySmall)
            }
            // The right-hand action shows only when both its text and its handler are given;
            // either one alone draws nothing.
            if (actionText != null && onAction != null) {
                TextButton(onClick = onAction) { Text(actionText) }
            }
        }
    }
}

/**
 * A title block over a full-width outlined button.
 */
@Composable
fun SettingsSummaryCard(title: String, subtitle: String, actionText: String, onClick: () -> Unit) {
    AppCard {
        SectionTitle(title, subtitle)
        SecondaryButton(actionText, Modifier.fillMaxWidth(), onClick = onClick)
    }
}

@Composable
fun SettingsTextField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
    )
}

/** Shows the result's message on failure, the given text on success. */
fun settingsToast(context: Context, result: Result<*>, successText: String) {
    // A failure whose exception has no message falls back to 操作失败; a success always shows
    // successText.
    val text = result.fold(onSuccess = { successText }, onFailure = { it.message ?: "操作失败" })
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/**
 * The extension compiles to a static method that takes Context first, the same JVM signature as
 * the function above, so it needs its own JVM name.
 */
@JvmName("contextSettingsToast")
fun Context.settingsToast(result: Result<*>, successText: String) = settingsToast(this, result, successText)

@Composable
fun AppLoadingDialog(visible: Boolean, message: String) {
    if (!visible) return
    // The empty dismiss handler keeps back presses and outside taps from closing it; only visible
    // turning false removes it.
    Dialog(onDismissRequest = {}) {
        Row(
            modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(MaterialTheme.colorScheme.surface).padding(24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp))
            Text(message, color = MaterialTheme.colorScheme.onSurface)
        }
    }
}

@Composable
fun StatusFeedbackDialog(visible: Boolean, title: String, message: String, onDismiss: () -> Unit) {
    // Both dismissal and the button call onDismiss; the dialog stays until the caller sets visible
    // to false.
    if (!visible) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
    )
}

/** Six digit boxes over one text field; onComplete runs when the sixth digit is typed. */
@Composable
fun OtpCodeField(
    value: String,
    onValueChange: (String) -> Unit,
    onComplete: ((String) -> Unit)? = null,
    borderColor: Color = MaterialTheme.colorScheme.outline,
    focusedBorderColor: Color = MaterialTheme.colorScheme.primary,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    containerColor: Color = MaterialTheme.colorScheme.surface,
) {
    // Input is filtered to digits and cut to six before it reaches the caller, so pasting 12-34
    // 567 passes on 123456 and fires onComplete. onComplete runs on every change that leaves six
    // digits, including typing a seventh digit, which is dropped.
    BasicTextField(
        value = value,
        onValueChange = { raw ->
            val digits = raw.filter(Char::isDigit).take(6)
            onValueChange(digits)
            if (digits.length == 6) onComplete?.invoke(digits)
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth().testTag("otp"),
        decorationBox = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // The box at index value.length gets the focus border: with 12 typed the third box
                // is highlighted, and with six digits none is.
                repeat(6) { index ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(containerColor)
                            .border(BorderStroke(1.dp, if (index == value.length) focusedBorderColor else borderColor), RoundedCornerShape(12.dp))
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // getOrNull leaves the boxes past the typed length empty instead of
                        // throwing.
                        Text(value.getOrNull(index)?.toString().orEmpty(), color = textColor, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
                    }
                }
            }
        },
    )
}

/**
 * clip comes before background and clickable so both follow the circle shape. padding comes after
 * clickable so the whole pill is the touch target.
 */
@Composable
fun FilterPill(selected: Boolean, label: String, onClick: () -> Unit) {
    // A selected pill uses primary with onPrimary text; an unselected one uses surfaceVariant with
    // onSurfaceVariant text.
    val background = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    val content = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    Text(
        label,
        color = content,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.clip(CircleShape).background(background).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/**
 * The 40dp size lives in the default modifier, so passing any modifier drops it unless the caller
 * sets a size.
 */
@Composable
fun CategoryAvatar(iconKey: String?, modifier: Modifier = Modifier.size(40.dp)) {
    Box(
        modifier = modifier.clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) {
        // iconOf receives the key as it is, null included.
        Icon(iconOf(iconKey), contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
}

/**
 * Fixes the button at 36dp whatever the icon size.
 */
@Composable
fun SmallIconButtonV2(icon: ImageVector, tint: Color = MaterialTheme.colorScheme.primary, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp)) {
        Icon(icon, contentDescription = null, tint = tint)
    }
}
