package L3

import G3.q_2
import J3.d_2
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** The base of the continuations that run a body, [j], and then resume [completion] with its outcome. */
abstract class a_2(private val completion: d_2?) : d_2 {
    abstract fun j(result: Any?): Any?

    /** Makes a fresh continuation of this body for [receiver]; a base that can't, throws. */
    open fun f(receiver: Any?, completion: d_2): d_2 =
        throw UnsupportedOperationException("f(receiver, completion) has not been overridden")

    /** Runs the body; unless it has suspended, its value or its failure goes on to the completion. */
    override fun b(result: Any?) {
        val outcome = try {
            j(result).also { if (it === COROUTINE_SUSPENDED) return }
        } catch (exception: Throwable) {
            q_2.Failure(exception)
        }
        completion!!.b(outcome)
    }
}
