/*
 * A small service locator: modules register factories keyed by class plus optional name, and an
 * Injector merges every module's map, then finds a factory by the reified type and name and calls
 * it with positional parameters. If two modules share a key, the later one wins because toMap
 * keeps the last entry.
 */
@file:Suppress("UNCHECKED_CAST")

package energy.chargee.core.di

import kotlin.reflect.KClass

class Parameters(private val values: List<Any?>) {
    /**
     * The cast is unchecked, so a mismatched type fails only where the caller uses the value, and
     * a missing index throws.
     */
    fun <T> get(index: Int): T = values[index] as T

    fun <T> getOrNull(index: Int): T? = values.getOrNull(index) as T?
}

class Module {
    @PublishedApi
    internal val factories = mutableMapOf<Pair<KClass<*>, String?>, Injector.(Parameters) -> Any>()

    inline fun <reified T : Any> factoryWithParameters(name: String? = null, noinline factory: Injector.(Parameters) -> T) {
        factories[T::class to name] = factory
    }
}

fun module(declarations: Module.() -> Unit): Module = Module().apply(declarations)

class Injector(vararg modules: Module) {
    @PublishedApi
    internal val factories = modules.flatMap { it.factories.toList() }.toMap()

    inline fun <reified T : Any> get(name: String? = null, vararg parameters: Any?): T {
        // Lookup needs the exact class and name used at registration.
        val factory = factories[T::class to name] ?: error("No factory for ${T::class.qualifiedName} named $name")
        return factory(Parameters(parameters.asList())) as T
    }
}
