package com.torlelia.copilot

// Maps each value to a "?" SQL placeholder.
internal object QuestionMarkPlaceholder : (String) -> CharSequence {
    /**
     * Ignores the value and always returns "?", so joining a list of n values gives n
     * comma-separated placeholders.
     */
    override operator fun invoke(it: String): CharSequence = "?"
}
