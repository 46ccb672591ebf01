package com.norvitra.rmk.employee.analytics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared content lambdas for the text buttons of the financial UI.
internal object ComposableSingletonsManagerFinancialUiKt {
  /**
   * Confirm label drawn with FontWeight.Black, the heaviest weight.
   */
  internal val lambda1150875748: @Composable RowScope.() -> Unit = {
      Text(
          text = "Выбрать",
          fontWeight = FontWeight.Black,
      )
  }

  /**
   * Cancel label keeps default weight, lighter than the confirm one.
   */
  internal val lambda277210146: @Composable RowScope.() -> Unit = {
      Text(
          text = "Отмена",
      )
  }

  /**
   * Empty content; renders nothing.
   */
  internal val lambda193547569: @Composable () -> Unit = {
  }
}
