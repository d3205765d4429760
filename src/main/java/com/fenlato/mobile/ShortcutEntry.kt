/*
 * Holds one saved shortcut, validating its id format, path and name length as it is built.
 */
package com.fenlato.mobile

data class ShortcutEntry(
    val id: String,
    val name: String,
    val path: String,
    val lastUsed: Long,
) {
    init {
        require(id.matches(Regex("""app_[0-9a-f]{64}"""))); require(safePath(path) != null) { "快捷方式只接受安全的站内路径" }; require(name.isNotBlank() && name.length <= 80)
    }
}
