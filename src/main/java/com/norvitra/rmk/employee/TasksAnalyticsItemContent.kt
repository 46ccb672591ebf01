package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.TasksAnalyticsItemContent(
    index: Int,
    items: List<EmployeeTask>,
    palette: ThemePalette,
    textColor: Color,
    coroutineScope: CoroutineScope,
    chatRepository: EmployeeChatRepository?,
    onOpenClientChat: (EmployeeChatTarget) -> Unit,
) {
    val task = items[index]
    // The case lookup suspends, so each tap launches in coroutineScope. Repeated taps start
    // separate lookups for the same task.
    EmployeeTaskCard(
        task = task,
        palette = palette,
        textColor = textColor,
        onOpen = { coroutineScope.launch { openTaskCaseChat(chatRepository, task, onOpenClientChat) } },
    )
}
