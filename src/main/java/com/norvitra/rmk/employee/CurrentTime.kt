package com.norvitra.rmk.employee

fun currentEpochMilliseconds(): Long = System.currentTimeMillis()
