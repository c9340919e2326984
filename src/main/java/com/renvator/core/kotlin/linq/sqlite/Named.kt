package com.renvator.core.kotlin.linq.sqlite

/**
 * Gives the annotated class the name in [value].
 */

@Target(AnnotationTarget.CLASS, AnnotationTarget.FILE)
@Retention(AnnotationRetention.RUNTIME)
annotation class Named(val value: String)
