/*
 * Lists the two top overlay choices: Tools and task analytics.
 */
package com.norvitra.rmk.employee

enum class TopOverlay { Tools, TasksAnalytics }
