/*
 * Maps classes to named properties and reads them from objects by reflection. Registering the same
 * class again merges the new names into its entry.
 */
package de.dalvorio.mqp.qep.eval.type

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

class TypePropertiesRegistry {

    // Dev: Maybe later support more and complex properties in a form similar to functions
    private val simpleProperties: MutableMap<KClass<*>, MutableMap<String, KProperty1<*, *>>> = mutableMapOf()

    fun register(type: KClass<*>, properties: Map<String, KProperty1<*, *>>) {
        simpleProperties.getOrPut(type) { mutableMapOf() }.putAll(properties)
    }

    // Dev: Maybe cache this
    private fun propertiesFor(target: Any): Map<String, KProperty1<*, *>>? {
        // The first matching class in insertion order wins, so a target matching several
        // registered types sees only one type's properties.
        return simpleProperties.entries.firstOrNull { (type, _) -> type.isInstance(target) }?.value
    }

    fun hasProperty(target: Any, propertyName: String): Boolean {
        return propertiesFor(target)?.contains(propertyName) ?: false
    }

    @Suppress("UNCHECKED_CAST")
    fun get(target: Any, propertyName: String): Any? {
        // Null means either the property is unknown or its value is null; hasProperty tells them
        // apart.
        return (propertiesFor(target)?.get(propertyName) as? KProperty1<Any, *>)?.get(target)
    }

}
