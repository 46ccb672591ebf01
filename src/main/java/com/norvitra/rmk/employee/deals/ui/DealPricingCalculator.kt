/*
 * Shows a full-screen pricing calculator dialog that edits a DealPricingCalculation copy, reruns
 * calculateDealPricing on every recomposition and displays cost, net margin and an offer price
 * convertible to RUB, USD or EUR. All edits replace the single `input` state through copy(), so
 * every derived value below is recomputed from it on the next recomposition. Currency rates come
 * from the caller's suspend `loadRates`, fetched once on open if either rate is missing and again
 * on demand. Nothing reaches the caller until the save button hands the calculated copy to
 * `onSave`; dismissal and saving are separate callbacks.
 */
package com.norvitra.rmk.employee.deals.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.norvitra.rmk.employee.ThemePalette
import com.norvitra.rmk.employee.contrastingContentColor
import com.norvitra.rmk.employee.rememberClipboardCopier
import com.norvitra.rmk.employee.deals.data.DealCurrencyRates
import com.norvitra.rmk.employee.deals.domain.calculateDealPricing
import com.norvitra.rmk.employee.deals.domain.moneyWire
import com.norvitra.rmk.employee.deals.domain.withCalculatedFields
import com.norvitra.rmk.employee.deals.model.DealPricingCalculation
import kotlinx.coroutines.launch

