package J3

import kotlin.coroutines.CoroutineContext

/** A continuation: [a] gives its context, and [b] resumes it with a value or a G3.q_2.Failure. */
interface d_2 {
    fun a(): CoroutineContext

    fun b(result: Any?)
}
