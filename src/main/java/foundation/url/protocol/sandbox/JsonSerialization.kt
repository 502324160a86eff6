/*
 * Converts values to JSON text and back for sandbox communication, using org.json for parsing and
 * reflection for arbitrary objects. serialize dispatches on runtime type: scalars become JSON
 * literals, byte arrays become a {"__type":"bytes","__value":base64} wrapper, and arrays,
 * collections and maps become JSON arrays and objects. Any other object becomes a JSON object
 * tagged with its class name, with one entry per non-static, non-transient field found by
 * instanceFieldsOf and converted recursively by toJsonValue. The Class overload of deserialize
 * parses scalars straight from text and hands plain objects to deserializeObject, while the Type
 * overload types generic List and Map contents. deserializeElement converts already-parsed
 * org.json values into a field or element type, recursing into deserializeObject and back into
 * deserialize for nested generics.
 */
package foundation.url.protocol.sandbox

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * JSON-based serialization for sandbox communication.
 */
internal object JsonSerialization {

    /**
     * Top-level values come back as complete JSON text, while nested values go through toJsonValue
     * so one builder writes the final string; for example, serialize(listOf(1, "a")) gives
     * [1,"a"]. A Char is written as a one-character JSON string.
     */
    fun serialize(obj: Any?): String = when (obj) {
        null -> "null"
        is String -> JSONObject.quote(obj)
        is Number -> obj.toString()
        is Boolean -> obj.toString()
        is Char -> JSONObject.quote(obj.toString())
        is ByteArray -> JSONObject().apply {
            // The "bytes" marker is what deserialize and deserializeElement look for to recognise
            // byte data; both also accept "[B".
            put("__type", "bytes")
            put("__value", Base64.getEncoder().encodeToString(obj))
        }.toString()
        is Array<*> -> serializeArray(obj)
        is Collection<*> -> serializeCollection(obj)
        is Map<*, *> -> serializeMap(obj)
        else -> serializeObject(obj)
    }

    /** Returns null for "null" input — callers must ensure T is nullable. */
    @Suppress("UNCHECKED_CAST")
    fun <T> deserialize(json: String, type: Class<T>): T {
        // Whitespace is trimmed first, and the literal null returns before any type check, so even
        // a primitive class such as Integer.TYPE gets a null cast.
        val trimmed = json.trim()
        if (trimmed == "null") return null as T
        return when {
            type == String::class.java -> {
                // Quoted input is unescaped by JSONTokener, so "\"a\\nb\"" yields a, newline, b; a
                // quoted value that is not a string literal, or is malformed, becomes a
                // SandboxException.
                if (trimmed.length >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
                    try {
                        val tokener = JSONTokener(trimmed)
                        ((tokener.nextValue() as? String)
                            ?: throw SandboxException("Cannot deserialize to String: not a JSON string literal: ${trimmed.take(200)}")) as T
                    } catch (e: JSONException) {
                        throw SandboxException("Cannot deserialize to String: malformed JSON string literal: ${trimmed.take(200)}", e)
                    }
                } else {
                    // Unquoted text is returned as it stands, so plain abc also reads back as abc.
                    trimmed as T
                }
            }
            // Numbers are parsed with Kotlin's String conversions, whose NumberFormatException is
            // not wrapped; "1.5" read as Int throws.
            type == java.lang.Integer.TYPE || type == java.lang.Integer::class.java -> trimmed.toInt() as T
            type == java.lang.Long.TYPE || type == java.lang.Long::class.java -> trimmed.toLong() as T
            type == java.lang.Double.TYPE || type == java.lang.Double::class.java -> trimmed.toDouble() as T
            type == java.lang.Float.TYPE || type == java.lang.Float::class.java -> trimmed.toFloat() as T
            // toBoolean is true only for "true" in any letter case; every other text gives false
            // rather than an error.
            type == java.lang.Boolean.TYPE || type == java.lang.Boolean::class.java -> trimmed.toBoolean() as T
            type == java.lang.Byte.TYPE || type == java.lang.Byte::class.java -> trimmed.toByte() as T
            type == java.lang.Short.TYPE || type == java.lang.Short::class.java -> trimmed.toShort() as T
            type == java.lang.Character.TYPE || type == java.lang.Character::class.java -> {
                val s = if (trimmed.startsWith("\"")) JSONTokener(trimmed).nextValue().toString() else trimmed
                (s.firstOrNull() ?: '\u0000') as T
            }
            type == JSONObject::class.java -> JSONObject(trimmed) as T
            type == JSONArray::class.java -> JSONArray(trimmed) as T
            // With no element type known, elements stay as org.json values (JSONObject, JSONArray,
            // JSONObject.NULL, boxed numbers); the Type overload types them.
            List::class.java.isAssignableFrom(type) -> {
                val jsonArray = JSONArray(trimmed)
                (0 until jsonArray.length()).map { jsonArray[it] } as T
            }
            // Keys come back as Strings and values stay as org.json values.
            Map::class.java.isAssignableFrom(type) -> {
                val jsonObject = JSONObject(trimmed)
                jsonObject.keys().asSequence().associateWith { jsonObject[it] } as T
            }
            // This branch comes before the general isArray branch, so byte data is read from the
            // base64 wrapper, not from a JSON array of numbers.
            type == ByteArray::class.java -> {
                val jsonObject = JSONObject(trimmed)
                val typeMarker = jsonObject.optString("__type", "")
                if ((typeMarker == "bytes" || typeMarker == "[B") && jsonObject.has("__value")) {
                    Base64.getDecoder().decode(jsonObject.getString("__value")) as T
                } else {
                    throw SandboxException("Cannot deserialize to ByteArray: expected {\"__type\":\"bytes\",\"__value\":\"...\"} but got: ${trimmed.take(200)}")
                }
            }
            // Each element is typed by deserializeElement; Array.set unboxes it when the component
            // type is primitive.
            type.isArray -> {
                val componentType = type.componentType!!
                val jsonArray = JSONArray(trimmed)
                val array = java.lang.reflect.Array.newInstance(componentType, jsonArray.length())
                for (i in 0 until jsonArray.length()) {
                    val element = deserializeElement(jsonArray[i], componentType)
                    java.lang.reflect.Array.set(array, i, element)
                }
                array as T
            }
            else -> deserializeObject(trimmed, type)
        }
    }

