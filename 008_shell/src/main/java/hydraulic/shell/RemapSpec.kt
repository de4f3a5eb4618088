/*
 * Parses a line-based spec of include and exclude path rules and maps a path to its destination,
 * or to null when it is excluded. The String constructor turns each non-blank line into a Rule.
 * map prefixes a slash to the path and to each Ant-style pattern, then tests every rule in order.
 * Among the matching rules it keeps the one that leaves the shortest remainder within its pattern.
 * An unmatched path is returned as given.
 */
package hydraulic.shell

import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.nio.file.Paths
import org.springframework.util.AntPathMatcher
import org.tinylog.kotlin.Logger
import org.tinylog.kotlin.TaggedLogger

/**
 * Specifies how to remap filesystem paths.
 */
class RemapSpec(val remapRules: List<Rule>) {
    private val logger: TaggedLogger = Logger.tag("remap")

    constructor(spec: String) : this(parseRules(spec))

    /**
     * A null target means a matching include rule returns the input path unchanged instead of
     * relocating it.
     */
    data class Rule(val mode: IncludeExclude, val pattern: String, val target: String?) {
        init {
            if (mode == IncludeExclude.EXCLUDE && target != null) {
                throw IllegalStateException("Exclude patterns cannot have a target.")
            }
        }
    }

    enum class IncludeExclude {
        INCLUDE,
        EXCLUDE,
    }

    fun map(path: String): Path? {
        val realPath = if (path.startsWith('/')) path else "/$path"
        var mostSpecificRule: Rule? = null
        var mostSpecificPatternPart: String? = null

        // Traverse all patterns and find the one with the shortest mapped part
        val matcher = AntPathMatcher()
        for (rule in remapRules) {
            val realPattern = if (rule.pattern.startsWith('/')) rule.pattern else "/${rule.pattern}"
            val isMatch = matcher.match(realPattern, realPath)
            logger.trace { "Matching $realPattern against $realPath = $isMatch" }
            if (isMatch) {
                val patternPart = matcher.extractPathWithinPattern(realPattern, realPath)
                // Int.MAX_VALUE makes the first matching rule always win the comparison.
                val previousLength = mostSpecificPatternPart?.length ?: Int.MAX_VALUE
                logger.trace { "Length of pattern mapped part '$patternPart' is ${patternPart.length} vs $previousLength" }
                if (patternPart.length <= previousLength) {
                    mostSpecificRule = rule
                    mostSpecificPatternPart = patternPart
                }
            }
        }

        logger.trace { "Most specific rule for $path = $mostSpecificRule" }

        // Paths are built from the caller's original string, not from the slash-prefixed form.
        val rule = mostSpecificRule
            ?: return Paths.get(path) // default to just copying as is

        if (rule.mode == IncludeExclude.EXCLUDE) {
            return null
        }

        return if (rule.target != null) {
            Paths.get(rule.target).resolve(checkNotNull(mostSpecificPatternPart))
        } else {
            Paths.get(path)
        }
    }


    private companion object {
        private fun parseRules(spec: String): List<Rule> {
            return spec.splitToLineList()
                       .map { it.trim() }
                       .mapNotNull ruleParser@{ line ->
                           if (line.isBlank()) return@ruleParser null

                           // The line is already trimmed and non-blank, so line[0] exists. A
                           // leading '-' marks an exclude rule.
                           val mode = if (line[0] == '-') {
                               IncludeExclude.EXCLUDE
                           } else {
                               IncludeExclude.INCLUDE
                           }

                           val actualRule = line.drop(if (mode == IncludeExclude.EXCLUDE) 1 else 0)
                           // The arrow must have a space on each side. A target is taken only when
                           // the line splits into exactly two parts.
                           val parts = actualRule.split(" -> ")
                           val rawPattern = parts[0]
                           val pattern = if (rawPattern.endsWith("/")) {
                               "$rawPattern**"
                           } else {
                               rawPattern
                           }
                           val target = if (parts.size == 2) parts[1] else null

                           if (mode == IncludeExclude.EXCLUDE && target != null) {
                               throw UserError("Exclude rules in a copy/extract spec may not have a target.")
                           }

                           Rule(mode, pattern, target)
                       }
        }
    }
}