@Composable
fun DealPricingCalculatorDialog(
    initial: DealPricingCalculation,
    palette: ThemePalette,
    textColor: Color,
    loadRates: suspend () -> DealCurrencyRates,
    onSave: (DealPricingCalculation) -> Unit,
    onDismiss: () -> Unit,
) {
    // Coroutines launched here are tied to the dialog's composition and are cancelled when it
    // leaves the screen.
    val scope = rememberCoroutineScope()
    val copyToClipboard = rememberClipboardCopier()
    // Keyed on `initial`, so passing a different (non-equal) calculation discards local edits and
    // starts over from it; the other states below are not keyed and survive such a change.
    var input by remember(initial) { mutableStateOf(initial) }
    // Only picks the display currency for the offer price; it is never written into `input` or
    // saved.
    var proposalCurrency by remember { mutableStateOf("RUB") }
    var loadingRates by remember { mutableStateOf(false) }
    // Holds the last load failure message; cleared at the start of each refresh so a stale error
    // disappears once a new attempt begins.
    var rateError by remember { mutableStateOf<String?>(null) }

    // Accepts both comma and dot decimals and turns anything unparseable into zero, e.g. "12,5"
    // gives 12.5 while "" or "abc" gives 0.0, so callers cannot tell an empty field from a real
    // zero.
    fun number(value: String): Double {
        return value.replace(',', '.').toDoubleOrNull() ?: 0.0
    }

    fun refreshRates() {
        // Stops a second tap or the startup effect from launching an overlapping request while one
        // is running.
        if (loadingRates) return
        loadingRates = true
        rateError = null
        scope.launch {
            // runCatching turns any thrown exception, including a failed network call, into the
            // onFailure branch instead of crashing the dialog.
            runCatching { loadRates() }
                .onSuccess { rates ->
                    input = input.copy(
                        usdRate = rates.rates["USD"].orEmpty(),
                        eurRate = rates.rates["EUR"].orEmpty(),
                        rateDate = rates.date,
                        rateSource = rates.source,
                    )
                }
                .onFailure { error ->
                    rateError = error.message ?: "Не удалось обновить курсы"
                }
            // Runs after either branch, so the refresh button re-enables on success and on failure
            // alike.
            loadingRates = false
        }
    }

    // Derived values are recomputed from scratch on each recomposition rather than stored, so they
    // always match the current fields.
    val calculatedInput = input.withCalculatedFields()
    val result = calculateDealPricing(calculatedInput)
    // RUB needs no conversion and uses 1.0; for USD or EUR a rate that is empty, unparseable, zero
    // or negative yields null, which the card shows as a prompt to enter a rate and which disables
    // copying.
    val proposalRate = when (proposalCurrency) {
        "USD" -> number(calculatedInput.usdRate).takeIf { it > 0.0 }
        "EUR" -> number(calculatedInput.eurRate).takeIf { it > 0.0 }
        else -> 1.0
    }
    // Divides the rouble offer price by the chosen rate, e.g. a proposalPriceRub of 90000 with a
    // USD rate of "90" gives 1000 before moneyWire formats it.
    val proposalValue = proposalRate?.let { (result.proposalPriceRub / it).moneyWire() }

    // Keyed on Unit, so it runs once when the dialog enters composition and is not rerun when
    // `initial` changes; it only fetches when at least one rate field reads as zero.
    LaunchedEffect(Unit) {
        if (number(input.usdRate) == 0.0 || number(input.eurRate) == 0.0) {
            refreshRates()
        }
    }

    // Each edit function below replaces exactly one field via copy() and is passed by reference to
    // a field or switch, so the UI never mutates `input` any other way.
    fun editPurchaseAmount(value: String) {
        input = input.copy(purchaseAmount = value)
    }

    fun editPurchaseCurrency(value: String) {
        input = input.copy(purchaseCurrency = value)
    }

    fun editDeliveryAmount(value: String) {
        input = input.copy(deliveryAmount = value)
    }

    fun editDeliveryCurrency(value: String) {
        input = input.copy(deliveryCurrency = value)
    }

    fun editUsdRate(value: String) {
        input = input.copy(usdRate = value)
    }

    fun editEurRate(value: String) {
        input = input.copy(eurRate = value)
    }

    fun editConversionPercent(value: String) {
        input = input.copy(conversionPercent = value)
    }

    fun editCustomsDutyPercent(value: String) {
        input = input.copy(customsDutyPercent = value)
    }

    fun editVatPercent(value: String) {
        input = input.copy(vatPercent = value)
    }

    fun editProfitTaxPercent(value: String) {
        input = input.copy(profitTaxPercent = value)
    }

    fun editLogisticsRub(value: String) {
        input = input.copy(logisticsRub = value)
    }

    fun editInstallationRub(value: String) {
        input = input.copy(installationRub = value)
    }

    // Switching modes keeps the hidden field's value in `input`; only the visible field is
    // editable.
    fun editMarginInputMode(value: String) {
        input = input.copy(marginInputMode = value)
    }

    fun editTargetPriceRub(value: String) {
        input = input.copy(targetPriceRub = value)
    }

    fun editMarginRub(value: String) {
        input = input.copy(marginRub = value)
    }

    // Turning off the platform default width lets the Surface below really fill the screen instead
    // of a narrow centred dialog.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize().imePadding(),
            color = palette.background,
        ) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(palette.roomsHeader)
                        .padding(start = 16.dp, top = 8.dp, end = 5.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight makes the title block take the remaining width so the close button
                    // sits at the end of the header.
                    Column(Modifier.weight(1f)) {
                        Text("Калькулятор себестоимости", color = contrastingContentColor(palette.roomsHeader), fontSize = 19.sp, fontWeight = FontWeight.Black)
                        Text("Справочный расчёт · не изменяет сумму сделки", color = contrastingContentColor(palette.roomsHeader).copy(alpha = 0.72f), fontSize = 10.sp)
                    }
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Закрыть", tint = contrastingContentColor(palette.roomsHeader)) }
                }
                // Weight gives the scrolling area all height left after the header, which keeps
                // the save button pinned at the bottom outside the scroll.
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CalculatorGroup("Исходные данные", "Белые поля редактируются", palette, textColor) {
                        CurrencyAmountInput("Цена закупа всех позиций", input.purchaseAmount, input.purchaseCurrency, palette, textColor, ::editPurchaseAmount, ::editPurchaseCurrency)
                        CurrencyAmountInput("Стоимость доставки", input.deliveryAmount, input.deliveryCurrency, palette, textColor, ::editDeliveryAmount, ::editDeliveryCurrency)
                    }
                    CalculatorGroup(
                        title = "Курсы к рублю",
                        subtitle = listOf(input.rateSource, input.rateDate).filter { it.isNotBlank() }.joinToString(" · "),
                        palette = palette,
                        textColor = textColor,
                        action = {
                            IconButton(onClick = ::refreshRates, enabled = !loadingRates) {
                                if (loadingRates) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = palette.roomsHeader, strokeWidth = 2.dp)
                                else Icon(Icons.Default.Refresh, "Обновить курсы", tint = palette.roomsHeader)
                            }
                        },
                    ) {
                        CalculatorNumberField("Курс доллара, ₽", input.usdRate, palette, textColor, ::editUsdRate)
                        CalculatorNumberField("Курс евро, ₽", input.eurRate, palette, textColor, ::editEurRate)
                        rateError?.let { Text(it, color = Color(0xFFE65353), fontSize = 10.sp) }
                    }
                    CalculatorGroup(
                        title = "Расходы и маржа",
                        subtitle = "Формула совпадает с серверной",
                        palette = palette,
                        textColor = textColor,
                    ) {
                        CalculatorNumberField("Конвертация, %", input.conversionPercent, palette, textColor, ::editConversionPercent)
                        CalculatorNumberField("Пошлина, %", input.customsDutyPercent, palette, textColor, ::editCustomsDutyPercent)
                        CalculatorNumberField("НДС, %", input.vatPercent, palette, textColor, ::editVatPercent)
                        CalculatorNumberField("Налог на прибыль, %", input.profitTaxPercent, palette, textColor, ::editProfitTaxPercent)
                        CalculatorNumberField("Логистика, ₽", input.logisticsRub, palette, textColor, ::editLogisticsRub)
                        CalculatorNumberField("Монтаж, ₽", input.installationRub, palette, textColor, ::editInstallationRub)
                        CurrencySwitch(
                            values = listOf("Маржа" to "margin", "Конечная цена" to "target_price"),
                            selected = input.marginInputMode,
                            palette = palette,
                            textColor = textColor,
                            onSelect = ::editMarginInputMode,
                        )
                        // Any mode value other than "target_price", including an unexpected one,
                        // falls back to the margin field.
                        if (input.marginInputMode == "target_price") {
                            CalculatorNumberField("Конечная цена, ₽", input.targetPriceRub, palette, textColor, ::editTargetPriceRub)
                        } else {
                            CalculatorNumberField("Маржа, ₽", input.marginRub, palette, textColor, ::editMarginRub)
                        }
                    }
                    // Result cards read from `result`, so they change live as any field is typed.
                    PricingResultCard("Себестоимость", "${result.costRub.moneyWire()} ₽", Color(0xFFBFEFFF), textColor)
                    PricingResultCard("Чистая маржа · ${result.marginPercent.moneyWire()}%", "${result.netMarginRub.moneyWire()} ₽", Color(0xFF36B37E), Color.White)
                    Surface(shape = RoundedCornerShape(18.dp), color = Color(0xFF0D9ED0)) {
                        Column(Modifier.padding(14.dp)) {
                            Text("Цена предложения", color = Color.White.copy(alpha = 0.76f), fontSize = 10.sp, fontWeight = FontWeight.Black)
                            Text(
                                proposalValue?.let { "$it $proposalCurrency" } ?: "Укажите курс",
                                color = Color.White,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Black,
                            )
                            Spacer(Modifier.height(10.dp))
                            CurrencySwitch(
                                values = listOf("RUB" to "RUB", "USD" to "USD", "EUR" to "EUR"),
                                selected = proposalCurrency,
                                palette = palette,
                                textColor = Color.White,
                                onSelect = { proposalCurrency = it },
                            )
                            // Copies the same text shown above, value plus currency code; with no
                            // usable rate the button is disabled and the let also skips the copy.
                            Button(
                                onClick = {
                                    proposalValue?.let { copyToClipboard("$it $proposalCurrency") }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = proposalValue != null,
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = palette.tapBorder,
                                    contentColor = contrastingContentColor(palette.tapBorder),
                                ),
                            ) { Text("Скопировать цену") }
                        }
                    }
                    Text(
                        "Расчёт сохраняется отдельно и никуда не переносится автоматически.",
                        modifier = Modifier.fillMaxWidth(),
                        color = textColor.copy(alpha = 0.58f),
                        fontSize = 10.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // Saves the copy produced by withCalculatedFields rather than the raw input, and
                // leaves closing the dialog to the caller.
                Button(
                    onClick = { onSave(calculatedInput) },
                    modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(14.dp).height(50.dp),
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.tapBorder,
                        contentColor = contrastingContentColor(palette.tapBorder),
                    ),
                ) { Text("Сохранить расчёт", fontWeight = FontWeight.Black) }
            }
        }
    }
}

