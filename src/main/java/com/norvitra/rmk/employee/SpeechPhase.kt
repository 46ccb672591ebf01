/*
 * The four stages a speech capture can report.
 */
package com.norvitra.rmk.employee

enum class SpeechPhase { Idle, Recording, Transcribing, Failed }
