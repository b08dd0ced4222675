package intrinsics

import G3.q_2
import J3.d_2
import L3.h_2
import S3.o_2
import S3.p_2

/**
 * Creates a coroutine that calls this two-argument function with [receiver] and the coroutine itself
 * when first resumed. Functions that can create their own continuation do so directly.
 */
fun o_2.createUnintercepted(
    receiver: Any?,
    completion: d_2
): d_2 {
    val probeCompletion = h_2.a(completion)
    // Functions of type L3.a_2 get no wrapper here, so the label state below never applies to
    // them.
    return if (this is L3.a_2) {
        f(receiver, probeCompletion)
    } else {
        val context = probeCompletion.a()
        // Both branches build the same three-state wrapper on different bases; a change to one
        // must be mirrored in the other.
        if (context === J3.h_2.a) {
            object : L3.j_2(probeCompletion) {
                // 0: not started, 1: function invoked, 2: completed
                private var label = 0

                override fun j(result: Any?): Any? =
                    when (label) {
                        // The first resume starts the function with this object as its
                        // continuation, so a later resume brings back the function's own result.
                        0 -> {
                            label = 1
                            q_2.b(result)
                            this@createUnintercepted.invoke(receiver, this)
                        }
                        // The second resume ends the coroutine; any further resume throws instead
                        // of running the function again.
                        1 -> {
                            label = 2
                            q_2.b(result)
                            result
                        }
                        else -> throw IllegalStateException("This coroutine had already completed")
                    }
            }
        } else {
            object : L3.d_2(probeCompletion, context) {
                // 0: not started, 1: function invoked, 2: completed
                private var label = 0

                override fun j(result: Any?): Any? =
                    when (label) {
                        0 -> {
                            label = 1
                            q_2.b(result)
                            this@createUnintercepted.invoke(receiver, this)
                        }
                        1 -> {
                            label = 2
                            q_2.b(result)
                            result
                        }
                        else -> throw IllegalStateException("This coroutine had already completed")
                    }
            }
        }
    }
}


/** Wraps this continuation so that a resumed result is only checked for failure and passed on. */
fun d_2.wrapCompletion(): d_2 {
    val context = a()
    // Same base choice as createUnintercepted, but this wrapper keeps no state, so every resume is
    // passed through.
    return if (context === J3.h_2.a) {
        object : L3.j_2(this@wrapCompletion) {
            override fun j(result: Any?): Any? {
                q_2.b(result)
                return result
            }
        }
    } else {
        object : L3.d_2(this@wrapCompletion, context) {
            override fun j(result: Any?): Any? {
                q_2.b(result)
                return result
            }
        }
    }
}

/**
 * Only L3.d_2 instances are unwrapped; if m() returns null, or this is any other continuation,
 * this is returned as is.
 */
fun d_2.unwrapCompletion(): d_2 = (this as? L3.d_2)?.m() ?: this

/** Invokes this three-argument function with both receivers and a wrapped [completion]. */
fun p_2.invokeSuspendWithCompletion(
    receiver1: Any?,
    receiver2: Any?,
    completion: d_2
): Any? = this.invoke(receiver1, receiver2, h_2.a(completion).wrapCompletion())
