package S3

/** A function of two arguments. */
typealias o_2 = Function2<Any?, Any?, Any?>