    /**
     * Class arguments fall through to the overload above; parameterized List and Map use their
     * type arguments; any other Type, such as a wildcard or type variable, is rejected.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> deserialize(json: String, type: Type): T {
        if (type is Class<*>) {
            return deserialize(json, type as Class<T>)
        }
        if (type is ParameterizedType) {
            val rawType = type.rawType as Class<*>
            val typeArgs = type.actualTypeArguments
            return when {
                List::class.java.isAssignableFrom(rawType) -> {
                    // Without a type argument the element type falls back to Any, so
                    // deserializeElement returns each parsed value unchanged.
                    val elementType = typeArgs.getOrNull(0) ?: Any::class.java
                    val jsonArray = JSONArray(json)
                    (0 until jsonArray.length()).map { index ->
                        deserializeElement(jsonArray[index], elementType)
                    }
                }
                // Only the value type (index 1) is applied; keys stay Strings, so {"a":1} as
                // Map<String, Int> gives a to 1.
                Map::class.java.isAssignableFrom(rawType) -> {
                    val valueType = typeArgs.getOrNull(1) ?: Any::class.java
                    val jsonObject = JSONObject(json)
                    jsonObject.keys().asSequence().associateWith { key ->
                        deserializeElement(jsonObject[key], valueType)
                    }
                }
                else -> deserialize(json, rawType)
            }!! as T
        }
        throw SandboxException("Unsupported type for deserialization: $type")
    }

    /**
     * Top-level form of toJsonValue's array branch; each element is converted, so a null element
     * appears as JSON null.
     */
    private fun serializeArray(array: Array<*>): String {
        val jsonArray = JSONArray()
        for (element in array) {
            jsonArray.put(toJsonValue(element))
        }
        return jsonArray.toString()
    }

    private fun serializeCollection(collection: Collection<*>): String {
        val jsonArray = JSONArray()
        for (element in collection) {
            jsonArray.put(toJsonValue(element))
        }
        return jsonArray.toString()
    }

    /**
     * Keys are written with toString, so a key of Int 1 becomes "1"; keys whose strings collide
     * overwrite, the later entry winning.
     */
    private fun serializeMap(map: Map<*, *>): String {
        val jsonObject = JSONObject()
        for ((key, value) in map) {
            jsonObject.put(key.toString(), toJsonValue(value))
        }
        return jsonObject.toString()
    }

