// Stand-in for the Kakao SDK's client error causes (com.kakao.sdk.common.model.ClientErrorCause).
package com.kakao.sdk.common.model

enum class ClientErrorCause {
    Unknown,
    BadParameter,
    IllegalState,
}
