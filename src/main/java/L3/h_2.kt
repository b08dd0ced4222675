package L3

import J3.d_2

object h_2 {
    /** Applied to a completion when a coroutine is created: gives back the continuation to complete. */
    @JvmStatic
    fun a(completion: d_2): d_2 = completion
}
