/*
 * Encodes a FloatArray by writing its first i floats at their indices. It decodes by appending
 * each read float to a FloatArrayBuilder, which is seeded by toBuilder or starts from an empty
 * array. The shared instance uses FloatElementSerializer for the elements.
 */
package unnamed

/**
 * Serializer for [FloatArray] that decodes its elements into a [FloatArrayBuilder].
 */
class FloatArraySerializer(elementSerializer: kotlinx.serialization.c) : ArraySerializerBase(elementSerializer) {
    override fun collectionSize(obj: Any): Int = (obj as FloatArray).size

    override fun readElement(
        decoder: kotlinx.serialization.encoding.a,
        i: Int,
        obj: Any
    ) {
        val builder = obj as FloatArrayBuilder
        val value = decoder.j(descriptor, i)
        Builders.prepareAppend(builder)
        builder.buffer[builder.position++] = value
    }

    override fun toBuilder(obj: Any): Any = (obj as FloatArray).let {
        val builder = FloatArrayBuilder()
        // The given array becomes the buffer as it is, and position starts at its length, so
        // decoded elements are appended after the existing ones.
        builder.buffer = it
        builder.position = it.size
        builder.ensureCapacity(10)
        builder
    }

    override fun empty(): Any = FloatArray(0)

    override fun writeContent(
        encoder: kotlinx.serialization.encoding.b,
        obj: Any,
        i: Int
    ) {
        val array = obj as FloatArray
        repeat(i) { j ->
            encoder.o(
                descriptor,
                j,
                array[j]
            )
        }
    }

    companion object {
        @JvmField
        val instance = FloatArraySerializer(FloatElementSerializer.instance)
    }
}
