/*
 * Lists the platform kinds; each platform's getOsType returns the current one.
 */
package ru.evtatix.tiff4kotlin.utils

enum class OsType {
    Android
}

expect fun getOsType(): OsType
