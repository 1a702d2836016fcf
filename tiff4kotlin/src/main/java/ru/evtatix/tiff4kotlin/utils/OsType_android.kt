package ru.evtatix.tiff4kotlin.utils

/**A method to get the operating system type
 *
 * @return OsType*/
actual fun getOsType(): OsType = OsType.Android
