// Stand-in for the Kakao SDK's client-side error (com.kakao.sdk.common.model.ClientError): an
// exception carrying its cause kind and a message.
package com.kakao.sdk.common.model

class ClientError @JvmOverloads constructor(
    val reason: ClientErrorCause,
    msg: String = reason.name,
) : RuntimeException(msg)
