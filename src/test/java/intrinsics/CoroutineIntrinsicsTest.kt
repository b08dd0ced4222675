package intrinsics

import G3.q_2
import J3.d_2
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class CoroutineIntrinsicsTest {
    /** A completion that records what it is resumed with. */
    private class Completion(private val context: CoroutineContext = EmptyCoroutineContext) : d_2 {
        val results = mutableListOf<Any?>()

        override fun a() = context

        override fun b(result: Any?) {
            results.add(result)
        }
    }

    private val otherContext = object : AbstractCoroutineContextElement(object : CoroutineContext.Key<CoroutineContext.Element> {}) {}

    private fun failureMessage(result: Any?) = (result as q_2.Failure).exception.message

    @Test
    fun createUninterceptedCallsTheFunctionOnceAndCompletesWithWhatItGives() {
        val completion = Completion()
        val calls = mutableListOf<Any?>()
        val coroutine = { receiver: Any?, continuation: Any? -> calls.addAll(listOf(receiver, continuation)); "done" }
            .createUnintercepted("receiver", completion)
        assertTrue(coroutine is L3.j_2)
        coroutine.b(Unit)
        assertEquals(listOf("receiver", coroutine), calls)
        assertEquals(listOf("done"), completion.results)

        val suspended = Completion(otherContext)
        val suspending = { _: Any?, _: Any? -> COROUTINE_SUSPENDED }.createUnintercepted(null, suspended)
        assertTrue(suspending is L3.d_2)
        suspending.b(Unit)
        assertEquals(emptyList<Any?>(), suspended.results)
        suspending.b(42)
        suspending.b(43)
        assertEquals(42, suspended.results[0])
        assertEquals("This coroutine had already completed", failureMessage(suspended.results[1]))

        val failed = Completion()
        val neverCalled = { _: Any?, _: Any? -> fail() }
        neverCalled.createUnintercepted(null, failed).b(q_2.Failure(IllegalStateException("cancelled")))
        assertEquals("cancelled", failureMessage(failed.results.single()))
    }

    @Test
    fun aFunctionThatIsABaseContinuationIsMadeThroughItsOwnF() {
        val made = Completion()
        val function = object : L3.j_2(null), (Any?, Any?) -> Any? {
            override fun j(result: Any?) = result

            override fun f(receiver: Any?, completion: d_2) = made

            override fun invoke(receiver: Any?, continuation: Any?) = fail()
        }
        assertSame(made, function.createUnintercepted(null, Completion()))
    }

    @Test
    fun completionsAreWrappedUnwrappedAndHandedOn() {
        val completion = Completion(otherContext)
        val wrapped = completion.wrapCompletion()
        assertTrue(wrapped is L3.d_2)
        wrapped.b(1)
        wrapped.b(q_2.Failure(IllegalStateException("broken")))
        assertEquals(1, completion.results[0])
        assertEquals("broken", failureMessage(completion.results[1]))

        val target = Completion()
        val routed = object : L3.d_2(null, otherContext) {
            override fun j(result: Any?) = result

            override fun m() = target
        }
        assertSame(target, routed.unwrapCompletion())
        assertSame(completion, completion.unwrapCompletion())

        val done = Completion()
        val receivers = mutableListOf<Any?>()
        val value = { first: Any?, second: Any?, continuation: Any? ->
            receivers.addAll(listOf(first, second))
            (continuation as d_2).b("resumed")
            "returned"
        }.invokeSuspendWithCompletion("one", "two", done)
        assertEquals(listOf("returned", "one", "two", "resumed"), listOf(value) + receivers + done.results)
    }
}
