/*
 * Groups a service's procedure code, descriptions, tasks and modifiers; only enabled is mutable,
 * starting true.
 */
package com.renvator.evv.models

data class ServiceInfo(
    override val id: String,
    val procedureCodeId: String,
    val longDescription: String,
    val shortDescription: String,
    val tasks: List<TaskInfo>,
    val modifierContainer: ModifierContainer,
    var enabled: Boolean = true
) : Entity
