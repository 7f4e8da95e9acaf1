package com.calnovan.ledgerpro.model

import kotlinx.serialization.Serializable

/**
 * @property success 是否更新成功。
 * @property message 更新结果提示文案。
 * @property user 更新后的用户信息。
 */
@Serializable
data class ProfileUpdateResponse(
    val success: Boolean,
    val message: String,
    val user: LoginUser,
)
