// Stand-in for another maker's device probe (com.saydo.runtime), which can't be had here: it
// reports a device that supports local speech recognition, in a normal 64-bit runtime.
package com.saydo.runtime

object DeviceCapabilities {
    val supportsLocalSpeechRecognition: Boolean = true
    val is64BitProcess: Boolean = System.getProperty("os.arch").orEmpty().contains("64")
    val isRuntimeLimitedMode: Boolean = false
}
