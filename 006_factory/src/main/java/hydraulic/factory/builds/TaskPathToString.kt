/*
 * Function object that renders a build task as its display name.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

internal object TaskPathToString : (BuildTask) -> CharSequence {
    override fun invoke(it: BuildTask): CharSequence {
        return it.taskDisplayName
    }
}
