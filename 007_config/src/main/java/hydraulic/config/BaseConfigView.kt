package hydraulic.config

import com.typesafe.config.Config

/** The base of a typed view over a loaded config; [outerConfig] is the whole config it was made from. */
abstract class BaseConfigView(val outerConfig: Config)
