/*
 * Loads instrumentation settings from a properties file into public fields, once, when the object
 * is built. The constructor runs getProps, which calls each parse step in turn. Every step asks
 * getPropValue for one key with a string default, logs the raw text and converts it. Because each
 * lookup reopens the file, a missing or unreadable file leaves every field at its default.
 */
package com.networkbench.agent.compile.utils

import com.networkbench.agent.compile.NBSStubPreMain
import com.networkbench.agent.compile.log.Log
import com.networkbench.agent.compile.log.NBSSystemErrLog
import org.objectweb.asm.Opcodes
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.FileReader
import java.util.Locale
import java.util.Properties

class PropConfig(private val propFilePath: String) {

    var asmVersion = Opcodes.ASM9
        private set
    var isInstrument = true
    var noInstrumentedClasses = emptyList<String>()
    var applicationName = mutableSetOf<String>()
    var userProjectRoot = ""
    var isWebviewInstrument = true
    var isOk3Enabled = true
    var asyncMonitor = true

    private val log: Log = NBSSystemErrLog(NBSStubPreMain.logOptions)

    /**
     * Runs after the property initializers above, so log already exists when getProps logs; moving
     * this block above the log field would make those calls hit an uninitialized field.
     */
    init {
        getProps()
    }

    private fun getProps() {
        parseAsmVersion()
        parseInstrumentation()
        parseNoInstrumentedClasses()
        parseApplicationName()
        parseUserProjectRoot()
        isWebviewInstrument = parseBooleanValue("webview", "true")
        isOk3Enabled = parseBooleanValue("okhttp3.0", "true")
        asyncMonitor = parseBooleanValue("asyncMonitor", "true")
    }

    private fun parseAsmVersion() {
        getPropValue("asmVersion", "ASM9").uppercase(Locale.ROOT).also {
            log.debug("asmVersion is:$it")
        }.let {
            // The text is uppercased first, so "asm8" maps to ASM8; any other value, such as
            // "ASM6", falls back to ASM9.
            asmVersion = when (it) {
                "ASM7" -> Opcodes.ASM7
                "ASM8" -> Opcodes.ASM8
                "ASM9" -> Opcodes.ASM9
                else -> Opcodes.ASM9
            }
        }
    }

    private fun parseInstrumentation() {
        getPropValue("instrument", "true").also {
            log.debug("instrument is:$it")
        }.let {
            // toBoolean gives true only for "true" in any letter case, so "yes" or "1" turn
            // instrumentation off.
            isInstrument = it.toBoolean()
        }
    }

    private fun parseNoInstrumentedClasses() {
        // All spaces are removed, so "a.B, c.D" becomes ["a.B", "c.D"]. An empty value keeps the
        // empty list rather than splitting to [""].
        getPropValue("noInstrumentedClasses", "").replace(" ", "").trim().also {
            log.debug("noInstrumentedClasses is:$it")
        }.let {
            if (it.isNotEmpty()) {
                noInstrumentedClasses = it.split(",")
            }
        }
    }

    private fun parseApplicationName() {
        getPropValue("applicationName", "").trim().also {
            log.debug("applicationName is:$it")
        }.let {
            if (it.isNotEmpty()) {
                // Only the whole value is trimmed, so "A, B" adds "A" and " B". Being a set,
                // repeated names collapse.
                applicationName.addAll(it.split(","))
            }
        }
    }

    private fun parseUserProjectRoot() {
        getPropValue("userProjectRoot", "").trim().also {
            log.debug("userProjectRoot is:$it")
        }.let {
            userProjectRoot = it
        }
    }

    private fun parseBooleanValue(key: String, defaultValue: String): Boolean {
        return getPropValue(key, defaultValue).also {
            log.debug("$key is:$it")
        }.toBoolean()
    }

    // Re-reads the properties file on every lookup; falls back to the default when it cannot be read
    private fun getPropValue(key: String, defaultValue: String): String {
        try {
            val properties = Properties()
            BufferedReader(FileReader(propFilePath)).use { properties.load(it) }
            // A key that is present but blank returns "", not the default, which makes a boolean
            // key false.
            return properties.getProperty(key, defaultValue)
        } catch (e: FileNotFoundException) {
            log.warning("tingyun Property file not find")
        } catch (throwable: Throwable) {
            log.error("getPropValue error", throwable)
        }
        return defaultValue
    }
}
