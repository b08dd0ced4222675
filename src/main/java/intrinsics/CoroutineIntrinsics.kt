// BaseContinuationImpl, its subclasses and probeCoroutineCreated are internal to the Kotlin standard
// library.
@file:Suppress("INVISIBLE_REFERENCE", "INFERRED_INVISIBLE_WHEN_TYPE_WARNING")

package intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Creates a coroutine that calls this two-argument function with [receiver] and the coroutine itself
 * when first resumed. Functions that can create their own continuation do so directly.
 */
fun Function2<Any?, Any?, Any?>.createUnintercepted(
    receiver: Any?,
    completion: Continuation<Any?>
): Continuation<Unit> {
    val probeCompletion = probeCoroutineCreated(completion)
    // Functions that are a BaseContinuationImpl get no wrapper here, so the label state below
    // never applies to them.
    return if (this is BaseContinuationImpl) {
        create(receiver, probeCompletion)
    } else {
        val context = probeCompletion.context
        // Both branches build the same three-state wrapper on different bases; a change to one
        // must be mirrored in the other.
        if (context === EmptyCoroutineContext) {
            object : RestrictedContinuationImpl(probeCompletion) {
                // 0: not started, 1: function invoked, 2: completed
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        // The first resume starts the function with this object as its
                        // continuation, so a later resume brings back the function's own result.
                        0 -> {
                            label = 1
                            result.getOrThrow()
                            this@createUnintercepted.invoke(receiver, this)
                        }
                        // The second resume ends the coroutine; any further resume throws instead
                        // of running the function again.
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> throw IllegalStateException("This coroutine had already completed")
                    }
            }
        } else {
            object : ContinuationImpl(probeCompletion, context) {
                // 0: not started, 1: function invoked, 2: completed
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        0 -> {
                            label = 1
                            result.getOrThrow()
                            this@createUnintercepted.invoke(receiver, this)
                        }
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> throw IllegalStateException("This coroutine had already completed")
                    }
            }
        }
    }
}


/** Wraps this continuation so that a resumed result is only checked for failure and passed on. */
fun Continuation<Any?>.wrapCompletion(): Continuation<Any?> {
    val context = this.context
    // Same base choice as createUnintercepted, but this wrapper keeps no state, so every resume is
    // passed through.
    return if (context === EmptyCoroutineContext) {
        object : RestrictedContinuationImpl(this@wrapCompletion) {
            override fun invokeSuspend(result: Result<Any?>): Any? {
                return result.getOrThrow()
            }
        }
    } else {
        object : ContinuationImpl(this@wrapCompletion, context) {
            override fun invokeSuspend(result: Result<Any?>): Any? {
                return result.getOrThrow()
            }
        }
    }
}

/**
 * Only ContinuationImpl instances are unwrapped, to the continuation that their context's
 * interceptor gives; any other continuation is returned as is.
 */
fun Continuation<Any?>.unwrapCompletion(): Continuation<Any?> = (this as? ContinuationImpl)?.intercepted() ?: this

/** Invokes this three-argument function with both receivers and a wrapped [completion]. */
fun Function3<Any?, Any?, Any?, Any?>.invokeSuspendWithCompletion(
    receiver1: Any?,
    receiver2: Any?,
    completion: Continuation<Any?>
): Any? = this.invoke(receiver1, receiver2, probeCoroutineCreated(completion).wrapCompletion())
