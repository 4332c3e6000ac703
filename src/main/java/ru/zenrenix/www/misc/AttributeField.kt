package ru.zenrenix.www.misc

import java.io.Serializable

/**
 * Serializable, so every property type must stay serializable.
 */
data class AttributeField(
    var attrIndex: Int = 0, //позиция атрибута в массиве(значение attrVal)
    var strValue: String? = null //изначальное значение
) : Serializable
