/*
 * Represents a build task declared in the build config, whose build step does nothing. Its display
 * name and description come from the config's optional description. Without one, the display name
 * is derived from the task name and the description from where the config was defined.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import hydraulic.config.opt
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.joinWithCasingStyle
import hydraulic.kotlin.utils.text.splitByStyle
import hydraulic.shell.Shell
import java.nio.file.Paths
import java.util.ResourceBundle
import kotlin.io.path.relativeToOrSelf

class ConfigDefinedTask(val buildContext: BuildContext, override val cliName: String, val config: Config) : BuildTask {
    /**
     * With no description, a kebab-case name is split and rejoined in natural casing, while a name
     * containing '.' or '/' is shown as it stands.
     */
    private val description by config.opt<String>(preread = true)

    /** @see BuildTask.taskDisplayName */
    override val taskDisplayName: String = description ?: when {
        '.' !in cliName && '/' !in cliName -> cliName.splitByStyle(CasingStyle.KEBAB_CASE).joinWithCasingStyle(CasingStyle.NATURAL_CASE)
        else -> cliName
    }

    private val origin = config.origin()

    override fun description(translations: ResourceBundle?): String? = description ?: run {
        run {
            val fileName = origin.filename()
            // A line number of -1 means unknown, so the location text is skipped and
            // "Config-defined task" is used instead.
            val lineNumber = origin.lineNumber().takeIf { it != -1 }
            if (fileName != null && lineNumber != null) {
                "Task defined at ${Paths.get(fileName).relativeToOrSelf(buildContext.originDirectory)}:$lineNumber"
            } else null
        } ?: "Config-defined task"
    }

    override fun build(shell: Shell): Unit = Unit

    /**
     * Passes null translations, so the text is the untranslated description or fallback.
     */
    override fun toString(): String = "$cliName: ${description(null)}"
}
