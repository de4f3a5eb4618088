/*
 * Picks a JAR signer from the task's target operating system: macOS and Windows each get a signer,
 * and every other system gets null.
 */
package hydraulic.conveyor.tasks.jvm

import com.typesafe.config.ConfigObject

import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.tasks.JarSigner
import hydraulic.conveyor.mac.MacSigner

internal class JarSignerSelector(private val task: ProcessedJarsTask) : () -> JarSigner? {
    override fun invoke(): JarSigner? {
        return when (task.machine.os) {
            OperatingSystems.macOS -> MacSigner(
                task.appConfig, task.macKeys,
                (task.signingInfoPlistTask.result as ConfigObject).toConfig()
            )
            OperatingSystems.Windows -> task.windowsSignerFactory.getSigner(
                task.windowsRootCertificatesTask?.takeIf { it.taskUnavailability == null }
            )
            else -> null
        }
    }
}
