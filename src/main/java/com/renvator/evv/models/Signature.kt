/*
 * Marker annotation kept at runtime, so reflection can find it on annotated elements.
 */
package com.renvator.evv.models

@Retention(AnnotationRetention.RUNTIME)
annotation class Signature