    /**
     * The class name stored under "__type" lets deserializeObject rebuild the concrete subtype.
     */
    private fun serializeObject(obj: Any): String {
        val jsonObject = JSONObject()
        val clazz = obj.javaClass
        jsonObject.put("__type", clazz.name)
        for (field in instanceFieldsOf(clazz)) {
            // Static and transient fields are skipped here and in deserializeObject, so on read
            // they keep whatever the constructor or allocation left.
            if (java.lang.reflect.Modifier.isStatic(field.modifiers) ||
                java.lang.reflect.Modifier.isTransient(field.modifiers)) {
                continue
            }
            // Access must be enabled before private fields can be read.
            field.isAccessible = true
            try {
                val value = field.get(obj)
                jsonObject.put(field.name, toJsonValue(value))
            } catch (e: Exception) {
                throw SandboxException("Cannot serialize field '${field.name}' of ${clazz.name}: ${e.message}", e)
            }
        }
        return jsonObject.toString()
    }

    /**
     * Returns org.json values rather than text, so containers nest without re-parsing and strings
     * are quoted once when written out. Null maps to JSONObject.NULL because putting a plain null
     * into a JSONObject removes the key.
     */
    private fun toJsonValue(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is String, is Number, is Boolean -> value
        is Char -> value.toString()
        is ByteArray -> JSONObject().apply {
            put("__type", "bytes")
            put("__value", Base64.getEncoder().encodeToString(value))
        }
        is Array<*> -> JSONArray().apply { value.forEach { put(toJsonValue(it)) } }
        is Collection<*> -> JSONArray().apply { value.forEach { put(toJsonValue(it)) } }
        is Map<*, *> -> JSONObject().apply {
            value.forEach { (k, v) -> put(k.toString(), toJsonValue(v)) }
        }
        else -> {
            // Same reflective layout as serializeObject, returned as a JSONObject so it can be
            // embedded in a parent.
            val jsonObj = JSONObject()
            val clazz = value.javaClass
            jsonObj.put("__type", clazz.name)
            for (field in instanceFieldsOf(clazz)) {
                if (java.lang.reflect.Modifier.isStatic(field.modifiers) ||
                    java.lang.reflect.Modifier.isTransient(field.modifiers)) {
                    continue
                }
                field.isAccessible = true
                try { jsonObj.put(field.name, toJsonValue(field.get(value))) } catch (e: Exception) {
                    throw SandboxException("Cannot serialize field '${field.name}' of ${clazz.name}: ${e.message}", e)
                }
            }
            jsonObj
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> deserializeObject(json: String, type: Class<T>): T {
        val jsonObject = JSONObject(json)
        // The null default makes a missing "__type" key read as null instead of a string.
        val storedType = jsonObject.optString("__type", null)

        // The stored class is used only if it loads and is a subtype of the requested one:
        // requested Animal with stored Dog builds a Dog, and otherwise the requested type is used.
        // Loading with initialize=false runs no static initializer at this step.
        val actualType = if (!storedType.isNullOrEmpty()) {
            val candidate = try {
                Class.forName(storedType, false, JsonSerialization::class.java.classLoader)
            } catch (e: ClassNotFoundException) { null }
            if (candidate != null && type.isAssignableFrom(candidate)) candidate else type
        } else type

        // Prefer the no-arg constructor; without one, allocate the instance via Unsafe
        val instance = try {
            // The no-arg constructor runs first so field initialisers apply; fields absent from
            // the JSON keep those values.
            val constructor = actualType.getDeclaredConstructor()
            constructor.isAccessible = true
            constructor.newInstance()
        } catch (e: Exception) {
            // Without a usable no-arg constructor the instance is allocated through
            // sun.misc.Unsafe, which runs no constructor, so fields absent from the JSON stay
            // zero, false or null, even Kotlin non-null properties.
            val unsafeClass = Class.forName("sun.misc.Unsafe")
            val unsafeField = unsafeClass.getDeclaredField("theUnsafe")
            unsafeField.isAccessible = true
            val unsafe = unsafeField.get(null)
            val allocateMethod = unsafeClass.getMethod("allocateInstance", java.lang.Class::class.java)
            allocateMethod.invoke(unsafe, actualType)
        }

        for (field in instanceFieldsOf(actualType)) {
            if (java.lang.reflect.Modifier.isStatic(field.modifiers) ||
                java.lang.reflect.Modifier.isTransient(field.modifiers)) {
                continue
            }
            // Only keys present in the JSON are applied; extra keys are ignored.
            if (jsonObject.has(field.name)) {
                field.isAccessible = true
                try {
                    val value = jsonObject[field.name]
                    // field.type is the erased class, so a List<Foo> field receives its elements
                    // as raw org.json values, not Foo.
                    val deserializedValue = deserializeElement(value, field.type)
                    field.set(instance, deserializedValue)
                } catch (e: Exception) {
                    throw SandboxException("Cannot deserialize field '${field.name}' of ${actualType.name}: ${e.message}", e)
                }
            }
        }

        return instance as T
    }

    /**
     * The fields of [clazz] and of its superclasses, so inherited state is carried as well; a
     * superclass of the JDK's own, whose fields cannot be opened here, ends the walk.
     */
    private fun instanceFieldsOf(clazz: Class<*>): List<java.lang.reflect.Field> =
        generateSequence(clazz) { it.superclass?.takeIf { superclass -> superclass.classLoader != null } }
            .flatMap { it.declaredFields.asSequence() }
            .toList()

    /**
     * Takes a parsed org.json value, not text. Both Kotlin null and JSONObject.NULL become null.
     */
    private fun deserializeElement(value: Any?, type: Type): Any? {
        if (value == null || value == JSONObject.NULL) return null
        // A parameterized type is turned back into text with JSONObject.wrap and read by the Type
        // overload; other non-Class types keep the value as is.
        if (type !is Class<*>) {
            return when (type) {
                is ParameterizedType -> deserialize(JSONObject.wrap(value).toString(), type)
                else -> value
            }
        }
        return when {
            // Any value becomes its string form here, so the number 5 read into a String field
            // gives "5".
            type == String::class.java -> value.toString()
            // Values are narrowed through Number, so 3.9 becomes 3 and 300 read as Byte becomes
            // 44; a non-number throws ClassCastException.
            type == java.lang.Integer.TYPE || type == java.lang.Integer::class.java -> (value as Number).toInt()
            type == java.lang.Long.TYPE || type == java.lang.Long::class.java -> (value as Number).toLong()
            type == java.lang.Double.TYPE || type == java.lang.Double::class.java -> (value as Number).toDouble()
            type == java.lang.Float.TYPE || type == java.lang.Float::class.java -> (value as Number).toFloat()
            type == java.lang.Boolean.TYPE || type == java.lang.Boolean::class.java -> value as Boolean
            type == java.lang.Byte.TYPE || type == java.lang.Byte::class.java -> (value as Number).toByte()
            type == java.lang.Short.TYPE || type == java.lang.Short::class.java -> (value as Number).toShort()
            type == java.lang.Character.TYPE || type == java.lang.Character::class.java -> value.toString().firstOrNull() ?: '\u0000'
            // Map targets go back through text and the Class overload, so their values stay raw
            // org.json values.
            value is JSONObject && Map::class.java.isAssignableFrom(type) -> deserialize(value.toString(), type)
            value is JSONObject -> {
                // The bytes wrapper is recognised before object handling; any other object is
                // rebuilt by deserializeObject, which honours its own "__type".
                val typeMarker = value.optString("__type", "")
                if ((typeMarker == "bytes" || typeMarker == "[B") && value.has("__value")) {
                    Base64.getDecoder().decode(value.getString("__value"))
                } else deserializeObject(value.toString(), type as Class<Any>)
            }
            // A JSON array fills a real array element by element; for any other target type, such
            // as a List field, it becomes a list of raw values.
            value is JSONArray -> {
                if (type.isArray) {
                    val componentType = type.componentType!!
                    val array = java.lang.reflect.Array.newInstance(componentType, value.length())
                    for (i in 0 until value.length()) {
                        val element = deserializeElement(value[i], componentType)
                        java.lang.reflect.Array.set(array, i, element)
                    }
                    array
                } else (0 until value.length()).map { index -> value[index] }
            }
            else -> value
        }
    }
}
