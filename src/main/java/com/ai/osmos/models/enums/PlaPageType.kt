/*
 * Maps page-type strings to constants; fromString compares pageTypeName ignoring case, so "search"
 * gives SEARCH, and returns null otherwise.
 */
package com.ai.osmos.models.enums

/**
 * PLA page types
 */
enum class PlaPageType(val pageTypeName: String) {
    PRODUCT("PRODUCT"),
    SEARCH("SEARCH"),
    HOME("HOME"),
    CATEGORY("CATEGORY"),
    PURCHASE("PURCHASE"),
    TPA("TPA");

    companion object {
        fun fromString(string: String): PlaPageType? {
            return values().find { it.pageTypeName.equals(string, ignoreCase = true) }
        }
    }
}
