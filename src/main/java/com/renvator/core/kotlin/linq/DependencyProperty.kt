/*
 * A named expression that, when constructed, registers itself in a shared map keyed by owner class
 * and then by name, and takes an id from a synchronized counter. Its default value is the one
 * given, or a zero for boxed or primitive Boolean, Int, Double, Long and Float types, and null for
 * any other type. DependencyObject uses the id to store values, and collect lists the properties
 * registered for one owner class.
 */
package com.renvator.core.kotlin.linq

open class DependencyProperty<T> protected constructor(name: String, owner: Class<out DependencyObject>, type:Class<T>, defaultValue: T?) : NamedExpression<T>(name) {
    companion object {
        @Synchronized
        private fun nextId(): Int {
            return idCounter++
        }

        private inline fun <T> getDefaultValueOfType(type: Class<T>): T? {
            return when(type) {
                Boolean::class.javaObjectType, Boolean::class.javaPrimitiveType -> false as T
                Int::class.javaObjectType, Int::class.javaPrimitiveType -> 0 as T
                Double::class.javaObjectType, Double::class.javaPrimitiveType -> 0.0 as T
                Long::class.javaObjectType, Long::class.javaPrimitiveType -> 0L as T
                Float::class.javaObjectType, Float::class.javaPrimitiveType -> 0F as T
                else -> null
            }
        }

        /**
         * Returns null if the class registered nothing; otherwise copies the map's values, in
         * hash-map iteration order, into a non-null array of the same size.
         */
        fun collect(clazz: Class<out DependencyObject>): Array<DependencyProperty<*>>? {
            val props = properties[clazz] ?: return null
            val size = props.size
            val tempItems = arrayOfNulls<DependencyProperty<*>>(size)
            var index = 0
            props.forEach { _ , u -> tempItems[index++] = u }

            return Array(size) { tempItems[it]!! }
        }

        fun <T>register(name:String, owner: Class<out DependencyObject>, type: Class<T>): DependencyProperty<T> {
            return DependencyProperty(name, owner, type, null)
        }

        fun <T>register(name:String, owner: Class<out DependencyObject>, type:Class<T>, defaultValue: T): DependencyProperty<T> {
            return DependencyProperty(name, owner, type, defaultValue)
        }

        private var idCounter = 0
        private val properties = hashMapOf<Class<out DependencyObject>, HashMap<String, DependencyProperty<*>>>()
    }
    init {
        val props = properties[owner]
        if (props == null) {
            properties[owner] = hashMapOf<String, DependencyProperty<*>>().apply { put(name, this@DependencyProperty) }
        } else {
            // A second property with the same name on the same owner throws, so names stay unique
            // within each owner.
            if (props.containsKey(name))
                throw IllegalStateException("Duplicated key $name of class ${owner.name}")
            props.put(name, this)
        }
    }

    internal val defaultValue: T? = if (defaultValue != null) defaultValue else getDefaultValueOfType<T>(type)
    internal val id: Int = nextId()
}
