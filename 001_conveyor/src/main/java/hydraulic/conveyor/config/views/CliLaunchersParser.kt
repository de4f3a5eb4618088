/*
 * Turns the app.jvm.cli setting into a list of launchers. The setting may be an object, a single
 * class name or a list of class names. Object keys become each launcher's exe-name, while bare
 * class names get an exe-name from the JVM config's classNameToExeName. Any other shape, or a
 * wrongly typed member, throws BadValue reported against the JVM config's initial origin.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.ConfigUtilities

internal class CliLaunchersParser(private val jvmConfig: JVMConfig) : (ConfigValue) -> List<JVMConfig.Launcher> {
    override fun invoke(value: ConfigValue): List<JVMConfig.Launcher> {
        return when (value.valueType()) {
            // Each key names one launcher whose settings come from its nested object, with the key
            // supplied as exe-name; for example, foo { main-class = a.B } gives a launcher for a.B
            // with exe-name foo.
            ConfigValueType.OBJECT -> (value as ConfigObject).entries.map { (exeName, value) ->
                    when (value.valueType()) {
                        ConfigValueType.OBJECT -> JVMConfig.Launcher(ConfigUtilities.withValue((value as ConfigObject).toConfig(), "exe-name", exeName))
                        else -> throw ConfigException.BadValue(jvmConfig.initialOrigin, "app.jvm.cli", "When an object, keys must map to objects.")
                    }
                }
            // A single class name yields a one-element list whose launcher config holds only
            // main-class and the derived exe-name.
            ConfigValueType.STRING -> {
                val className = value.unwrapped() as String
                listOf(
                        JVMConfig.Launcher(ConfigFactory.parseMap(mapOf(
                                "main-class" to className,
                                "exe-name" to jvmConfig.classNameToExeName(className)
                        )))
                )
            }

            // Every element must be a string, so one non-string element fails the whole list
            // instead of being skipped.
            ConfigValueType.LIST -> (value as ConfigList).map {
                when (it.valueType()) {
                    ConfigValueType.STRING -> {
                        val className = it.unwrapped() as String
                        JVMConfig.Launcher(ConfigFactory.parseMap(
                                mapOf(
                                        "main-class" to className,
                                        "exe-name" to jvmConfig.classNameToExeName(className)
                                )
                        ))
                    }
                    else -> throw ConfigException.BadValue(jvmConfig.initialOrigin, "app.jvm.cli", "Must be a list of class name strings.")
                }
            }

            else -> throw ConfigException.BadValue(jvmConfig.initialOrigin, "app.jvm.cli", "Must be an object, a class name or list of class names." )
        }
    }
}
