package L3

import kotlin.coroutines.CoroutineContext

/** A continuation that runs a body in its own [context]. */
abstract class d_2(completion: J3.d_2?, private val context: CoroutineContext) : a_2(completion) {
    override fun a(): CoroutineContext = context

    /** The continuation to resume this one through: this one, unless a subclass routes it elsewhere. */
    open fun m(): J3.d_2? = this
}
