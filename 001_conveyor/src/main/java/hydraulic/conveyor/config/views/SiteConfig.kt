package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import java.net.URI

/** Where a download site is served from. */
interface DownloadSiteInfo {
    val baseURL: URI
}

/** The `app.site` section: the download and update site. */
class SiteConfig(config: Config) : DownloadSiteInfo {
    private val _baseUrl: String by RequiredStringProvider<Any?, SiteConfig>(config)
    /**
     * With or without one trailing slash in the config, the URI ends in one slash, so relative
     * paths resolve inside the site's folder.
     */
    override val baseURL: URI get() = URI(_baseUrl.removeSuffix("/") + "/")
}

/** A local HTTP server's settings; nothing reads them here. */
class HTTPServerConfig(@Suppress("UNUSED_PARAMETER") config: Config)

/** Where a build is uploaded to; nothing reads it here. */
class DeployConfig(@Suppress("UNUSED_PARAMETER") config: Config)
