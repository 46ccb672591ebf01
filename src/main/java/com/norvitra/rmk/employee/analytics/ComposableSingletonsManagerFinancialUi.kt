/*
 * Keeps composable lambdas as fields of a single object, so each call site reuses one instance
 * instead of building a new lambda.
 */
package com.norvitra.rmk.employee.analytics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared content lambdas for the text buttons of the financial UI.
internal object ComposableSingletonsManagerFinancialUi {
  /**
   * Drawn in Black weight, while the cancel label keeps the default weight.
   */
  internal val selectButtonContent: @Composable RowScope.() -> Unit = {
      Text(
          text = "Выбрать",
          fontWeight = FontWeight.Black,
      )
  }

  internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
      Text(
          text = "Отмена",
      )
  }

  /**
   * Draws nothing, which leaves a title slot empty.
   */
  internal val emptyDatePickerTitle: @Composable () -> Unit = {
  }
}
