/*
 * Tests the coroutine helpers of this package. They use plain lambdas whose last parameter
 * receives the continuation, and a Completion that records every result it is resumed with. An
 * Interceptor that always returns a fixed continuation makes it visible, by identity, which
 * continuation a helper hands on.
 */
package intrinsics

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test

class CoroutineIntrinsicsTest {
    /** A completion that records what it is resumed with. */
    private class Completion(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<Any?> {
        val results = mutableListOf<Result<Any?>>()

        override fun resumeWith(result: Result<Any?>) {
            results.add(result)
        }
    }

    /** An interceptor that hands every continuation on to [target]. */
    private class Interceptor(private val target: Continuation<Any?>) :
        AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
        @Suppress("UNCHECKED_CAST")
        override fun <T> interceptContinuation(continuation: Continuation<T>) = target as Continuation<T>
    }

    @Test
    fun createUninterceptedCallsTheFunctionOnceAndCompletesWithWhatItGives() {
        val completion = Completion()
        val calls = mutableListOf<Any?>()
        // Records the receiver and the continuation it is given, then returns "done" as the
        // coroutine's result.
        val coroutine = { receiver: Any?, continuation: Any? -> calls.addAll(listOf(receiver, continuation)); "done" }
            .createUnintercepted("receiver", completion)
        coroutine.resumeWith(Result.success(Unit))
        // The function is called once, with the receiver and the coroutine object itself as the
        // continuation, and "done" goes on to the completion.
        assertEquals(listOf("receiver", coroutine), calls)
        assertEquals(listOf(Result.success<Any?>("done")), completion.results)

        val otherContext = Interceptor(Completion())
        val suspended = Completion(otherContext)
        // Returning COROUTINE_SUSPENDED means the function has not finished, so the completion is
        // not resumed on this first run.
        val suspending = { _: Any?, _: Any? -> COROUTINE_SUSPENDED }.createUnintercepted(null, suspended)
        // The coroutine takes the completion's context, interceptor included, and
        // createUnintercepted does not intercept it.
        assertSame(otherContext, suspending.context)
        suspending.resumeWith(Result.success(Unit))
        assertEquals(emptyList<Any?>(), suspended.results)
        // Once suspended, the next resume completes the coroutine with the value it is resumed
        // with (Unit here); a later resume reports "already completed" to the completion and does
        // not throw.
        suspending.resumeWith(Result.success(Unit))
        suspending.resumeWith(Result.success(Unit))
        assertEquals(Result.success<Any?>(Unit), suspended.results[0])
        assertEquals("This coroutine had already completed", suspended.results[1].exceptionOrNull()?.message)

        val failed = Completion()
        val neverCalled = { _: Any?, _: Any? -> fail() }
        // Resuming with a failure skips the function and passes the exception straight to the
        // completion.
        neverCalled.createUnintercepted(null, failed).resumeWith(Result.failure(IllegalStateException("cancelled")))
        assertEquals("cancelled", failed.results.single().exceptionOrNull()?.message)
    }

    @Test
    fun aSuspendFunctionMakesItsOwnCoroutine() {
        val function: suspend (Any?) -> Any? = { receiver -> receiver }
        val completion = Completion()
        @Suppress("UNCHECKED_CAST")
        val coroutine = (function as (Any?, Any?) -> Any?).createUnintercepted("receiver", completion)
        // For a real suspend lambda, the coroutine is an instance of the lambda's own class and
        // not a wrapper.
        assertSame(function.javaClass, coroutine.javaClass)
        coroutine.resumeWith(Result.success(Unit))
        assertEquals(listOf(Result.success<Any?>("receiver")), completion.results)
    }

    @Test
    fun completionsAreWrappedUnwrappedAndHandedOn() {
        val target = Completion()
        val completion = Completion(Interceptor(target))
        // With an interceptor in the completion's context, the wrapped continuation unwraps to
        // what the interceptor returned.
        val wrapped = completion.wrapCompletion()
        assertSame(target, wrapped.unwrapCompletion())
        // A continuation that was never wrapped unwraps to itself.
        assertSame(completion, completion.unwrapCompletion())
        wrapped.resumeWith(Result.success(1))
        wrapped.resumeWith(Result.failure(IllegalStateException("broken")))
        // Both a success and a failure resumed on the wrapper reach the original completion in
        // order.
        assertEquals(Result.success<Any?>(1), completion.results[0])
        assertEquals("broken", completion.results[1].exceptionOrNull()?.message)

        val done = Completion()
        val receivers = mutableListOf<Any?>()
        val value = { first: Any?, second: Any?, continuation: Any? ->
            receivers.addAll(listOf(first, second))
            @Suppress("UNCHECKED_CAST")
            (continuation as Continuation<Any?>).resumeWith(Result.success("resumed"))
            "returned"
        }.invokeSuspendWithCompletion("one", "two", done)
        // The value is what the function returned, the two receivers arrive in order, and the
        // continuation it was given resumes done directly.
        assertEquals(listOf("returned", "one", "two", Result.success("resumed")), listOf(value) + receivers + done.results)
    }
}
