package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.UsingKeyFromFutureSchemaException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.braceExpand

/**
 * Rejects input-list entries that use keys newer than the declared compatibility level, then
 * returns the level-to-new-keys map for this config.
 */
internal object NewKeyCheck : (Config, Int) -> Map<Int, Set<String>> {
    override fun invoke(config: Config, version: Int): Map<Int, Set<String>> {
        // Object entries in input lists may only use keys known to the declared compatibility level.
        for (appInputsKey in braceExpand("app{,{,.jvm}{.windows{,.amd64},.mac{,.amd64,.aarch64},.linux{,.amd64{,.glibc},.aarch64{,.glibc}}}}.inputs") +
            "app.mac.sparkle-framework" +
            "app.site.inputs") {
            // Absent keys are skipped, so only lists the user actually set are checked.
            if (config.hasPath(appInputsKey)) {
                val list = config.read<List<ConfigValue>>(appInputsKey)
                list?.forEachIndexed { index, value ->
                    if (value.valueType() == ConfigValueType.OBJECT) {
                        val obj = value as ConfigObject
                        if (obj.containsKey("extract") && version < 3) {
                            // The reported path includes the list index, e.g.
                            // "app.inputs.[2].extract", so the user can find the offending entry.
                            throw UsingKeyFromFutureSchemaException("$appInputsKey.[$index].extract", 3)
                        }
                        if (obj.containsKey("optional") && version < 9) {
                            throw UsingKeyFromFutureSchemaException("$appInputsKey.[$index].optional", 9)
                        }
                    }
                }
            }
        }

        // Every app.jvm.cli entry adds its JVM option keys to the level 2 key set of this config's copy.
        val newKeys = AppConfig.compatibilityLevelsToNewKeys.toMutableMap()
        if (config.hasPath("app.jvm.cli")) {
            val v = config.getValue("app.jvm.cli")
            if (v.valueType() == ConfigValueType.OBJECT) {
                newKeys[2] =
                    newKeys[2]!! +
                            (v as ConfigObject).keys.flatMap { key -> AppConfig.prefixToJVMOptionsKey("app.jvm.cli.$key.") }
            }
        }

        return newKeys
    }
}
