package hydraulic.conveyor.msstore

/** The Azure AD app that may manage the Store app [storeId], in the tenant [tenantId]. */
class MsStoreCredentials(val tenantId: String, val clientId: String, val clientSecret: String, val storeId: String)