/**
 * Draws a bordered card with a title, an optional subtitle shown only when not blank, an optional
 * trailing action and the given content stacked under the header with even spacing; its tint
 * blends a faint layer of the text color over the palette background so it contrasts in light and
 * dark palettes.
 */
@Composable
private fun CalculatorGroup(
    title: String,
    subtitle: String,
    palette: ThemePalette,
    textColor: Color,
    action: @Composable (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = textColor.copy(alpha = 0.035f).compositeOver(palette.background),
        border = BorderStroke(1.dp, textColor.copy(alpha = 0.11f)),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(title, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Black)
                    if (subtitle.isNotBlank()) Text(subtitle, color = textColor.copy(alpha = 0.52f), fontSize = 9.sp)
                }
                // With no action the title column still fills the row because of its weight.
                action?.invoke()
            }
            content()
        }
    }
}

/**
 * Emits an amount field followed by a RUB/USD/EUR switch straight into the caller's column, so the
 * group's spacing applies between the two rather than wrapping them in their own layout.
 */
@Composable
private fun CurrencyAmountInput(
    label: String,
    amount: String,
    currency: String,
    palette: ThemePalette,
    textColor: Color,
    onAmount: (String) -> Unit,
    onCurrency: (String) -> Unit,
) {
    CalculatorNumberField(label, amount, palette, textColor, onAmount)
    CurrencySwitch(
        values = listOf("RUB" to "RUB", "USD" to "USD", "EUR" to "EUR"),
        selected = currency,
        palette = palette,
        textColor = textColor,
        onSelect = onCurrency,
    )
}

