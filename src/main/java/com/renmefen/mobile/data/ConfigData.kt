/*
 * Groups the app's configuration payload, read from JSON by Moshi: user, tenant, modules,
 * permissions, unread counts, layout and runtime details.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ConfigData(
    val user: UserDto?,
    val tenant: TenantDto?,
    val modules: List<ModuleDto>?,
    val permissions: List<String>?,
    val unread: UnreadDto?,
    @Json(name = "min_app_version") val minAppVersion: Map<String, String>?,
    @Json(name = "permissions_epoch") val permissionsEpoch: String? = null,
    val tracking: TrackingSettings? = null,
    val layout: AppLayout? = null,
    val tenants: List<TenantDto>? = null,
    @Json(name = "can_switch_tenant") val canSwitchTenant: Boolean? = null,
    val api: ApiInfoDto? = null,
    val runtime: RuntimeDto? = null,
    @Json(name = "module_registry") val moduleRegistry: ServerModuleRegistry? = null,
    @Json(name = "modules_mode") val modulesMode: String? = null,
    val settings: ConfigSettings? = null,
)
