package L3

import J3.d_2
import kotlin.coroutines.CoroutineContext

/** A continuation that runs a body in the empty context. */
abstract class j_2(completion: d_2?) : a_2(completion) {
    override fun a(): CoroutineContext = J3.h_2.a
}
