/*
 * Shared Compose pieces that the screens build from: a dark top bar, white section cards, small
 * muted text, a number field, a one-field text dialog, an icon lookup, a modem indicator and a
 * label for scheme kinds. Colors come from KronaColors, so every screen that uses these pieces
 * gets the same palette. Only TextInputDialog keeps state of its own, which is the text being
 * edited. NumberField only collects raw text and leaves all parsing to its caller.
 */
package ru.tortatix.krona.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Верхняя панель всех экранов: «назад», заголовок, действия экрана и выход. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KronaTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    onLogout: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The screen's own actions are placed first, so the logout button always sits last at the
    // right edge of the bar on every screen.
    TopAppBar(
        title = { Text(title, maxLines = 1) },
        navigationIcon = {
            if (onBack != null) {
                // When onBack is null the navigation slot stays empty, so top-level screens show
                // no back arrow at all.
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                }
            }
        },
        actions = {
            actions()
            IconButton(onClick = onLogout) {
                Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Выйти")
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = KronaColors.dark,
            titleContentColor = Color.White,
            navigationIconContentColor = Color.White,
            actionIconContentColor = Color.White,
        ),
    )
}

/** Белая карточка раздела с необязательными заголовком и подзаголовком. */
@Composable
fun SectionCard(title: String?, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The outer padding of 12 by 5 dp is the same as LocationRow's card, so sections and list rows
    // line up at the edges.
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        // Title, subtitle and content share one column with 14 dp inner padding, so the caller's
        // content starts right under the headings.
        Column(Modifier.padding(14.dp)) {
            // With a null title no header line is drawn and the content moves up to the top of the
            // card.
            title?.let { Text(it, color = KronaColors.dark, fontWeight = FontWeight.Bold) }
            subtitle?.let { Text(it, color = KronaColors.muted, style = MaterialTheme.typography.bodySmall) }
            content()
        }
    }
}

/**
 * Muted small text, used under fields and in list rows for secondary information.
 */
@Composable
fun Hint(text: String) {
    Text(text, color = KronaColors.muted, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun KeyValue(label: String, value: String) {
    // A label and value row that spans the full width.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        // The label takes all the spare width through weight(1f), which pushes the value to the
        // right edge at its natural width.
        Text(label, Modifier.weight(1f), color = KronaColors.muted, style = MaterialTheme.typography.bodySmall)
        Text(value, color = KronaColors.dark, style = MaterialTheme.typography.bodySmall)
    }
}

/** Поле для числа; текст разбирает вызывающий через parseInputNumber. */
@Composable
fun NumberField(value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    // The Decimal keyboard only suggests digits, so the text can still hold any characters; the
    // caller must be ready for parseInputNumber to return null.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = modifier,
    )
}

/** Диалог с одним полем ввода; onConfirm получает текст без пробелов по краям. */
@Composable
fun TextInputDialog(
    title: String,
    initial: String,
    placeholder: String,
    hint: String,
    confirmLabel: String = "Сохранить",
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The remember call has no key, so initial is read once when the dialog first appears; a later
    // change to initial does not reset text the user is typing.
    var text by remember { mutableStateOf(initial) }
    // Confirming does not close the dialog by itself. The caller has to hide it, as
    // LocationsScreen does by clearing renaming in onConfirm. A tap outside or the cancel button
    // calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(text.trim()) }) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text(title) },
        text = {
            Column {
                // A single-line field, so the user cannot type a line break into the value that
                // gets confirmed.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = { Text(placeholder) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The hint sits under the field inside the dialog text, where it stays visible
                // while the user types.
                Hint(hint)
            }
        },
    )
}

/** Иконки приложения; пока нужна только «pencil», она берётся из набора Material. */
@Composable
fun kronaIcon(name: String, size: Int): Painter = when (name) {
    "pencil" -> rememberVectorPainter(Icons.Filled.Edit)
    else -> error("Нет иконки $name")
}

/** SIM-карта модема: зелёная — модем на связи, красная — нет. */
@Composable
fun SimIcon(on: Boolean) {
    // The contentDescription states the modem's state as well as the tint, so the state can be
    // read without seeing the color.
    Icon(
        Icons.Filled.SimCard,
        contentDescription = if (on) "Модем на связи" else "Модем не на связи",
        tint = if (on) KronaColors.green else KronaColors.red,
    )
}

/** Подпись вида схемы перед её названием. */
object SchemeKind {
    /**
     * Only "photo" gets the photo label; every other kind, including null, is labelled as a plan.
     * For example, tag("photo") gives "Фото:" and tag(null) gives "План:".
     */
    fun tag(kind: String?): String = when (kind) {
        "photo" -> "Фото:"
        else -> "План:"
    }
}
