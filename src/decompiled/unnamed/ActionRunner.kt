/*
 * Packs many small deferred actions into one callable. Each instance holds a receiver and a byte
 * tag, and invoke casts the receiver to the type that tag expects, runs that one action and
 * returns its result, Unit or null. The tag and the receiver must agree, because a wrong pairing
 * only shows up as a ClassCastException when invoke runs. Tags 0 through 28 have their own
 * branches, and any other value falls to the last branch, which expects an EnvironmentNode.
 * Instances share no state with each other; only some branches touch static registries such as
 * FileRegistry.
 */
package unnamed

import android.database.sqlite.SQLiteOpenHelper
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import java.io.File
import java.util.Objects
import java.util.concurrent.Callable

/**
 * obj is the receiver for the selected action and actID picks the branch; neither is checked when
 * the object is constructed.
 */
class ActionRunner(
    val obj: Any?,
    val actID: Byte
) : () -> Any? {
    override fun invoke(): Any? {
        return when (actID) {
            0.toByte() -> {
                // Tag 0 forwards the WorkItem to WorkDispatcher, discards whatever dispatch
                // returns and yields Unit.
                WorkDispatcher.dispatch(obj as WorkItem)
                Unit
            }
            1.toByte() -> {
                ((obj as BuilderFactory).builder())
            }
            2.toByte() -> {
                ((obj as Array<Any?>).iterator())
            }
            3.toByte() -> {
                ((obj as androidx.compose.material3.b).a.c.f())
            }
            4.toByte() -> {
                (obj as androidx.compose.ui.geometry.e)
            }
            5.toByte() -> {
                (obj as androidx.activity.a).reportFullyDrawn()
                // Tag 5 yields null after reporting, whereas the other side-effect branches yield
                // Unit.
                null
            }
            6.toByte() -> {
                ((obj as SharedHandle).open(":memory:"))
            }
            7.toByte() -> {
                ((obj as SerialSource).serialize())
            }
            8.toByte() -> {
                GestureOffset(obj as androidx.compose.foundation.gestures.d, 0.0f)
            }
            9.toByte() -> {
                (obj as CloseableHandle).close()
                Unit
            }
            10.toByte() -> {
                val file = obj as File
                // The removal is keyed by absolute path and done under FileRegistry.lock, so it
                // cannot interleave with other code that holds the same lock while it uses paths.
                synchronized(FileRegistry.lock) {
                    FileRegistry.paths.remove(file.absolutePath)
                }
                Unit
            }
            11.toByte() -> {
                val config = obj as DatabaseConfig
                val name = config.name
                val helper: SQLiteOpenHelper
                // The no-backup location applies only when a name is present and
                // useNoBackupDirectory is set. In that case the helper gets an absolute path under
                // noBackupFilesDir, and requireNonNull throws NullPointerException if that
                // directory is null. Otherwise config.name is passed unchanged, even when it is
                // null.
                if (name != null && config.useNoBackupDirectory) {
                    val noBackupFilesDir = config.context.noBackupFilesDir
                    val file = File(Objects.requireNonNull(noBackupFilesDir), name)
                    helper = DatabaseOpenHelper(
                        config.context,
                        file.absolutePath,
                        DataBox(15.toByte()),
                        config.callback,
                        config.helperFlag
                    )
                } else {
                    helper = DatabaseOpenHelper(
                        config.context,
                        config.name,
                        DataBox(15.toByte()),
                        config.callback,
                        config.helperFlag
                    )
                }
                // The write-ahead logging flag is set on the helper before it is returned, so the
                // caller receives it already configured.
                helper.setWriteAheadLoggingEnabled(config.writeAheadLoggingEnabled)
                helper
            }
            12.toByte() -> {
                androidx.compose.animation.core.o.f((obj as kotlinx.coroutines.h).y())
            }
            13.toByte() -> {
                ((obj as SharedHandle).host as View).context.getSystemService("input_method") as InputMethodManager
            }
            14.toByte() -> {
                val database = (obj as androidx.room.i).a_3
                !database.f() || database.j()
            }
            15.toByte() -> {
                ((obj as androidx.compose.foundation.lazy.d).g().n)
            }
            16.toByte() -> {
                ((obj as InputHost).view.let { BaseInputConnection(it, false) })
            }
            17.toByte() -> {
                (obj as Function0<*>).invoke()
                Unit
            }
            18.toByte() -> {
                Toolkit.buildDescriptor(
                    "kotlin.Unit",
                    DescriptorKinds.objectKind,
                    emptyArray<kotlinx.serialization.descriptors.a>(),
                    DescriptorBuilder(obj as SingletonSerializer, 16.toByte())
                )
            }
            19.toByte() -> {
                androidx.compose.ui.unit.e.a(
                    androidx.compose.ui.unit.e.c(
                        Toolkit.lerp(SizeTokens.minSize, SizeTokens.maxSize, (obj as ProgressState).fraction())
                    )
                )
            }
            20.toByte() -> {
                ((obj as KeyedLookup).let { it.source.resolve(it.key) })
            }
            21.toByte() -> {
                val serializer = obj as OpenSerializer
                val descriptor = Toolkit.buildDescriptor(
                    "kotlinx.serialization.Polymorphic",
                    PolymorphicKinds.open,
                    emptyArray<kotlinx.serialization.descriptors.a>(),
                    DescriptorBuilder(serializer, 19.toByte())
                )
                BoundDescriptor(descriptor, serializer.baseClass)
            }
            22.toByte() -> {
                ((obj as Producer).invoke() as File).run {
                    // check throws IllegalStateException with this message unless the extension is
                    // exactly preferences_pb; for example, settings.preferences_pb passes and
                    // settings.pb fails. A passing file is returned in absolute form.
                    check(extension == "preferences_pb") {
                        "File extension for file: $this does not match required extension for" +
                            " Preferences file: preferences_pb"
                    }
                    absoluteFile
                }
            }
            23.toByte() -> {
                (obj as Runnable).run()
                Unit
            }
            24.toByte() -> {
                ((obj as Callable<*>).call())
            }
            25.toByte() -> {
                val entry = obj as SaveableEntry
                val saver = entry.saver
                val value = entry.value
                var result: Any? = null
                // A null value goes to Checks.illegalState instead of the saver, and result stays
                // null if that call returns.
                if (value != null) {
                    result = saver.i(entry, value)
                } else {
                    Checks.illegalState("Value should be initialized")
                }
                result
            }
            26.toByte() -> {
                val handle = (obj as StateRegistryEntry).holder
                var result: Any? = null
                if (handle != null) {
                    val map = emptyMap<String, Any?>()
                    val pairs = if (map.isEmpty()) {
                        arrayOf<Pair<String, Any?>>()
                    } else {
                        map.entries.map { it.key to it.value }.toTypedArray()
                    }
                    val bundle = CommonUtils.bundleOf(*pairs)
                    handle.writeState(bundle)
                    // The bundle is returned only if writeState put something into it; a null
                    // holder or an empty bundle yields null.
                    if (!bundle.isEmpty) {
                        result = bundle
                    }
                }
                result
            }
            27.toByte() -> {
                androidx.lifecycle.j0.c(obj as androidx.lifecycle.s0)
            }
            28.toByte() -> {
                (obj as JobOwner).getImpl().addJobCompletionListener(CompletionListener(obj))
                Unit
            }
            else -> {
                val node = obj as EnvironmentNode
                // The last branch reads the current EnvironmentSpec from the node, stores it, and
                // derives environment from its context, density, packedValue and padding. A null
                // spec leaves both spec and environment null.
                val spec = CommonUtils.currentValueOf(node, EnvironmentLocals.spec) as EnvironmentSpec?
                node.spec = spec
                node.environment = spec?.let {
                    Environment(
                        it.context,
                        it.density,
                        it.packedValue,
                        it.padding
                    )
                }
                Unit
            }
        }
    }
}
