/*
 * Builds the common response map with err_code, err_msg and data keys; data defaults to empty, and
 * success always uses "1" and "success".
 */
package com.torridor.media

/**
 * 统一结果构造与错误码层。
 */
object ResultBuilder {

    fun buildSuccess(data: Map<String, Any>): Map<String, Any> {
        return buildResult("1", "success", data)
    }

    fun buildResult(
        errCode: String,
        errMsg: String,
        data: Map<String, Any> = emptyMap()
    ): Map<String, Any> {
        return hashMapOf(
            "err_code" to errCode,
            "err_msg" to errMsg,
            "data" to data
        )
    }
}
