package G3

/** Results of a resume: a value as it is, or a [Failure] that carries a Throwable. */
object q_2 {
    class Failure(val exception: Throwable)

    /** Throws the Throwable that a failed [result] carries; a value passes. */
    @JvmStatic
    fun b(result: Any?) {
        if (result is Failure) throw result.exception
    }
}
