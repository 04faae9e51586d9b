/*
 * Error carrying an HTTP status, a message and a flag marking network failures.
 */
package vn.brareto.algaesmart.data

class ApiException(
    val statusCode: Int,
    override val message: String,
    val isNetworkError: Boolean = false,
) : Exception(message)