/**
 * Draws one equal-width button per label/value pair and highlights the one whose value equals
 * `selected`; if no value matches, none is highlighted. Tapping reports the pair's value, not its
 * label, which lets it serve for currencies and for the margin mode alike.
 */
@Composable
internal fun CurrencySwitch(
    values: List<Pair<String, String>>,
    selected: String,
    palette: ThemePalette,
    textColor: Color,
    onSelect: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        values.forEach { (label, value) ->
            val active = selected == value
            Button(
                onClick = { onSelect(value) },
                modifier = Modifier.weight(1f).height(36.dp),
                shape = RoundedCornerShape(11.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (active) palette.tapBorder else textColor.copy(alpha = 0.09f).compositeOver(palette.background),
                    contentColor = if (active) contrastingContentColor(palette.tapBorder) else textColor,
                ),
                contentPadding = PaddingValues(horizontal = 4.dp),
            ) {
                // Single line with small text so long labels stay inside buttons that share the
                // row's width.
                Text(label, fontSize = 10.sp, fontWeight = FontWeight.Black, maxLines = 1)
            }
        }
    }
}

/**
 * Wraps an outlined single-line text field styled from the palette and text color; text is passed
 * through unvalidated except for a length cap, and parsing into numbers happens elsewhere.
 */
@Composable
private fun CalculatorNumberField(
    label: String,
    value: String,
    palette: ThemePalette,
    textColor: Color,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.take(64)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        shape = RoundedCornerShape(13.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textColor,
            unfocusedTextColor = textColor,
            focusedContainerColor = palette.background,
            unfocusedContainerColor = palette.background,
            cursorColor = palette.tapBorder,
            focusedBorderColor = palette.roomsHeader,
            unfocusedBorderColor = textColor.copy(alpha = 0.18f),
            focusedLabelColor = palette.roomsHeader,
            unfocusedLabelColor = textColor.copy(alpha = 0.56f),
        ),
    )
}

/**
 * Draws a filled result card with a dimmed, uppercased label above a large value string already
 * formatted by the caller.
 */
@Composable
private fun PricingResultCard(label: String, value: String, color: Color, textColor: Color) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = color) {
        Column(Modifier.padding(14.dp)) {
            Text(label.uppercase(), color = textColor.copy(alpha = 0.72f), fontSize = 10.sp)
            Text(value, color = textColor, fontSize = 23.sp, fontWeight = FontWeight.Black)
        }
    }
}
