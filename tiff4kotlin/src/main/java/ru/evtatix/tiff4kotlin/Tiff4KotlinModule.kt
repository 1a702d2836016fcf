package ru.evtatix.tiff4kotlin

import org.koin.core.qualifier.named
import org.koin.dsl.module
import ru.evtatix.tiff4kotlin.image.TiffDirectoryImageParser
import ru.evtatix.tiff4kotlin.image.TiffDirectoryImageParserImpl
import ru.evtatix.tiff4kotlin.image.decompressor.DeflateDecompressor
import ru.evtatix.tiff4kotlin.image.decompressor.LzwDecompressor
import ru.evtatix.tiff4kotlin.image.decompressor.NoneDecompressor
import ru.evtatix.tiff4kotlin.image.decompressor.PackBitsDecompressor
import ru.evtatix.tiff4kotlin.image.decompressor.TiffDecompressor
import ru.evtatix.tiff4kotlin.image.interpolator.ImageBitmapInterpolator
import ru.evtatix.tiff4kotlin.image.interpolator.ImageBitmapInterpolatorImpl

/**
 * The library's Koin module: what the @Single annotations declare, written out in plain Koin DSL.
 * Start Koin with it (`startKoin { modules(tiff4KotlinModule) }`) before taking any bean.
 */
val tiff4KotlinModule = module {
    single<TiffDirectoryImageParser> { TiffDirectoryImageParserImpl() }
    single<ImageBitmapInterpolator> { ImageBitmapInterpolatorImpl() }
    single<TiffDecompressor>(named("NONE")) { NoneDecompressor() }
    single<TiffDecompressor>(named("LZW")) { LzwDecompressor() }
    single<TiffDecompressor>(named("PACKBITS")) { PackBitsDecompressor() }
    single<TiffDecompressor>(named("DEFLATE")) { DeflateDecompressor() }
}
