package J3

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object h_2 {
    /** The empty context, compared by identity. */
    @JvmField
    val a: CoroutineContext = EmptyCoroutineContext
}
