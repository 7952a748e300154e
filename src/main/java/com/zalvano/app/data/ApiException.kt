package com.zalvano.app.data

/** 统一的接口错误：服务端错误码（或 NETWORK / HTTP_xxx）与可直接展示的文案。 */
class ApiException(val code: String, message: String) : Exception(message)
