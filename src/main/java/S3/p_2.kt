package S3

/** A function of three arguments. */
typealias p_2 = Function3<Any?, Any?, Any?, Any?>
