/*
 * Turns a (text, passed) pair into a line starting with a check or cross mark.
 */
package com.zalmevan.app.presentation

/** Prefixes each diagnostic line with a check or cross mark depending on its state. */
internal object DiagnosticLineFormatter : (Pair<String, Boolean>) -> CharSequence {
    override fun invoke(line: Pair<String, Boolean>): CharSequence =
        (if (line.second) "\u2713 " else "\u2717 ") + line.first
}
