package hydraulic.conveyor.tasks.jvm

import hydraulic.conveyor.app.BaseScope
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.SupplierTask
import hydraulic.shell.Shell
import kotlin.io.path.Path

/**
 * The JDK that runs jlink, jdeps and jar for the JVM tasks: the one running Conveyor, whose tools run in-process. jlink
 * can only link the `jmods` of its own Java version, so the JDK in the app's inputs must be of that version.
 */
@BaseScope
class LinkerJDKTask : SupplierTask<JDK>(), Summarizable {
    /**
     * The home of the JVM running this code.
     */
    override fun supply(shell: Shell) = JDK(Path(System.getProperty("java.home")))

    /**
     * The summary changes when Conveyor runs on another JDK.
     */
    override fun summarize() = result.toString()
}
