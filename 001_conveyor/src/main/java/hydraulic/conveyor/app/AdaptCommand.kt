package hydraulic.conveyor.app

import com.typesafe.config.ConfigUtil.quoteString
import hydraulic.utils.error.UserError
import java.net.URI
import java.util.concurrent.Callable
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import picocli.CommandLine

/**
 * Writes a build file for an existing project from the answers to a few questions, asked on the terminal through
 * [PromptForAnswer]. The source URL offered is the project's git `origin`, if it has one.
 */
@CommandLine.Command(name = "adapt", description = ["Writes a build file for an existing project, asking what it needs."])
class AdaptCommand : Callable<Int> {
    @CommandLine.ParentCommand
    lateinit var parent: Conveyor

    @CommandLine.Parameters(paramLabel = "TYPE", description = ["The kind of project: \${COMPLETION-CANDIDATES}."])
    lateinit var type: ProjectType

    class Question(val questionType: QuestionType, val default: String? = null)

    enum class QuestionType(val question: String, val converter: (String) -> Result<String>) {
        DISPLAY_NAME("What is your app called", AsIsAnswerConverter),
        RDNS_NAME("Pick a reverse DNS name for it, like com.example.my-app", ReverseDnsNameValidator),
        VCS_URL("Where is its source code", CheckVcsUrlInput),
        SITE_URL("Where will it be downloaded from", CheckSiteUrlInput),
        MAIN_CLASS("What is its main class", AsIsAnswerConverter),
    }

    enum class ProjectType(val displayName: String) {
        JVM("JVM app"),
        NATIVE("native app"),
    }

    override fun call(): Int {
        val file = parent.buildFilePathOrDefault.toAbsolutePath()
        UserError.verify(!file.exists(), "$file already exists.")
        val gitConfig = file.parent.resolve(".git/config")
        val origin = if (gitConfig.exists()) originURL(gitConfig.readLines()) else null

        println("Adapting a ${ProjectTypeDisplayName(type)}.")
        val displayName = PromptForAnswer(Question(QuestionType.DISPLAY_NAME))
        val rdnsName = PromptForAnswer(Question(QuestionType.RDNS_NAME))
        val vcsUrl = PromptForAnswer(Question(QuestionType.VCS_URL, origin))
        val siteUrl = PromptForAnswer(Question(QuestionType.SITE_URL))
        val jvm = if (type == ProjectType.JVM) {
            val mainClass = PromptForAnswer(Question(QuestionType.MAIN_CLASS))
            "include required(classpath(\"${Conveyor.JDK_STDLIB}/17.0.2/openjdk.conf\"))\n\n" to "\n    jvm.gui = ${quoteString(mainClass)}"
        } else "" to ""

        file.writeText("""
            |// Written by `conveyor adapt`: add your app's files to the inputs, then see the whole config with `conveyor json`.
            |${jvm.first}conveyor.compatibility-level = ${Conveyor.COMPATIBILITY_LEVEL}
            |
            |app {
            |    display-name = ${quoteString(displayName)}
            |    rdns-name = ${quoteString(rdnsName)}
            |    fsname = ${rdnsName.substringAfterLast('.')}
            |    version = 1.0
            |    vcs-url = ${quoteString(vcsUrl)}
            |    site.base-url = ${quoteString(siteUrl)}${jvm.second}
            |    inputs = []
            |}
            |""".trimMargin())
        println("Wrote $file")
        return 0
    }

    companion object {
        /** The answer if it is an http(s) URL with a host. */
        fun checkURL(s: String): Result<String> {
            val uri = runCatching { URI(s.trim()) }.getOrNull()
            return if (uri != null && uri.scheme in setOf("http", "https") && !uri.host.isNullOrEmpty())
                Result.success(uri.toString())
            else
                Result.failure(UserError("Not a web URL: '$s'. It should start with https://"))
        }

        /** The URL of the `origin` remote in the lines of a `.git/config`, with an SSH form `git@host:path` made https. */
        internal fun originURL(gitConfig: List<String>): String? =
            gitConfig.dropWhile(NotOriginRemoteHeader).drop(1).takeWhile { !it.trim().startsWith("[") }
                .firstOrNull { it.trim().startsWith("url") }?.substringAfter('=')?.trim()
                ?.replace(Regex("^git@([^:]+):"), "https://$1/")
    }
}
